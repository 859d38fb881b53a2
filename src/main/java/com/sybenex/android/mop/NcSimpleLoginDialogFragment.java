/*
 * Shows a full-screen list of accounts saved in NcPreference so the user can sign in again with
 * one tap, and reports the outcome through OnEventListener. newInstance packs the arguments,
 * onCreate unpacks them and calls init to build the adapter and its click handlers, and
 * onCreateDialog inflates the list with its header, footer and close button. A tapped item is
 * checked against the allowed login types and its stored session is verified by AuthManager.
 * callbackProcess then either forwards the result or shows an alert that may remove the account.
 * Nested alerts share the window flag handling in showAlertDialog, and every dismiss of this
 * fragment ends in onClose.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.android.mop.internal.SimpleLoginListView;
import com.sybenex.android.mop.internal.SimpleLoginListViewAdapter;
import com.sybenex.android.mop.internal.SimpleLoginListViewItem;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NcSimpleLoginDialogFragment extends DialogFragment {

    public static final String NC_SIMPLE_LOGIN_DIALOG_FRAGMENT_KEY = "nc_simple_login_dialog_fragment_key";


    private static final String TAG = NcSimpleLoginDialogFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate, so the values survive the
     * fragment being recreated from its arguments.
     */
    private static final String BUNDLE_KEY_LOGIN_TYPES = "bundle_key_login_types";
    private static final String BUNDLE_KEY_CANCELABLE = "bundle_key_cancelable";
    private static final String BUNDLE_KEY_HEANDLE_ABLE = "bundle_key_heandle_able";
    private static final String BUNDLE_KEY_META = "bundle_key_meta";

    /**
     * These pick which buttons showAlert reveals and what its confirm button does; callbackProcess
     * starts at ALERT_TYPE_ETC_ERROR and switches to ALERT_TYPE_SESSION_ERROR.
     */
    private final int ALERT_TYPE_DELETE = 0;
    private final int ALERT_TYPE_SESSION_ERROR = 1;
    private final int ALERT_TYPE_ETC_ERROR = 2;

    /**
     * Created once in init and kept; each later refresh feeds it a freshly built list from
     * getUserList.
     */
    private SimpleLoginListViewAdapter mAdapter;

    /**
     * Set only by the back key and the close button, so a caller reading isCancelled after onClose
     * can tell a user cancel from a dismiss caused by add-account, deletion of the last account or
     * a session error.
     */
    private boolean mIsCancelled;

    private OnEventListener onEventListener;

    /**
     * Auth provider codes this dialog may log in with; onItemClick turns any other code into a
     * NOT_SUPPORTED_LOGIN_TYPE error, which also removes that saved account.
     */
    private List<String> mLoginTypes;
    private boolean mCancelable;
    /**
     * When true, failed results go to onCallbackComplete instead of to an alert inside this
     * dialog.
     */
    private boolean mHandleable;

    private MetaData mMeta;

    /**
     * System UI visibility bits built in onCreate and applied to this dialog and to each alert
     * window by setNotchScreenUI.
     */
    private int mUiOption;

    /**
     * Built on first use and then reused, with only the content view swapped on later calls; the
     * button handlers inside each content view dismiss through these fields.
     */
    private AlertDialog mMemoAlertDialog;
    private AlertDialog mAlertDialog;

    /**
     * All three callbacks are invoked without a null check, so a listener must be set before the
     * user can interact with the dialog.
     */
    interface OnEventListener {
        void onCallbackComplete(NcResult ncResult);

        void onAddAccountButton();

        void onClose();
    }

    /**
     * UI 노치 처리
     */
    private void setNotchScreenFlages(Window w) {
        // Makes the window not focusable unless NcEnvironment reports a notch screen or the window
        // is null; callers clear the flag again after the system UI bits are applied, so it is
        // held only across that step.
        if (NcEnvironment.get().isNotchScreen() || w == null) {
            return;
        }

        w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * UI 노치 처리
     */
    private void setNotchScreenUI(Window w) {
        // Applies mUiOption to the decor view under the same skip rule as setNotchScreenFlages, so
        // on a notch screen neither the focus flag nor the immersive bits are touched.
        if (NcEnvironment.get().isNotchScreen() || w == null) {
            return;
        }

        View decorView = w.getDecorView();
        decorView.setSystemUiVisibility(mUiOption);
    }

    /**
     * putStringArrayList takes an ArrayList, so the login types are copied into one; a null list
     * throws here.
     */
    static NcSimpleLoginDialogFragment newInstance(List<String> loginTypes, boolean cancelable, boolean handleable, MetaData metaData) {

        Bundle data = new Bundle();
        data.putStringArrayList(BUNDLE_KEY_LOGIN_TYPES, new ArrayList<>(loginTypes));
        data.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        data.putBoolean(BUNDLE_KEY_HEANDLE_ABLE, handleable);
        data.putSerializable(BUNDLE_KEY_META, metaData);

        NcSimpleLoginDialogFragment fragment = new NcSimpleLoginDialogFragment();
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

        if (getArguments() != null) {
            mLoginTypes = getArguments().getStringArrayList(BUNDLE_KEY_LOGIN_TYPES);
            mCancelable = getArguments().getBoolean(BUNDLE_KEY_CANCELABLE);
            mHandleable = getArguments().getBoolean(BUNDLE_KEY_HEANDLE_ABLE);
            mMeta = (MetaData) getArguments().getSerializable(BUNDLE_KEY_META);
        }

        // init runs before the dialog is built, so the adapter already holds the saved accounts
        // when getSettingView attaches it; mLoginTypes and mMeta are read only later, inside click
        // handlers.
        init();

        // Hides the navigation and status bars and lets the layout extend under them; the sticky
        // immersive bit exists only from KitKat, hence the version check.
        mUiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mUiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mUiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        mUiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the not-focusable flag and immersive bits on each resume, then clears the flag
        // so the dialog receives key input again.
        setNotchScreenFlages(getDialog().getWindow());
        setNotchScreenUI(getDialog().getWindow());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void dismiss() {
        // Every dismissal path of this fragment goes through here, so onClose fires after the
        // dialog is gone.
        super.dismiss();

        if (onEventListener != null) {
            onEventListener.onClose();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(getSettingView());


        // Returning true consumes every key event; only the back key acts, marking the dialog
        // cancelled and dismissing it, so back closes the dialog even when mCancelable is false.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mIsCancelled = true;
                    dismiss();
                }

                return true;
            }
        });

        // Applied before the dialog is shown; onResume later clears the not-focusable flag.
        setNotchScreenFlages(dialog.getWindow());
        setNotchScreenUI(dialog.getWindow());

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void setOnEventListener(OnEventListener listener) {
        onEventListener = listener;
    }

    private View getSettingView() {
        // Layouts and view ids are looked up by name through ResourceUtils and inflated with the
        // application context rather than the activity.
        LayoutInflater inflater = LayoutInflater.from(NcPlatformSdk.getApplicationContext());
        int resId = ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_simple_login_select");
        View rootView = inflater.inflate(resId, null);

        SimpleLoginListView listView = rootView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "simple_login_list_view"));

        resId = ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_simple_login_select_header");
        View headView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(resId, null);

        resId = ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_simple_login_select_footer");
        View footView = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(resId, null);

        LinearLayout mAddAccount = footView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "layout_simple_login_add_account"));
        // Tells the listener first and then dismisses, so onAddAccountButton comes before onClose,
        // without setting mIsCancelled.
        mAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEventListener.onAddAccountButton();
                dismiss();
            }
        });

        ImageButton closeButton = rootView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "simple_login_btn_close"));
        // The close button is shown and wired only for a cancelable dialog; otherwise it takes no
        // space in the layout.
        if (mCancelable) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsCancelled = true;
                    dismiss();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

        listView.setAdapter(mAdapter);
        listView.addHeaderView(headView);
        // The footer scrolls with the rows, so the add-account entry sits after the last saved
        // account.
        listView.addFooterView(footView);

        return rootView;
    }

    private void init() {
        if (mAdapter == null) {
            mAdapter = new SimpleLoginListViewAdapter();
        }

        mAdapter.setOnButtonClickListener(new SimpleLoginListViewAdapter.OnButtonClickListener() {
            @Override
            public void onDeleteClick(SimpleLoginListViewItem item) {

                String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_simple_login_delete_alert_text");

                // The user id goes in as the first option, which the delete button in showAlert
                // removes from NcPreference.
                showAlert(ALERT_TYPE_DELETE, getAlertUserName(item), message, item.getUserId());
            }

            @Override
            public void onItemClick(final SimpleLoginListViewItem item) {

                // A provider that is not allowed skips verification and takes the normal error
                // path, which deletes the account and then alerts or forwards the error, depending
                // on mHandleable.
                if (!mLoginTypes.contains(item.getAuthProviderCode())) {
                    NcResult result = NcResultBuilder.buildError(mMeta.getApiDomain(), NcError.Error.NOT_SUPPORTED_LOGIN_TYPE);
                    callbackProcess(item, result);
                    return;
                }

                // If the account has been removed from storage meanwhile, the tap does nothing: no
                // callback and no alert.
                JSONObject user = NcPreference.getUser(item.getUserId());

                if (user == null) {
                    return;
                }
                // optString yields an empty string for a missing key, so absent values reach
                // verification as empty strings rather than null.
                String session = user.optString("session");
                String sessionSecret = user.optString("session_secret");

                // Verification completes asynchronously; its result is routed through
                // callbackProcess, which decides between forwarding and alerting.
                AuthManager.get().verifySessionForSimpleLogin(session, sessionSecret, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {

                        LogUtils.d(TAG, "verifySessionForSimpleLogin : %s", result.toJsonString());

                        callbackProcess(item, result);

                    }
                }, mMeta);
            }

            @Override
            public void onItemEditClick(SimpleLoginListViewItem item) {
                showMemoAlert(item.getUserId(), item.getMemo());
            }
        });

        List<SimpleLoginListViewItem> user = getUserList();
        mAdapter.addItems(user);
    }

    private void callbackProcess(SimpleLoginListViewItem item, NcResult result) {
        // Defaults used when the error is neither an invalid session nor an unsupported login
        // type.
        int alertType = ALERT_TYPE_ETC_ERROR;
        String desc = "";

        if (result.isSucceed()) {                           // 정상 알림

            onEventListener.onCallbackComplete(result);

        } else {                                            // 오류 처리

            // The code comes from the "error" field of the error JSON, 0 when absent; with code
            // 1234 the description becomes the localized failure text, a new line and "(1234)".
            int errorCode = result.getError().optInt("error");
            desc = String.format(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_sa_login_fail_desc").concat("\n(%s)"), errorCode);

            // These two errors mean the saved account is unusable: the text is replaced, the
            // account is removed from storage, and the alert's confirm leads to add-account
            // instead of a list refresh.
            if (NcError.isInvalidSession(errorCode)
                    || errorCode == NcError.Error.NOT_SUPPORTED_LOGIN_TYPE.getErrorCode()) { // 세션 연동 오류
                LogUtils.d(TAG, "remove user list by user id : %s", item.getUserId());
                desc = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_simple_login_error_0");

                NcPreference.removeUser(item.getUserId());
                alertType = ALERT_TYPE_SESSION_ERROR;
            }

            // When handleable, the caller receives the failure itself, and the removal above has
            // already happened. Otherwise an alert appears only while the fragment is attached and
            // its dialog exists, as the asynchronous result may come later.
            if (mHandleable) {
                onEventListener.onCallbackComplete(result);
            } else if (getActivity() != null && getDialog() != null) {
                showAlert(alertType, getAlertUserName(item), desc, item.getUserId());
            }
        }
    }

    private List<SimpleLoginListViewItem> getUserList() {
        List<JSONObject> userList = NcPreference.getUserList();

        List<SimpleLoginListViewItem> list = new ArrayList<>();

        // The row whose id exactly matches the stored current user id is marked online.
        String currentUserId = NcPreference.getUserId();

        for (JSONObject data : userList) {
            SimpleLoginListViewItem item = new SimpleLoginListViewItem();
            item.setUserId(data.optString("user_id"));
            // Non-plaync accounts keep type 0 and show their stored user_name.
            item.setAccountType(0);
            item.setAuthProviderCode(data.optString("auth_provider_code"));
            item.setMemo(data.optString("memo"));

            // plaync accounts derive type and masked name from login_name; this match is
            // case-sensitive, unlike getAlertUserName, which lowercases first.
            if (TextUtils.equals(item.getAuthProviderCode(), "plaync")) {
                String loginName = data.optString("login_name");
                item.setAccountType(getAccountType(loginName));
                item.setDisplayName(getDisplayNameForPlaync(loginName));
            } else {
                item.setDisplayName(data.optString("user_name"));
            }

            if (TextUtils.equals(currentUserId, item.getUserId())) {
                item.setOnline(true);
            }

            list.add(item);
        }

        return list;
    }

    private String getAlertUserName(SimpleLoginListViewItem item) {
        // Builds the alert title: a label in front of the display name, or the bare display name
        // when there is no label.
        String name = null;
        String authCode = item.getAuthProviderCode().toLowerCase();

        if (TextUtils.equals(authCode, "plaync")) {

            int type = item.getAccountType();
            // For plaync, only lineage (2) and lineage2 (3) accounts get a localized label; types
            // 0 and 1 fall through with none.
            switch (type) {
                case 2:
                    name = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_sa_lineage_account");
                    break;
                case 3:
                    name = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_sa_lineage2_account");
                    break;
            }
        } else if (!TextUtils.equals(authCode, "guest")) {
            // Any provider other than plaync and guest is labelled by its code with the first
            // letter upper-cased, so "google" with display name "Alex" gives "Google (Alex)".
            name = authCode.substring(0, 1).toUpperCase() + authCode.substring(1);
        }

        // Guest accounts and plaync types 0 and 1 show only the display name.
        return name == null ? item.getDisplayName() : String.format(name.concat(" (%s)"), item.getDisplayName());
    }

    private String getDisplayNameForPlaync(String loginName) {

        int type = getAccountType(loginName);
        String name = "";

        if (type == 0) {
            name = Utils.maskingEmail(loginName);
        } else {
            // Each known suffix contains '@', so for types 1 to 3 indexOf is never -1 here.
            int idx = loginName.indexOf('@');
            name = loginName.substring(0, idx);
            name = Utils.masking(name);
        }

        return name;
    }

    private int getAccountType(String loginName) {

        int type = 0;

        if (loginName.endsWith("@plaync.co.kr")) {
            type = 1;
        } else if (loginName.endsWith("@lineage.plaync.co.kr")) {
            type = 2;
        } else if (loginName.endsWith("@lineage2.plaync.co.kr")) {
            type = 3;
        }

        return type;
    }

    private void showMemoAlert(final String userId, String memo) {
        // A new content view with new handlers is inflated on each call; the handlers refer to
        // mMemoAlertDialog, which is assigned below before the alert is shown.
        LayoutInflater inflater = LayoutInflater.from(NcPlatformSdk.getApplicationContext());
        int resId = ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_simple_login_memo_alert");

        View contentView = inflater.inflate(resId, null);

        Button cancel = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_simple_login_memo_cancel"));
        Button confirm = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_simple_login_memo_save"));

        final EditText memoText = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ed_simple_login_memo"));

        memoText.setText(memo);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMemoAlertDialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The memo is trimmed, so whitespace-only input stores an empty memo; the list is
                // then rebuilt from storage so the row shows the new text.
                String input = memoText.getText().toString().trim();

                LogUtils.d(TAG, "memo : %s", input);

                NcPreference.updateUserMemo(userId, input);
                List<SimpleLoginListViewItem> list = getUserList();
                mAdapter.addItems(list);
                mAdapter.notifyDataSetChanged();

                mMemoAlertDialog.dismiss();
            }
        });


        // The first call needs an attached activity to build the alert; later calls replace the
        // content on the existing alert instead of creating another.
        if (mMemoAlertDialog == null) {
            mMemoAlertDialog = new AlertDialog.Builder(getActivity()).create();
            mMemoAlertDialog.setCanceledOnTouchOutside(false);
            mMemoAlertDialog.setView(contentView);
        } else {
            mMemoAlertDialog.setContentView(contentView);
        }

        showAlertDialog(mMemoAlertDialog);
    }

    /**
     * option carries the user id as its first element; every caller passes it, and only the delete
     * path reads it.
     */
    private void showAlert(final int type, String userName, String message, final String... option) {
        LayoutInflater inflater = LayoutInflater.from(NcPlatformSdk.getApplicationContext());
        int resId = ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_simple_login_alert");

        View contentView = inflater.inflate(resId, null);

        TextView mContentTitle = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "txt_simple_login_alert_0")); // 게임 계정
        TextView mContents = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "txt_simple_login_alert_1")); // 삭제 할까요?

        mContentTitle.setText(userName);
        mContents.setText(message);

        // Delete alerts reveal cancel and delete; both error types reveal a single confirm button.
        if (type == ALERT_TYPE_DELETE) {

            Button cancel = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_simple_login_alert_cancel"));
            Button delete = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_simple_login_alert_delete"));

            cancel.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);


            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlertDialog.dismiss();
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Removes the account first, then rereads storage to decide what comes next.
                    NcPreference.removeUser(option[0]);

                    List<JSONObject> userLists = NcPreference.getUserList();
                    List<SimpleLoginListViewItem> list;

                    // With no accounts left the flow switches to add-account and closes this
                    // dialog; otherwise the rows are rebuilt from storage.
                    if (userLists == null || userLists.size() == 0) {
                        onEventListener.onAddAccountButton();
                        NcSimpleLoginDialogFragment.this.dismiss();
                    } else {
                        list = getUserList();
                        mAdapter.addItems(list);
                        mAdapter.notifyDataSetChanged();
                    }

                    mAlertDialog.dismiss();
                }
            });
        } else if (type == ALERT_TYPE_SESSION_ERROR || type == ALERT_TYPE_ETC_ERROR) {
            Button confirm = contentView.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "btn_simple_login_alert_confirm"));

            confirm.setVisibility(View.VISIBLE);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A session error means the account was just deleted, so confirm leads to
                    // add-account and closes this dialog; other errors only refresh the list so
                    // the user can pick again.
                    if (type == ALERT_TYPE_SESSION_ERROR) {
                        onEventListener.onAddAccountButton();
                        NcSimpleLoginDialogFragment.this.dismiss();
                    } else {
                        List<SimpleLoginListViewItem> list = getUserList();
                        mAdapter.addItems(list);
                        mAdapter.notifyDataSetChanged();
                    }

                    mAlertDialog.dismiss();
                }
            });
        }

        // Same reuse rule as in showMemoAlert: built once with an attached activity, then only its
        // content is swapped.
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(getActivity()).create();
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.setView(contentView);
        } else {
            mAlertDialog.setContentView(contentView);
        }

        showAlertDialog(mAlertDialog);
    }

    private void showAlertDialog(final AlertDialog alert) {
        // Captured so the fragment's own window can be restored when the alert closes.
        final Window rootWindow = getDialog().getWindow();

        setNotchScreenFlages(alert.getWindow());

        // Replaced on each call because the alert is reused; on dismiss it reapplies the immersive
        // bits to the fragment window and makes that window focusable again.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                setNotchScreenFlages(rootWindow);
                setNotchScreenUI(rootWindow);
                rootWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        // Copies the alert's attributes and overrides size and dimming: 340 dp wide, height
        // wrapped, background dimmed to half.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alert.getWindow().getAttributes());

        layoutParams.width = Utils.dpToPx(NcPlatformSdk.getApplicationContext(), 340.0f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.5f;
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // The attributes are applied only after show(), once the alert's window is set up, and the
        // immersive bits and focus are restored last.
        alert.show();

        alert.getWindow().setAttributes(layoutParams);
        setNotchScreenUI(alert.getWindow());
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
