/*
 * Shows one agreement dialog at a time, built from a type code and the terms and privacy URLs, and
 * reports results through an NcCallback. showAgreement checks its input, registers the callback
 * under ShowAgreement in CallbackHelper, and then shows the dialog. The dialog's dismiss listener
 * reports a user cancel and clears the held dialog, so the next call builds a new one.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.AgreementDialog;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

public class AgreementManager extends BaseManager {

    private static final String TAG = AgreementManager.class.getSimpleName();

    private static AgreementManager mInstance;


    private AgreementDialog mAgreementDialog;

    private AgreementManager() {
    }

    /**
     * Creates the one shared instance on the first call; the lock stops two first calls from each
     * creating one.
     */
    public static AgreementManager get() {
        if (mInstance == null) {
            synchronized (AgreementManager.class) {
                if (mInstance == null) {
                    mInstance = new AgreementManager();
                }
            }
        }
        return mInstance;
    }

    void showAgreement(final Activity ac, int agreementType, Map<String, String> urlMap, final NcCallback callback, final MetaData meta) {
        // Accepts types 1 through 6 only. A type of 0 or 7, a null or empty map, or a missing URL
        // below ends with INVALID_PARAMETER and shows no dialog.
        if (agreementType < 1 || agreementType > 6 || urlMap == null || urlMap.size() < 1) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }
        String termsUrl = urlMap.get("terms_url");
        String privacyUrl = urlMap.get("privacy_url");

        if (TextUtils.isEmpty(termsUrl) || TextUtils.isEmpty(privacyUrl)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        // Register callback
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.ShowAgreement, callback);

        // A dialog that is still held is reused as it is; a new one is built only after dismissal
        // sets the field to null.
        if (mAgreementDialog == null) {
            mAgreementDialog = AgreementDialog.build(ac, agreementType, termsUrl, privacyUrl);
        }

        mAgreementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a user cancel is reported here, as USER_CANCELED, and then the
                // ShowAgreement registration is removed; any other dismissal leaves the callback
                // registered.
                if (mAgreementDialog != null && mAgreementDialog.isUserCancelled() && callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.USER_CANCELED));
                    CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
                }
                if (mAgreementDialog != null) {
                    mAgreementDialog = null;
                }
            }
        });
        mAgreementDialog.show();

    }
}
