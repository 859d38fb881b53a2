package com.sybenex.android.mop.simpleauth.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.simpleauth.common.SimpleAuthEnviroment;
import com.sybenex.android.mop.simpleauth.common.SimpleAuthInternalCallbackErrorUtil;
import com.sybenex.android.mop.simpleauth.common.data.SharedAuthParams;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NcSimpleAuthWebActivity extends AccountAuthenticatorActivity {
    public static final String TAG = NcSimpleAuthWebActivity.class.getSimpleName();

    static final String LOGIN_TOKEN = "login_token";
    static final String SCHEME_NC_MOP = "ncmop";
    /**
     * The login page is told to return to this address, and shouldOverrideUrlLoading matches its
     * scheme and host to detect that sign-in has ended.
     */
    static final String SCHEME_LOGIN_TOKEN = SCHEME_NC_MOP + "://" + LOGIN_TOKEN;

    /**
     * These are passed into the canceled error so the caller can tell the back key and previous
     * button (9001) from the close button (9002).
     */
    public static final int MY_RESULT_CANCELED = 9001;
    public static final int MY_RESULT_CLOSED = 9002;

    /**
     * This is the extra key for the flow value. The same 200x values also serve as request codes
     * in NcSimpleAuthWebTrivetActivity, which routes results by them.
     */
    public static final String INTENT_PARAM_BEHAVIOR = "intent_param_behavior";
    public static final int REQUEST_BEHAVIOR_CLIENT = 2001;
    public static final int REQUEST_BEHAVIOR_SETTINGS_ACCOUNT = 2002;
    public static final int REQUEST_BEHAVIOR_SIMPLE_AUTH_ANOTHER_ACCOUNT = 2003;
    public static final int REQUEST_BEHAVIOR_SIMPLE_AUTH_EMPTY_ACCOUNT = 2004;

    private WebView mWebView;

    /**
     * Builds the base address plus "/login/signin?" followed by &-prefixed parameters. The login
     * name is URL-encoded and the error code is written as a plain integer. Both shared values are
     * cleared after being read, so a later page load does not reuse them. If encoding throws, the
     * clearing is skipped and the string built so far is returned.
     */
    private static String buildPlayncLoginUrl() {
        final StringBuffer sb = new StringBuffer();

        sb.append(SimpleAuthEnviroment.get().getLoginWebUrl());

        try {
            sb.append("/login/signin?");
            sb.append("&").append("app_id=").append(NcPlatformSdk.getAppIdInternal());
            sb.append("&").append("target_app_id=").append(NcPlatformSdk.getAppIdInternal());
            // The return URL is encoded so that its "://" travels as a single query value.
            sb.append("&").append("return_url=").append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));
            sb.append("&").append("hide_external_login_button=").append("true");
            if (!TextUtils.isEmpty(SharedAuthParams.get().getLoginName())) {
                sb.append("&").append("login_name=").append(URLEncoder.encode(SharedAuthParams.get().getLoginName(), "UTF-8"));
            }
            if (SharedAuthParams.get().getLoginErrorCode() != null) {
                sb.append("&").append("login_error_code=").append(SharedAuthParams.get().getLoginErrorCode().intValue());
            }

            SharedAuthParams.get().setLoginName(null);
            SharedAuthParams.get().setLoginErrorCode(null);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
        }

        return sb.toString();
    }

    private void loadUrl(String url) {
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme())) {
            url = "http://" + url;
        }

        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : " + url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * Wraps the values in the "data" extra, always with RESULT_OK, so success and failure are told
     * apart only by the values themselves.
     */
    private void responseAndFinish(Object... objs) {
        Intent data = new Intent();
        data.putExtra("data", objs);
        setResult(RESULT_OK, data);
        finish();
    }

    private void setupUi() {
        mWebView = (WebView) findViewById(ResourceUtils.getIdResId(this, "webview"));

        ImageButton btn = (ImageButton) findViewById(ResourceUtils.getIdResId(this, "prev_btn"));
        // The previous button is wired and made visible only for the another-account flow. For the
        // other flows its visibility is whatever the layout sets.
        if (getIntent().getIntExtra(INTENT_PARAM_BEHAVIOR, -1) == REQUEST_BEHAVIOR_SIMPLE_AUTH_ANOTHER_ACCOUNT) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    responseAndFinish(SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(
                            TAG,
                            NcError.Error.USER_CANCELED.getErrorCode(),
                            NcError.Error.USER_CANCELED.toString(),
                            MY_RESULT_CANCELED));
                }
            });
        }
        // The close button is wired for every flow and reports MY_RESULT_CLOSED rather than
        // MY_RESULT_CANCELED.
        btn = (ImageButton) findViewById(ResourceUtils.getIdResId(this, "close_btn"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                responseAndFinish(SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(
                        TAG,
                        NcError.Error.USER_CANCELED.getErrorCode(),
                        NcError.Error.USER_CANCELED.toString(),
                        MY_RESULT_CLOSED));
            }
        });
    }

    /**
     * Must run after setupUi because it dereferences mWebView. Clearing the cache and history
     * keeps pages from an earlier session out. resumeTimers restarts the timers shared by all
     * WebViews in the process in case another screen paused them. Saving passwords and form data
     * is turned off so the WebView does not store what is typed on the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        mWebView.setWebChromeClient(new NcWebChromeClient());
        mWebView.setWebViewClient(new NcWebViewClient());
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();

        // custom user-agent
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
    }

    @Override
    public void onBackPressed() {
        responseAndFinish(SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(
                TAG,
                NcError.Error.USER_CANCELED.getErrorCode(),
                NcError.Error.USER_CANCELED.toString(),
                MY_RESULT_CANCELED));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.d(TAG, "===== onCreate =====");

        // The layout must be set before setupUi looks up views, and setupUi must precede
        // setupWebView, which uses mWebView.
        setContentView(ResourceUtils.getLayoutResId(this, "ncmop_sa_activity_web"));
        setupUi();
        setupWebView();
        loadUrl(buildPlayncLoginUrl());
    }

    private class NcWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    private class NcWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;

            // Scheme and host are compared case-insensitively. A match finishes with [true,
            // token], where the token is null if the authn_token parameter is absent. Any other
            // URL returns false so that the WebView loads it itself.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (SCHEME_NC_MOP.equalsIgnoreCase(scheme) && LOGIN_TOKEN.equalsIgnoreCase(host)) {
                String authToken = uri.getQueryParameter("authn_token");
                responseAndFinish(true, authToken);
            } else {
                handled = false;
            }

            return handled;
        }
    }
}
