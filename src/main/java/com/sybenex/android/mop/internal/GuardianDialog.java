/*
 * Runs a guardian-consent dialog that first asks whether the user is over the age in mAge, and for
 * users below it collects a guardian email, a six-character code and the server's agreement. The
 * constructor builds the age screen. Its over-age button calls requestMeetAgeLimit, which reports
 * through the SHOW_GUARDIAN callback and dismisses; its under-age button swaps in the email screen
 * through setGuardianUI. On that screen sendEmail stores mEmailTokenId, then verifyCode passes its
 * verified token to agree, which reports the guardian_token and dismisses. Each failure there goes
 * through showErrorAlert, whose close flag decides whether confirming the alert ends the flow or
 * leaves the screen for another try.
 */
package com.sybenex.android.mop.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * Also acts as the click listener for the three buttons on the email screen; the alert's confirm
 * button gets its own listener in setErrorAlertBtnOnClick.
 */
public class GuardianDialog extends BaseNcDialog implements View.OnClickListener {
    private static final String TAG = GuardianDialog.class.getSimpleName();

    /**
     * Holds whichever screen is current: first the age screen, then the email screen once
     * setGuardianUI replaces it.
     */
    private View mView;
    /**
     * Built only in setGuardianUI, like the alert text views, so showErrorAlert works only after
     * the user has reached the email screen; every caller of showErrorAlert is reached from there.
     */
    private AlertDialog mAlertDialog;
    private View mAlertView;

    /**
     * Sent with every GuardianManager request this dialog makes.
     */
    private String mGuardianSession;
    /**
     * Substituted into the age-screen button and notice texts as a format argument.
     */
    private String mAge;
    /**
     * Null until a sendEmail call succeeds with a non-empty email_token_id; each resend overwrites
     * it, so verifyCode uses the most recent one.
     */
    private String mEmailTokenId;

    private ImageButton mCloseBtn;
    private Button mConfirmBtn;
    private Button mSendEmailBtn;

    private Button mAlertConfirmBtn;
    private TextView mAlertTxt0;
    private TextView mAlertTxt1;

    private EditText mEmail;
    private EditText mCode;

    /**
     * Negative local value kept apart from the server codes that showErrorAlert switches on.
     * Because it is final and has a constant initializer, Java treats it as a constant, so it can
     * be a case label.
     */
    private final int EMAIL_ERROR = -1;
    /**
     * Passed to every request and used by GuardianManager to build error results, so it must not
     * be null.
     */
    private MetaData mMetaData;

    /**
     * The fields are assigned before postSetupUi because setLimitAgeUI reads mAge while it builds
     * the texts.
     */
    private GuardianDialog(Context context, String session, String age, MetaData metaData) {
        super(context);
        mGuardianSession = session;
        mAge = age;
        mMetaData = metaData;
        postSetupUi();
    }

