/*
 * Console initialization: the context, API key and config server host are checked before being
 * handed, with the optional additional parameters, to ConsoleManager. Both methods build Validate
 * with an extra false argument that the other entry points do not pass. A private helper turns an
 * error code into an error NcResult and delivers it through the logging-wrapped callback.
 */
package com.sybenex.android.mop;

import android.content.Context;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

public class NcConsole {
    private static final String TAG = NcConsole.class.getSimpleName();

    /** @exclude */
    public static void initialize(Context context, String apiKey, String scvConfigServerHost, Map<String, Object> additionalParams, NcCallback callback) {
        initialize(context, apiKey, scvConfigServerHost, additionalParams, callback, null);
    }

    /** @exclude */
    public static void initialize(Context context, String apiKey, String scvConfigServerHost, Map<String, Object> additionalParams, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcConsole_Initialize);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData, false);
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("apiKey", apiKey));
        validate.addValidator(new NotEmptyValidator("scvConfigServerHost", scvConfigServerHost));
        // additionalParams is logged as options but not validated, so null reaches ConsoleManager.
        validate.setLog("apiKey=%s, scvConfigServerHost=%s, options=%s", apiKey, scvConfigServerHost, additionalParams);
        if (validate.isValid() == false)
            return;

        ConsoleManager.get().initialize(context, apiKey, scvConfigServerHost, additionalParams, callback, metaData);
    }

    private static void makeError(int errorCode, NcCallback callback, MetaData metaData) {
        // No setApiInfo call is made here, so the domain used for the error is whatever the
        // incoming MetaData already carries.
        metaData = MetaData.get(metaData);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData, false);
        if (!validate.isValid())
            return;

        // The error is looked up by code through NcError.Error.getError and built for the
        // MetaData's API domain.
        NcResult ncResult = NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode));
        // The result is delivered through the wrapped callback, so it passes the API logging like
        // a normal response.
        callback.onCompleted(ncResult);
    }
}
