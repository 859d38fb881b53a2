/*
 * Shows the saved simple-auth accounts from the Android AccountManager as a newest-first list and
 * logs in with the one the user taps. When a shared user id is set, it instead logs in with the
 * account whose stored user id matches. A caller starts it through startActivity, which parks the
 * result callback in a static field. Most outcomes go through responseAndFinish, which either
 * delivers that callback once and finishes, or keeps the screen open for an error dialog or the
 * web login screen. The accounts listener, adapter and view holder keep the list current and let
 * the user remove an account after confirming.
 */
package com.sybenex.android.mop.simpleauth.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.SimpleAuthBaseActivity;
import com.sybenex.android.mop.SimpleAuthHandler;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.OnItemSingleClickListener;
import com.sybenex.android.mop.internal.OnSingleClickListener;
import com.sybenex.android.mop.simpleauth.account.AccountManagerHelper;
import com.sybenex.android.mop.simpleauth.common.SimpleAuthInternalCallbackErrorUtil;
import com.sybenex.android.mop.simpleauth.common.data.AccountItem;
import com.sybenex.android.mop.simpleauth.common.data.SharedAuthParams;
import com.sybenex.android.mop.simpleauth.common.utils.SimpleAuthUtil;
import com.sybenex.android.mop.simpleauth.internal.SimpleAuthDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 로그인 화면 Activity
 */
public class NcSimpleAuthLoginActivity extends SimpleAuthBaseActivity {

    private static final String TAG = NcSimpleAuthLoginActivity.class.getSimpleName();
    /**
     * Static because the callback is handed over before the activity exists. It is set in
     * startActivity and cleared after one delivery in responseAndFinish or onDestroy, so a second
     * start overwrites any pending one.
     */
    private static InternalCallback mCallback;
    private ListView mAccountList;
    private AccountAdapter mAccountAdapter;
    private AccountManagerHelper mAccountManagerHelper;
    /**
     * Login name of the last login attempt, kept so an invalid-session result can record which
     * account failed. It is cleared once that error is handled.
     */
    private String mLoginNameForSessionError;
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points here. The
     * view holder's delete callback uses it to reach responseAndFinish from a static inner class.
     */
    private static NcSimpleAuthLoginActivity mInstance;

    private TextView mLoginPlayncBtn;

    // 계정리스트 갱신 Listener
    private OnAccountsUpdateListener mOnAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // The most up-to-date list of accounts for the correct user is
            // provided in `accounts`
            LogUtils.d(TAG, "called onAccountsUpdated");
            for (Account account : accounts) {
                LogUtils.d(TAG, "> " + account.name);
            }