    /**
     * Receives the token returned by a successful verifyCode. Success dismisses the dialog; a
     * failure raises the alert over it, which ends the flow or leaves the dialog for another try.
     */
    private void agree(String verifiedToken) {
        // A result only counts as success if the server also returns a non-empty guardian_token; a
        // success without one is routed through the same alert path as a server error.
        GuardianManager.get().agree(mGuardianSession, verifiedToken, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    String token = result.getData().optString("guardian_token");
                    if (!TextUtils.isEmpty(token)) {
                        InternalCallbackHelper.get().executeCallback(
                                InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                                true,
                                token
                        );
                        dismiss();
                    } else {
                        // The INVALID_RESPONSE_DATA code has no case of its own in showErrorAlert,
                        // so unless it equals one of the listed numbers, it falls to the default
                        // branch and closes the flow.
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    showErrorAlert(result.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    /**
     * Static factory over the private constructor. It returns the dialog without showing it, so
     * the caller must show it.
     */
    public static GuardianDialog build(Context context, String session, String age, MetaData metaData) {
        GuardianDialog guardianDialog = new GuardianDialog(context, session, age, metaData);
        return guardianDialog;
    }

    /**
     * Only the age screen is built at construction; the email screen and its alert are built
     * later, when the user picks under-age.
     */
    private void postSetupUi() {
        setLimitAgeUI();
    }

    private void requestMeetAgeLimit() {
        // The over-age path has no alert or retry: every outcome is reported once through
        // SHOW_GUARDIAN, and then the dialog closes.
        GuardianManager.get().meetAgeLimit(mGuardianSession, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    String token = result.getData().optString("guardian_token");
                    if (!TextUtils.isEmpty(token)) {
                        InternalCallbackHelper.get().executeCallback(
                                InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                                true,
                                token
                        );
                    } else {
                        // Success without a token is reported as a failure carrying
                        // INVALID_RESPONSE_DATA.
                        InternalCallbackHelper.get().executeCallback(
                                InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                                false,
                                NcError.Error.INVALID_RESPONSE_DATA
                        );
                    }
                } else {
                    // Passes the NcError.Error of the server's code, as every failure path does.
                    InternalCallbackHelper.get().executeCallback(
                            InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                            false,
                            NcError.Error.getError(result.getError().optInt("error"))
                    );
                }
                // Runs after all three branches, so the dialog closes whether the request
                // succeeded or failed.
                dismiss();
            }
        }, mMetaData);
    }

    private void sendEmail() {
        // Drops focus from the email field before it is read and before any alert is shown.
        mEmail.clearFocus();
        String email = mEmail.getText().toString();

        // The address is checked locally before any network call. An invalid one raises the
        // EMAIL_ERROR alert, which does not close the dialog, so the user can type it again.
        if (!Utils.isValidEmail(email)) {
            showErrorAlert(EMAIL_ERROR);
            return;
        }

        GuardianManager.get().sendEmail(mGuardianSession, email, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    String tokenId = result.getData().optString("email_token_id");
                    if (!TextUtils.isEmpty(tokenId)) {
                        // Saved for verifyCode, which sends this id together with the typed code.
                        mEmailTokenId = tokenId;
                        Toast.makeText(
                                mContext,
                                ResourceUtils.getString(
                                    NcPlatformSdk.getApplicationContext(),
                                    "ncmop_guardian_send_email"
                                ),
                                Toast.LENGTH_SHORT
                        ).show();
                        // Relabels the button for resending; pressing it again calls sendEmail
                        // once more and replaces mEmailTokenId.
                        mSendEmailBtn.setText(
                                ResourceUtils.getString(
                                        NcPlatformSdk.getApplicationContext(),
                                        "ncmop_guardian_resend"
                                )
                        );
                        // The code field becomes editable only after an email token id is stored,
                        // and it gets the normal input background.
                        mCode.setEnabled(true);
                        mCode.setBackgroundResource(
                                ResourceUtils.getDrawableResId(
                                        NcPlatformSdk.getApplicationContext(),
                                        "ncmop_input_text_background"
                                )
                        );
                    } else {
                        // 이메일 전송 실패
                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard tied to the email field's window before the
                        // error alert opens; the server-error branch below does the same.
                        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    // 이메일 전송 실패
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                    showErrorAlert(result.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    /**
     * The close flag chooses between two outcomes. If true, confirming the alert reports
     * FAILED_GUARDIAN_POLICY and dismisses this dialog. If false, only the alert closes and the
     * email screen stays as it was.
     */
    private void setErrorAlertBtnOnClick(final boolean close) {
        // Replaces the listener on each call, so the flag from the latest showErrorAlert is the
        // one that applies.
        mAlertConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
                if (close) {
                    InternalCallbackHelper.get().executeCallback(
                            InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                            false,
                            NcError.Error.FAILED_GUARDIAN_POLICY
                    );
                    dismiss();
                }
            }
        });
    }

    /**
     * Builds the email screen and the error alert. Both are built here, so the alert's views exist
     * only after this has run.
     */
    private void setGuardianUI() {
        // Inflated with no parent and then set as the content view at the end, which replaces the
        // age screen.
        mView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(
                ResourceUtils.getLayoutResId(
                        NcPlatformSdk.getApplicationContext(),
                        "ncmop_view_guardian"
                ),
                null
        );

        mCloseBtn = (ImageButton)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_close"
                )
        );
        mSendEmailBtn = (Button)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_send_email"
                )
        );
        mConfirmBtn = (Button)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_confirm"
                )
        );

        mEmail = (EditText)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "ed_guardian_email"
                )
        );
        mCode = (EditText)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "ed_guardian_code"
                )
        );

        // A click on any of these three buttons goes to onClick below, which tells them apart by
        // identity.
        mCloseBtn.setOnClickListener(this);
        mSendEmailBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Runs after setOnClickListener because that call makes a view clickable. Clearing the
        // flag afterwards means taps on these buttons do nothing until the text watchers enable
        // them.
        mSendEmailBtn.setClickable(false);
        mConfirmBtn.setClickable(false);

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text enables the send button; the background is swapped only on
                // the change from disabled to enabled.
                if (charSequence.length() > 0) {
                    if (!mSendEmailBtn.isClickable()) {
                        mSendEmailBtn.setClickable(true);
                        mSendEmailBtn.setBackgroundResource(ResourceUtils.getDrawableResId(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_btn_guardian_enable")
                        );
                    }
                } else {
                    // Emptying the field always disables the button again and resets its
                    // background.
                    mSendEmailBtn.setClickable(false);
                    mSendEmailBtn.setBackgroundResource(ResourceUtils.getDrawableResId(
                            NcPlatformSdk.getApplicationContext(),
                            "ncmop_btn_guardian_disable")
                    );
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The confirm button is enabled only at exactly six characters. For example,
                // typing a seventh character disables it again, and deleting back to six enables
                // it.
                if (charSequence.length() == 6) {
                    if (!mConfirmBtn.isClickable()){
                        mConfirmBtn.setClickable(true);
                        mConfirmBtn.setBackgroundResource(ResourceUtils.getDrawableResId(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_btn_guardian_enable")
                        );
                    }
                } else {
                    if (mConfirmBtn.isClickable()) {
                        mConfirmBtn.setClickable(false);
                        mConfirmBtn.setBackgroundResource(ResourceUtils.getDrawableResId(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_btn_guardian_disable")
                        );
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The alert layout is inflated once and reused; each showErrorAlert call rewrites its two
        // text views.
        mAlertView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(
                ResourceUtils.getLayoutResId(
                    NcPlatformSdk.getApplicationContext(),
                    "ncmop_view_guardian_alert"
                ),
                null
        );
        mAlertTxt0 = (TextView)mAlertView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "txt_guardian_alert_0"
                )
        );
        mAlertTxt1 = (TextView)mAlertView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "txt_guardian_alert_1"
                )
        );
        mAlertConfirmBtn = (Button)mAlertView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_alert_confirm"
                )
        );
        // The alert is built with the dialog's own context, not the application context used for
        // inflating.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(mAlertView);
        mAlertDialog = builder.create();

        // Swaps the content in place, so the same dialog window moves from the age screen to the
        // email screen.
        setContentView(mView);
    }

    private void setLimitAgeUI() {
        mView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(
                ResourceUtils.getLayoutResId(
                        NcPlatformSdk.getApplicationContext(),
                        "ncmop_view_guardian_limit_age"
                ),
                null
        );

        // mAge is the format argument, so both button labels and the notice below show the same
        // age value.
        String moreThanAgeText = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_guardian_more_than_age",
                mAge
        );
        String underAgeText = ResourceUtils.getString(
                NcPlatformSdk.getApplicationContext(),
                "ncmop_guardian_under_age",
                mAge
        );

        Button moreThanAgeBtn = (Button)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_more_than_age"
                )
        );
        Button underAgeBtn = (Button)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "btn_guardian_under_age"
                )
        );

        moreThanAgeBtn.setText(moreThanAgeText);
        underAgeBtn.setText(underAgeText);

        TextView noticeProcessEmail = (TextView)mView.findViewById(
                ResourceUtils.getIdResId(
                        NcPlatformSdk.getApplicationContext(),
                        "txt_guardian_notice_process_email"
                )
        );
        noticeProcessEmail.setText(
                ResourceUtils.getString(
                        NcPlatformSdk.getApplicationContext(),
                        "ncmop_guardian_notice_process_email",
                        mAge
                )
        );

        // The over-age choice sends a request straight away and does not change the screen.
        moreThanAgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMeetAgeLimit();
            }
        });

        underAgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The under-age choice only rebuilds the content; no request is made until an
                // email is sent.
                setGuardianUI();
            }
        });
        setContentView(mView);
    }

    /**
     * Fills the two alert lines from the error code, sets whether confirming the alert ends the
     * flow, and then shows the alert over the email screen.
     */
    private void showErrorAlert(int error) {
        String txtTryAgain = "";
        // Unless a case sets it, confirming the alert only closes the alert and the user can
        // retry.
        boolean close = false;

        switch (error) {
            // Invalid local email: the texts ask the user to re-enter the address, and the flow
            // stays open.
            case EMAIL_ERROR:
                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_not_match_email"
                        )
                );
                mAlertTxt1.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_re_input"
                        )
                );
                break;

            // This server code and 25909 below both use the try-again-later text and close the
            // flow when the alert is confirmed.
            case 25908:
                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_exceeded_send_email"
                        )
                );
                mAlertTxt1.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_try_again_later"
                        )
                );
                close = true;
                break;

            case 25909:
                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_exceeded_input_code"
                        )
                );
                mAlertTxt1.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_try_again_later"
                        )
                );
                close = true;
                break;

            // This code and 3303 below keep the flow open with the try-again text, so the user can
            // enter the code again.
            case 3301:
                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_exceeded_input_code_time"
                        )
                );
                mAlertTxt1.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_try_again"
                        )
                );
                break;

            case 3303:
                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_not_match_code"
                        )
                );
                mAlertTxt1.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_try_again"
                        )
                );
                break;

            // Any other code, including INVALID_RESPONSE_DATA, closes the flow, and its number is
            // appended. For example, code 42 gives the try-again-later string followed by "(42)".
            default:
                txtTryAgain = ResourceUtils.getString(
                        NcPlatformSdk.getApplicationContext(),
                        "ncmop_guardian_try_again_later"
                ).concat("(").concat(String.valueOf(error)).concat(")");

                mAlertTxt0.setText(
                        ResourceUtils.getString(
                                NcPlatformSdk.getApplicationContext(),
                                "ncmop_guardian_error_etc"
                        )
                );
                mAlertTxt1.setText(txtTryAgain);
                close = true;
        }

        // The confirm listener must be set before the alert opens so that it carries this call's
        // close flag.
        setErrorAlertBtnOnClick(close);

        mAlertDialog.show();
    }

    /**
     * Empty: the screens are built from the constructor through postSetupUi instead.
     */
    @Override
    protected void setupUi() {
    }

    private void verifyCode() {
        String code = mCode.getText().toString();
        // The verification code itself is not logged
        LogUtils.d(TAG, "code length : %s", code.length());

        // Sends the session, the email token id stored by the last successful sendEmail, and the
        // typed code. A success with a non-empty verified_guardian_email_token goes on to agree,
        // so a second request follows before the dialog can close.
        GuardianManager.get().verifyCode(mGuardianSession, mEmailTokenId, code, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    String token = result.getData().optString("verified_guardian_email_token");
                    if (!TextUtils.isEmpty(token)) {
                        agree(token);
                    } else {
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    showErrorAlert(result.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    @Override
    public void onBackPressed() {
        // Cancellation is reported after the base handling, and dismiss is called explicitly as
        // well.
        super.onBackPressed();
        InternalCallbackHelper.get().executeCallback(
                InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                false,
                NcError.Error.USER_CANCELED
        );
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // The close button and the back key both report USER_CANCELED and dismiss.
        if (view == mCloseBtn) {
            InternalCallbackHelper.get().executeCallback(
                    InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                    false,
                    NcError.Error.USER_CANCELED
            );
            dismiss();
        } else if (view == mSendEmailBtn) {
            sendEmail();
        } else if (view == mConfirmBtn) {
            // Reachable only after the code watcher has made the button clickable at six
            // characters.
            verifyCode();
        }
    }
}