            // 목록 다시 로딩
            refreshAccountList();
        }
    };

    /**
     * 로그인 화면을 시작합니다.
     *
     * @param callingActivity 호출하는 Activity
     * @param callback        콜백
     */
    public static void startActivity(Activity callingActivity, InternalCallback callback) {
        // Stored before launching because an Intent cannot carry the callback object.
        mCallback = callback;

        Intent intent = new Intent(callingActivity, NcSimpleAuthLoginActivity.class);
        callingActivity.startActivity(intent);
    }

    /**
     * The result goes to responseAndFinish, which also dismisses the progress shown here.
     */
    private void login(String loginName) {
        // 세션 오류 시 사용할 loginName 저장
        mLoginNameForSessionError = loginName;
        LogUtils.d(TAG, "showLogin to " + loginName);

        SimpleAuthHandler authHdl = new SimpleAuthHandler();
        showProgress();
        authHdl.loginWithSimpleAuthSession(getApplicationContext(), loginName, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                responseAndFinish(args);
                return null;
            }
        });
    }

    /**
     * userId 와 일치하는 계정으로 자동 로그인
     */
    private void loginAuto() {
        // Picks the first account whose stored user id equals the shared one. With no match, the
        // web login screen opens instead.
        String userId = SharedAuthParams.get().getUserId();
        Account[] accounts = mAccountManagerHelper.getAccounts();

        Account account = null;

        for (Account item : accounts) {
            if (TextUtils.equals(userId, mAccountManagerHelper.getUserId(item))) {
                account = item;
                break;
            }
        }

        if (account == null) {
            loginFromAnotherAccount();
        } else {
            login(account.name);
        }
    }

    /**
     * 로그인 창으로 이동
     */
    private void loginFromAnotherAccount() {

        // The value 2003 tags this launch. When a web cancel comes back carrying the same value as
        // its last argument, responseAndFinish returns quietly so the account list stays open.
        NcSimpleAuthWebTrivetActivity.startActivity(this, 2003, new InternalCallback() {
            @Override
            public Object callback(final Object... args) {
                responseAndFinish(args);
                return null;
            }
        });
    }

    /**
     * 계정목록 갱신
     */
    private void refreshAccountList() {
        // Reads each field for each account from the helper, then sorts newest updatedTime first.
        // It is called from onCreate and the accounts listener, so the adapter must already exist.
        Account[] accounts = mAccountManagerHelper.getAccounts();
        List<AccountItem> accountItemList = new ArrayList<>();
        for (Account account : accounts) {
            AccountItem item = new AccountItem();
            item.account = account;
            item.accountName = account.name;
            item.loginName = mAccountManagerHelper.getLoginName(account);
            item.token = mAccountManagerHelper.getToken(account);
            item.tokenSecret = mAccountManagerHelper.getTokenSecret(account);
            item.registeredTime = mAccountManagerHelper.getRegisteredTime(account);
            item.updatedTime = mAccountManagerHelper.getUpdatedTime(account);
            accountItemList.add(item);
        }

        // 리스트 갱신
        SimpleAuthUtil.sortAccoutItemList(accountItemList, true);
        mAccountAdapter.setItems(accountItemList);
    }

    @Override
    public void onBackPressed() {
        // Back reports a user cancel through the same path as the close button, so the caller gets
        // a result instead of a silent exit.
        responseAndFinish(
                SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(TAG, NcError.Error.USER_CANCELED.getErrorCode()));
    }

    /**
     * args[0] is the Boolean success flag, args[1] a caller tag and args[2] the Integer error
     * code. On the web-cancel path, args[4] and the last element are also read as Integers.
     */
    private void responseAndFinish(Object... args) {
        LogUtils.d(TAG, "responseAndFinish=%s", args);
        // progress 제거
        dismissProgress();

        // Invalid Session
        boolean isSuccess = (Boolean) args[0];
        // Only failures can keep the screen open. An invalid session moves to web login, and a web
        // cancel carrying 9001 and 2003 returns silently. Other codes that are neither a cancel
        // nor 3746 show a dialog, and everything else falls through to deliver the callback and
        // finish.
        if (isSuccess == false) {
            int code = (Integer) args[2];

            if (NcError.isInvalidSession(code)) {
                // Records the failing account name and an error code in the shared singleton
                // before the web login opens, then clears the local copy.
                SharedAuthParams.get().setLoginName(mLoginNameForSessionError);
                SharedAuthParams.get().setLoginErrorCode(3101);

                mLoginNameForSessionError = null;

                loginFromAnotherAccount();
                return;
            }

            // User Cancled
            if (code == NcError.Error.USER_CANCELED.getErrorCode()) {
                // Check Callback
                String callerHint = (String) args[1];
                // A cancel from another source, or a web cancel without both expected values,
                // falls through and is delivered to the caller.
                if (TextUtils.equals(callerHint, NcSimpleAuthWebActivity.TAG)) {
                    int codeWebActivity = (Integer) args[4];

                    if (codeWebActivity == 9001) {
                        int activityCode = (Integer) args[args.length - 1];

                        if (activityCode == 2003) {
                            return;
                        }
                    }
                }

            } else if (code != 3746) {
                // 그 외 에러는 공통 에러 다이얼로그 표시
                SimpleAuthDialog.Sample.showCommonErrorDialog(this, null);
                // Returns without delivering the callback, so the screen stays open and the
                // callback stays pending.
                return;
            }
        }

        // Nulled after use so onDestroy does not also report a user cancel for this same result.
        if (mCallback != null) {
            mCallback.callback(args);
            mCallback = null;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper and adapter must exist before refreshAccountList and loginAuto run, hence
        // this order. mInstance is set last, after any auto login has started.
        super.onCreate(savedInstanceState);

        // Set Layout
        setContentView(ResourceUtils.getLayoutResId(this, "ncmop_sa_activity_login"));

        // Init AccountManagerHelper
        mAccountManagerHelper = new AccountManagerHelper(getApplicationContext());

        // UI
        setupUi();

        // 계정 리스트 업데이트
        refreshAccountList();

        // 계정 리스트 갱신 Listener 등록
        AccountManager.get(getApplicationContext()).addOnAccountsUpdatedListener(mOnAccountsUpdateListener, null, true);

        // userId 가 있으면 자동 로그인
        if (!TextUtils.isEmpty(SharedAuthParams.get().getUserId())) {
            loginAuto();
        }

        mInstance = this;
    }

    private void setupUi() {
        // 계정 목록 리스트 셋업
        mAccountList = (ListView)findViewById(ResourceUtils.getIdResId(this, "account_list"));
        // The activity itself is passed, not the application context, because the view holder
        // casts this context to Activity.
        mAccountAdapter = new AccountAdapter(this);
        mAccountList.setAdapter(mAccountAdapter);
        mAccountList.setOnItemClickListener(new OnItemSingleClickListener() {
            @Override
            public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header view, and getItem subtracts it. With one header,
                // tapping the first account gives position 1 and list index 0.
                AccountItem item = mAccountAdapter.getItem(position);
                login(item.accountName);
            }
        });

        // 상단
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View headerView = inflater.inflate(
                ResourceUtils.getLayoutResId(getApplicationContext(), "ncmop_sa_view_login_header"), null);
        // The header cannot be selected, and its count is handed to the adapter for the
        // click-position offset.
        mAccountList.addHeaderView(headerView, null, false);
        mAccountAdapter.setHeaderViewCount(mAccountList.getHeaderViewsCount());

        // 하단
        View footerView = LayoutInflater.from(getApplicationContext()).inflate(
                ResourceUtils.getLayoutResId(getApplicationContext(), "ncmop_sa_view_login_footer"), null);
        mAccountList.addFooterView(footerView, null, false);

        mLoginPlayncBtn = (TextView)footerView.findViewById(ResourceUtils.getIdResId(getApplicationContext(),
                "login_plaync_text"));
        mLoginPlayncBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                loginFromAnotherAccount();
            }
        });

        // 닫기 버튼
        ImageButton closeButton = (ImageButton)findViewById(ResourceUtils.getIdResId(getApplicationContext(),
                "close_btn"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                responseAndFinish(SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(TAG,
                        NcError.Error.USER_CANCELED.getErrorCode()));
            }
        });

        final View marginView = footerView.findViewById(ResourceUtils.getIdResId(getApplicationContext(),
                "margin_view"));
        final TextView copyrightText = (TextView)footerView.findViewById(ResourceUtils.getIdResId(
                getApplicationContext(), "copyright_text"));

        // Layout 그려질때 하단 여백을 삭제하거나 설정함
        copyrightText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 로그인 버튼 위치와 높이 구함
                int[] locationOnScreen = new int[2];
                mLoginPlayncBtn.getLocationOnScreen(locationOnScreen);
                int viewTop = locationOnScreen[1];
                int viewHeight = mLoginPlayncBtn.getHeight();

                int remainingHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels
                        - viewTop - viewHeight - copyrightText.getHeight();
                if (remainingHeight < 0) {
                    remainingHeight = 0;
                }

                // 여백 높이가 같으면 실행 안함
                if (remainingHeight == marginView.getHeight()) {
                    // Setting layout params triggers another layout pass and another call here, so
                    // this check ends the repeats once the height has settled.
                    return;
                }

                if (remainingHeight > 0) {
                    android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, remainingHeight);
                    marginView.setLayoutParams(param);
                } else {
                    android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    marginView.setLayoutParams(param);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 계정 리스트 갱신 Listener 제거
        AccountManager.get(getApplicationContext()).removeOnAccountsUpdatedListener(mOnAccountsUpdateListener);

        // 응답하지 않은 콜백은 사용자 취소로 처리
        if (isFinishing()) {
            // isFinishing separates a real close from a configuration-change restart. Only on a
            // real close is a still-pending callback reported as a user cancel.
            if (mCallback != null) {
                InternalCallbackHelper.executeSimpleAuthUserCanceled(TAG, mCallback);
            }
            mCallback = null;
        }

        // A newer instance may already have replaced the static reference, so it is cleared only
        // while it still points here.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes.
    // /////////////////////////////////////////////////////////////////////////////////////////////

    // Adapter
    static class AccountAdapter extends BaseAdapter {
        /**
         * Number of list header views. getItem subtracts it because the click listener calls
         * getItem with raw ListView positions.
         */
        private int mHeaderViewCount;
        private List<AccountItem> mAccountItemList = null;
        private Context mContext;

        public AccountAdapter(Context context) {
            mContext = context;
        }

        public void setItems(List<AccountItem> itemList) {
            mAccountItemList = itemList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts accounts only; ListView adds the header and footer itself.
            return mAccountItemList == null ? 0 : mAccountItemList.size();
        }

        @Override
        public AccountItem getItem(int position) {
            // Takes a raw ListView position that includes the header, unlike getView.
            return mAccountItemList == null ? null : mAccountItemList.get(position - mHeaderViewCount);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountViewHolder holder;
            // Rows are recycled: a holder is created once per inflated row and kept in that view's
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        ResourceUtils.getLayoutResId(mContext, "ncmop_sa_view_login_accounts"), null);
                holder = new AccountViewHolder(mContext, convertView);
                convertView.setTag(holder);
            } else {
                holder = (AccountViewHolder)convertView.getTag();
            }

            // Here position is already relative to the accounts, because ListView's header wrapper
            // subtracts headers before calling getView.
            holder.bind(mAccountItemList.get(position));

            return convertView;
        }

        public void setHeaderViewCount(int count) {
            mHeaderViewCount = count;
        }
    }

    // ViewHolder
    static class AccountViewHolder {
        private Context mContext;
        private TextView mAccountTypeTxt;
        private TextView mAccountNameTxt;
        private ImageView mAccountDeleteBtn;

        public AccountViewHolder(Context context, View itemView) {
            mContext = context;

            mAccountTypeTxt = (TextView)itemView.findViewById(ResourceUtils.getIdResId(itemView.getContext(),
                    "account_type_text"));
            mAccountNameTxt = (TextView)itemView.findViewById(ResourceUtils.getIdResId(itemView.getContext(),
                    "account_name_text"));
            mAccountDeleteBtn = (ImageView)itemView.findViewById(ResourceUtils.getIdResId(itemView.getContext(),
                    "account_delete_btn"));
        }

        /**
         * Shows the name without its domain suffix plus the account-type label. It rebinds the
         * delete listener on each call, since a recycled row can hold a different item.
         */
        public void bind(final AccountItem item) {
            mAccountNameTxt.setText(SimpleAuthUtil.toDisplayAccountName(item.loginName));
            mAccountTypeTxt.setText(SimpleAuthUtil.toDisplayAccountType(mContext, item.loginName));
            mAccountDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is the activity passed to the adapter, and no dialog opens once
                    // that activity is finishing.
                    if (mContext == null) {
                        return;
                    }

                    if (((Activity)mContext).isFinishing()) {
                        return;
                    }

                    final SimpleAuthDialog dialog = new SimpleAuthDialog(mContext);
                    dialog.setTitle(ResourceUtils.getString(mContext, "ncmop_sa_account_unregistration_title"));
                    dialog.setContent(toPrettyContent());
                    dialog.setPositiveButtonText(ResourceUtils.getString(mContext, "ncmop_common_unregister"));
                    dialog.setNegativeButtonText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
                    dialog.setOnPositiveClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            SimpleAuthHandler handler = new SimpleAuthHandler();
                            // Removes the row's account using its stored token.
                            handler.removeSimpleAuthAccount(mContext, item.account, item.token, new InternalCallback() {
                                public Object callback(final Object... args) {
                                    boolean isSuccess = (Boolean)args[0];

                                    // The dialog is dismissed on both success and failure.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    if (isSuccess == true) {
                                        Toast.makeText(mContext,
                                                ResourceUtils.getString(
                                                        mContext, "ncmop_sa_account_unregistered_msg"),
                                                Toast.LENGTH_LONG).show();

                                        // When no account is left, web login opens with 2004
                                        // through the static mInstance. Its result goes through
                                        // responseAndFinish, so the caller still gets an answer.
                                        if (new AccountManagerHelper(mContext).isEmpty()) {
                                            NcSimpleAuthWebTrivetActivity.startActivity(mInstance, 2004, new InternalCallback() {
                                                @Override
                                                public Object callback(final Object... args) {
                                                    mInstance.responseAndFinish(args);
                                                    return null;
                                                }
                                            });
                                        }
                                    }

                                    return null;
                                }
                            });
                        }
                    });
                    dialog.show();
                }

                ;
            });
        }

        /**
         * Colors the first occurrence of the shown name with its own color and the rest of the
         * message with the default color.
         */
        private SpannableStringBuilder toPrettyContent() {
            // Uses the text already shown in the row, which is the login name without its domain
            // suffix.
            final String accountName = mAccountNameTxt.getText().toString();
            final String msg = ResourceUtils.getString(mContext, "ncmop_sa_account_unregistration_desc", accountName);

            final int defaultColor = ResourceUtils.getColor(NcPlatformSdk.getApplicationContext(),
                    "ncmop_sa_account_unregistration_desc_default");
            final int nameColor = ResourceUtils.getColor(NcPlatformSdk.getApplicationContext(),
                    "ncmop_sa_account_unregistration_desc_account_name");

            // Example: the message "Remove abc?" with the name "abc" gives nameBegin 7, nameEnd 10
            // and msgEnd 11, so the spans are [0,7), [7,10) and [10,11).
            int nameBegin = msg.indexOf(accountName);
            int nameEnd = nameBegin + accountName.length();
            int msgEnd = msg.length();
            SpannableStringBuilder sb = new SpannableStringBuilder(msg);
            sb.setSpan(new ForegroundColorSpan(defaultColor), 0, nameBegin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(nameColor), nameBegin, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(defaultColor), nameEnd, msgEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }
    }
}
