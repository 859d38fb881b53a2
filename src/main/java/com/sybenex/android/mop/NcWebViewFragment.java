package com.sybenex.android.mop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybenex.android.mop.NcError.Error;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.ImageFileUploadHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.sybenex.android.mop.utils.UriBuilder;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that owns a single WebView for one flow, chosen by the EXTRA_ACTION argument. It reports
 * results or cancellation through InternalCallbackHelper and closes itself with finish().
 */
public class NcWebViewFragment extends BaseNcFragment {
    private static final String TAG = NcWebViewFragment.class.getSimpleName();

    /**
     * Builds the start URL for the login actions; the outer class calls even its private methods,
     * as Java allows for nested types.
     */
    static class UrlBuilder {
        static String build(int actionAuth) {
            return build(actionAuth, null, -1);
        }

        /**
         * Picks the login path for actionAuth, then appends params and, if actionCode is above
         * zero, an action_code query parameter. An actionAuth outside the three handled values
         * leaves url null before it reaches Utils.addParameterToUrl. initialize passes -1, so
         * action_code is not added on that path.
         */
        static String build(int actionAuth, Map<String, String> params, int actionCode) {
            String url = null;
            switch (actionAuth) {
                case ACTION_PLAYNC_LOGIN:
                    url = buildPlayncLoginUrl("/login/signin");
                    break;
                case ACTION_FACEBOOK_LOGIN:
                    url = buildLoginUrl("/login/facebook/signin");
                    break;
                case ACTION_GOOGLE_LOGIN:
                    url = buildLoginUrl("/login/google/signin");
                    break;
            }

            String urlWithParams = Utils.addParameterToUrl(url, params);

            if (actionCode > 0) {
                Map<String, String> actionCodeParams = new HashMap<>();
                actionCodeParams.put("action_code", String.valueOf(actionCode));
                urlWithParams = Utils.addParameterToUrl(urlWithParams, actionCodeParams);
            }

            return urlWithParams;
        }

        private static String buildLoginUrl(String path) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(NcEnvironment.get().getLoginWebUrl());
            buffer.append(path);

            try {
                buffer.append("?");

                buffer.append("app_id=");
                buffer.append(NcPlatformSdk.getAppIdInternal());

                buffer.append("&");
                buffer.append("target_app_id=");
                buffer.append(NcPlatformSdk.getAppIdInternal());

                buffer.append("&");
                buffer.append("return_url=");
                buffer.append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return buffer.toString();
        }

        /**
         * Same query as buildLoginUrl plus "&hide_external_login_button=true", used only for
         * ACTION_PLAYNC_LOGIN.
         */
        private static String buildPlayncLoginUrl(String path) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(NcEnvironment.get().getLoginWebUrl());
            buffer.append(path);

            try {
                buffer.append("?");

                buffer.append("app_id=");
                buffer.append(NcPlatformSdk.getAppIdInternal());

                buffer.append("&");
                buffer.append("target_app_id=");
                buffer.append(NcPlatformSdk.getAppIdInternal());

                buffer.append("&");
                buffer.append("return_url=");
                buffer.append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));

                buffer.append("&");
                buffer.append("hide_external_login_button=");
                buffer.append("true");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return buffer.toString();
        }

        private static String buildThirdPartyAuthWebUrl(String authProviderCode) {
            String webBaseUrl = NcEnvironment.get().getThirdpartyAuthWebUrl();

            String returnUri = ThirdPartyAuthWebConstants.RETURN_URL_SCHEME
                    + ThirdPartyAuthWebConstants.RETURN_URL_SCHEME_DELIMITER
                    + ThirdPartyAuthWebConstants.RETURN_URL_HOST;
            try {
                returnUri = URLEncoder.encode(returnUri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "buildThirdPartyAuthWebUrl - " + e.getMessage());
            }

            // With authProviderCode "x" the path is "x/login/authntoken", and the format inserts
            // the separating "/" after the base URL.
            String path = authProviderCode + ThirdPartyAuthWebConstants.URL_GET_AUTHNTOKEN;
            String url = String.format("%s/%s", webBaseUrl, path);

            String requestUrl = UriBuilder.create()
                    .path(url)
                    .param(ThirdPartyAuthWebConstants.THIRDPARTY_AUTH_WEB_QUERY_RETURN_URL, returnUri)
                    .param(ThirdPartyAuthWebConstants.THIRDPARTY_AUTH_WEB_QUERY_APP_ID, NcPlatformSdk.getAppId())
                    .toString();

            LogUtils.d(TAG, "requestUrl: " + requestUrl);
            return requestUrl;
        }
    }

    private static final String TYPE_IMAGE = "image/*";
    /**
     * Request code for the page-driven chooser path; onActivityResult answers the pending WebView
     * file callbacks for it.
     */
    private static final int REQUEST_CODE_INPUT_FILE = 102;
    /**
     * Request code for the open_finder gallery pick when service_type is "inquiry"; its result
     * goes to handleInquiryFileUpload.
     */
    static final int REQUEST_INQUIRY_GALLERY = 101;

    /**
     * Divisor that turns byte counts into whole megabytes for the size dialog; integer division
     * truncates, so 3,500,000 bytes shows as 3.
     */
    static final int ONE_MEGABYTE = 1048576;

    static final String EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url";
    static final String EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required";
    static final String EXTRA_KEY_CUSTOM_METADATA = "extra_key_custom_metadata";
    static final String EXTRA_KEY_AUTH_PROVIDER_CODE = "extra_key_auth_provider_code";

    /**
     * If the "action_code" argument equals this, initialize reports an error on WEB_LOGIN and
     * closes before loading anything.
     */
    static final int ACTION_CODE_UNKNOWN = 199;

    static final int ACTION_CODE_PLAYNC_LOGIN = 0x65;

    static final int ACTION_CODE_SIGN_UP = 0x68;

    static final int ACTION_CODE_TWITTER_LOGIN = 0x69;

    static final int ACTION_CODE_LINE_LOGIN = 0x6a;

    static final int ACTION_CODE_APPLE_LOGIN = 0x6b;

    /**
     * Values of the EXTRA_ACTION argument; initialize switches on them to choose the start URL,
     * and onDestroy and onPageFinished check them too.
     */
    static final int ACTION_PLAYNC_LOGIN = 1;
    static final int ACTION_FACEBOOK_LOGIN = 2;
    static final int ACTION_GOOGLE_LOGIN = 3;
    static final int ACTION_TWITTER_LOGIN = 4;
    static final int ACTION_LINE_LOGIN = 5;
    static final int ACTION_APPLEID_LOGIN = 6;
    static final int ACTION_CUSTOM_URL = 50;

    static final int ACTION_CODE_LOGIN_SELECT_VIEW_PLAYNC_LOGIN = 0x67;

    /**
     * An EXTRA_ACTION of this value makes initialize report an error on WEB_LOGIN and close at
     * once.
     */
    static final int ACTION_ACCOUNT_ERROR = 99;

    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_PARAMS = "extra_params";

    static final String LOGIN_TOKEN = "login_token";
    static final String SCHEME_NC_MOP = "ncmop";
    static final String SCHEME_LOGIN_TOKEN = SCHEME_NC_MOP + "://" + LOGIN_TOKEN;
    static final String OPEN_FINDER = "open_finder";
    static final String OPEN_EXTERNAL_BROWSER = "open_external_browser";

    class ThirdPartyAuthWebConstants {
        public static final String URL_GET_ACCESSTOKEN = "/login/accesstoken";
        public static final String URL_GET_AUTHNTOKEN = "/login/authntoken";

        public static final String THIRDPARTY_AUTH_WEB_QUERY_APP_ID = "app_id";
        public static final String THIRDPARTY_AUTH_WEB_QUERY_RETURN_URL = "return_uri";

        public static final String RETURN_URL_SCHEME = "ncmop";
        public static final String RETURN_URL_HOST = "nc_authn_token";
        public static final String RETURN_URL_SCHEME_DELIMITER = "://";

        public static final String THIRDPARTY_CALLBACK_QUERY_AUTHNTOKEN_PARAMETER = "authn_token";
    }

    /**
     * Host of the ncmop link that completes sign-up in processUrl.
     */
    static final String SIGN_UP = "sign-up";

    /**
     * Flow selector read from EXTRA_ACTION; it decides the start URL, which success callback may
     * fire, and what onDestroy reports.
     */
    private int mAction;
    /**
     * Read from the "action_code" argument; -1 means none was given. onBackPressed uses it to
     * choose which cancel callback to fire.
     */
    private int mActionCode = -1;

    private WebView mWebView;
    private Uri mFinderUri;
    /**
     * Single-file callback from the older openFileChooser hook; answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> mFilePathCallback;
    /**
     * Multi-file callback from onShowFileChooser; answered and cleared in onActivityResult, or
     * answered with null when a new chooser request replaces it.
     */
    private ValueCallback<Uri[]> mFilesPathCallback;
    /**
     * Provider code from the arguments; it forms the third-party URL path and is passed back as
     * the last value of the WEB_LOGIN success result.
     */
    private String mAuthProvider;

    /**
     * Request metadata passed to the SSO token call and to logout; falls back to MetaData.get()
     * when the arguments carry none.
     */
    private MetaData mMetaData;

    @Override
    public int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onCreateView() {
        // Sets the SDK language code to its current value before the page loads.
        NcPlatformSdk.setLanguageCode(NcPlatformSdk.getLanguageCode());

        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(false);
        }

        mWebView = (WebView)mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));
        // The close button goes through onBackPressed, so it reports the same cancellation as the
        // back key before finishing.
        mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initialize();
    }

    @Override
    public void onDestroy() {
        // Stops the page and drops the view reference; loadUrl and the upload response check for
        // null because they can run after this.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();
            mWebView = null;
        }

        // A custom-URL screen tells its caller it has closed through OPEN_WEB_VIEW; a PLAYNC login
        // screen reports a user cancel when isFinished is false.
        if (mAction == ACTION_CUSTOM_URL) {
            InternalCallbackHelper.get().executeCallback(CallbackId.OPEN_WEB_VIEW);
        } else if (mAction == ACTION_PLAYNC_LOGIN && !isFinished) {
            // 취소 처리
            InternalCallbackHelper.executeUserCanceled(CallbackId.PLAYNC_LOGIN);
        }

        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Both clients are set before initialize loads the first URL, so every navigation from the
        // start passes through NcWebViewClient.
        mWebView.setWebChromeClient(new NcWebChromeClient());
        mWebView.setWebViewClient(new NcWebViewClient());

        mWebView.setHorizontalScrollBarEnabled(false);  // 가로 스크롤을 삭제.
        mWebView.setVerticalScrollBarEnabled(true);     // 세로 스크롤 바를 보여준다.
        mWebView.setVerticalScrollbarOverlay(true);     // 세로 overlay처리( 최대/최소 조절바 같은 효과 )

        // Cache, history and form data are wiped on each setup so that no earlier session's page
        // state is carried into this flow.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());
        // JavaScript is needed both by the pages and by the javascript: URLs this class injects
        // (email focus and setUploadedFileInfo).
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.clearFormData();

        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
    }

    /**
     * Shared navigation handling: routes links by scheme, shows the spinner while pages load, and
     * leaves ncmop hosts other than close and alert to the subclass's processUrl.
     */
    private abstract class BaseWebViewClient extends WebViewClient {

        private BaseWebViewClient() {
        }

        /**
         * Parses uri into an Intent and starts it from the host activity. Returns false when the
         * URI cannot be parsed, or when no activity matches and the intent names no package;
         * returns true when an activity was started or the store page for the named package was
         * shown instead.
         */
        private boolean sendUrlActionIntent(String uri, int flag) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(uri, flag);
            } catch (URISyntaxException e) {
                LogUtils.e(TAG, "URISyntaxException", e);
                return false;
            }

            // Adding BROWSABLE and clearing the component and, from API 15, the selector limits
            // the target to activities that accept browsable links, not whatever class the link
            // names.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= 15) {
                intent.setSelector(null);
            }

            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (TextUtils.isEmpty(intent.getPackage())) {
                    return false;
                }
                Utils.showAppStore(getActivity(), intent.getPackage());
            }
            return true;
        }

        public String extractObsoleteParamFromUri(String uri) {
            try {
                String cleaned = uri.replaceAll("(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)", "");
                cleaned = cleaned.replaceAll("(\\?&)", "\\?");
                cleaned = cleaned.trim();
                // An empty string makes charAt(-1) throw; the catch then returns the input
                // unchanged.
                if (cleaned.charAt(cleaned.length() - 1) == '?') {
                    cleaned = cleaned.substring(0, cleaned.length() - 1);
                }
                uri = Uri.parse(cleaned).toString();
            } catch (Exception e) {
                LogUtils.e(TAG, "extractObsoleteParamFromUri : ", e);
            }
            return uri;
        }

        protected abstract void processUrl(Uri uri);

        /**
         * Injects a script that focuses the first input whose type attribute is "email", so the
         * soft keyboard can target the login field.
         */
        public void focusEmailInput(WebView view) {
            view.loadUrl("javascript:var inputs = document.getElementsByTagName(\"input\");" +
                    " for(var i = 0; i < inputs.length; i++) {if( inputs[i].getAttribute(\"type\") == \"email\") {" +
                    " inputs[i].focus(); break;} }");
        }

        /**
         * Returns true whenever this class took over the navigation, false to let the WebView load
         * the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "WEB OverUrl : " + url);
            boolean overrideUrl = false;

            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                scheme = scheme.toLowerCase();
            }

            // Scheme is lower-cased first, so "HTTPS" and "NcMop" links match as well.
            boolean isHttp = "http".equals(scheme) || "https".equals(scheme);

            // http(s) links are taken over in every case: reloaded here without the flags, or
            // opened in an outside viewer when ext_browser=yes.
            if (isHttp) {
                String extBrowser = uri.getQueryParameter("ext_browser");
                String wvClose = uri.getQueryParameter("wv_close");
                // Flags are read from the original URL before extractObsoleteParamFromUri removes
                // them.
                String redirectUrl = extractObsoleteParamFromUri(url);

                if ("yes".equalsIgnoreCase(extBrowser)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                    startActivity(intent);
                } else {
                    loadUrl(redirectUrl);
                }
                // wv_close=yes closes the screen after the new page or outside viewer is started.
                if ("yes".equalsIgnoreCase(wvClose)) {
                    finish();
                }
                overrideUrl = true;
            } else if (SCHEME_NC_MOP.equals(scheme)) {
                String authority = uri.getHost();

                if ("close".equals(authority)) {
                    finish();
                    overrideUrl = true;
                } else if ("alert".equals(authority)) {
                    overrideUrl = true;
                    NcAlertDialog dialog = new NcAlertDialog(getActivity());
                    dialog.setTitle(uri.getQueryParameter("title"));
                    dialog.setMessage(uri.getQueryParameter("content"));
                    dialog.setPositiveButton(getString(ResourceUtils.getStringResId(getActivity(), "ncmop_common_confirm")), null);
                    dialog.show();
                } else {
                    processUrl(uri);
                    overrideUrl = true;
                }

            } else if ("intent".equals(scheme)) {

                // intent: URIs carry their target in the URI itself, so they are parsed with
                // URI_INTENT_SCHEME.
                overrideUrl = sendUrlActionIntent(url, Intent.URI_INTENT_SCHEME);

            } else {
                // Other schemes are tried as plain view intents; a false result lets the WebView
                // try to load the URL.
                overrideUrl = sendUrlActionIntent(url, 0);
                if (!overrideUrl) {
                    // Below API 19, one specific scheme with no handler opens a fixed store page
                    // instead.
                    if (Build.VERSION.SDK_INT < 19 && "kakaolink".equals(scheme)) {
                        Utils.showAppStore(getActivity(), "com.kakao.talk");
                        overrideUrl = true;
                    }
                }
            }

            return overrideUrl;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();

            if(mAction == ACTION_PLAYNC_LOGIN) {
                try {
                    if (url.contains(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"))) {
                        focusEmailInput(view);
                    }
                } catch (UnsupportedEncodingException e) {
                    LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                }
            }
        }
    }

    private class NcWebViewClient extends BaseWebViewClient {
        @Override
        public void processUrl(Uri uri) {
            String authority = uri.getHost();

            if (LOGIN_TOKEN.equalsIgnoreCase(authority)) {

                String loginToken = uri.getQueryParameter("authn_token");
                if (TextUtils.isEmpty(loginToken)) {
                    finish();
                } else {
                    showProgress();
                    // The PLAYNC_LOGIN success callback fires only when the action code or the
                    // action marks the PLAYNC login flow.
                    if(mActionCode == ACTION_CODE_PLAYNC_LOGIN || mAction == ACTION_PLAYNC_LOGIN) {//plaync login
                        InternalCallbackHelper.get().executeCallback(CallbackId.PLAYNC_LOGIN, true, loginToken);
                        dismissProgress();
                        finish();
                    }
                }

            } else if (OPEN_EXTERNAL_BROWSER.equalsIgnoreCase(authority)) {

                // Opens the page's url parameter in an outside viewer; wv_close=yes also closes
                // this screen.
                final String url = uri.getQueryParameter("url");
                final String wvClose = uri.getQueryParameter("wv_close");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                if ("yes".equalsIgnoreCase(wvClose)) {
                    finish();
                }

            } else if (OPEN_FINDER.equalsIgnoreCase(authority)) {

                // Kept in a field because both the permission callback and the later upload read
                // their query values from it.
                mFinderUri = uri;

                // Read-storage permission is checked first; the picker opens only when the result
                // reports is_granted_all, and only for type=image.
                NcPlatformSdk.checkRuntimePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult ncResult) {
                        if(ncResult.isSucceed()) {
                            try {
                                if (ncResult.getData().getBoolean("is_granted_all")) {
                                    LogUtils.d(TAG, "File Upload Button Scheme Uri[uri=%s]", mFinderUri.toString());
                                    String fileType = mFinderUri.getQueryParameter("type");
                                    String serviceType = mFinderUri.getQueryParameter("service_type");

                                    if ("image".equalsIgnoreCase(fileType)) {
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("vnd.android.cursor.dir/image");
                                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        // Request code 0 is ignored in onActivityResult, so a pick
                                        // for any service_type other than "inquiry" has no
                                        // handling there.
                                        int requestCode = 0;
                                        if ("inquiry".equals(serviceType)) {
                                            requestCode = REQUEST_INQUIRY_GALLERY;
                                        }
                                        NcWebViewFragment.this.startActivityForResult(intent, requestCode);
                                    }
                                } else {
                                    // Denied permission drops the pending finder request, so no
                                    // upload can read stale parameters.
                                    mFinderUri = null;
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "checkRuntimePermission JSONException : %s", e);
                                showFailDialog();
                            }
                        } else {
                            LogUtils.e(TAG, "checkRuntimePermission fail");
                            showFailDialog();
                        }
                    }
                });
            } else if (SIGN_UP.equalsIgnoreCase(authority)) {
                String loginToken = uri.getQueryParameter("login_token");
                // Sign-up completes only when EXTRA_ACTION was ACTION_CODE_SIGN_UP; the token is
                // passed on even if it is empty.
                if (mAction == ACTION_CODE_SIGN_UP) {
                    InternalCallbackHelper.get().executeCallback(CallbackId.SIGN_UP, true, loginToken);
                    dismissProgress();
                    finish();
                }
            } else if (ThirdPartyAuthWebConstants.RETURN_URL_HOST.equalsIgnoreCase(authority)) {
                // Return link of the third-party sign-in page built by buildThirdPartyAuthWebUrl.
                String authnToken = uri.getQueryParameter(ThirdPartyAuthWebConstants.THIRDPARTY_CALLBACK_QUERY_AUTHNTOKEN_PARAMETER);
                LogUtils.d(TAG, "uri authn_token: " + (TextUtils.isEmpty(authnToken) ? "empty" : "received"));

                // Success is reported even when the token is empty; the WEB_LOGIN result is {true,
                // authnToken, mAuthProvider}.
                response(true, authnToken, mAuthProvider);

            } else if ("logout".equalsIgnoreCase(authority)) { // the web logged out: so does the SDK, and the app hears of it
                AuthManager.get().logout(CallbackHelper.get().getCallback(CallbackHelper.CallbackId.WebLogout), mMetaData);

            } else if (!TextUtils.isEmpty(authority)) { // intent scheme
                // Any other named host is handed to WebViewReceiverHandler with code 0.
                WebViewReceiverHandler.onReceive(0, uri);

                // Lower-cases a non-null value so "YES" also closes; a missing parameter stays
                // null and does not match.
                final String wvClose = uri.getQueryParameter("wv_close");
                if (TextUtils.equals(wvClose == null ? null : wvClose.toLowerCase(), "yes")) {
                    finish();
                }
            }
        }

        /**
         * Sends the values as the WEB_LOGIN callback result, then hides the spinner and closes the
         * screen.
         */
        private void response(Object... resultArray) {
            showProgress(false, false);

            InternalCallbackHelper.get().executeCallback(CallbackId.WEB_LOGIN, resultArray);

            dismissProgress();
            finish();
        }


    }

    private class NcWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            LogUtils.d(TAG, "onShowFileChooser (API Version : %d", Build.VERSION.SDK_INT);

            // Only one chooser request can be pending; an earlier unanswered one is given null
            // before it is replaced.
            if (mFilesPathCallback != null) {
                mFilesPathCallback.onReceiveValue(null);
            }

            mFilesPathCallback = filePathCallback;

            imageChooser();
            // Returning true tells the WebView that this app will answer filePathCallback, which
            // onActivityResult does.
            return true;
        }

        private void imageChooser() {
            NcPlatformSdk.checkRuntimePermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(TYPE_IMAGE);

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                    startActivityForResult(chooserIntent, REQUEST_CODE_INPUT_FILE);
                }
            });
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            LogUtils.d(TAG, "openFileChooser (API Version : %d", Build.VERSION.SDK_INT);

            // The older single-file hook; onActivityResult answers this callback instead of the
            // array one below API 21.
            mFilePathCallback = filePathCallback;

            imageChooser();
        }
    }

    /**
     * Turns a picker result into a Uri: the data string on API 21 and above, otherwise "file:/"
     * plus the path resolved by Utils.getRealPathFromUri. Returns null only when intent is null.
     */
    private Uri getResultUri(Intent intent) {
        if (intent != null) {
            String uriString = null;
            if (Build.VERSION.SDK_INT >= 21) {
                uriString = intent.getDataString();
            } else if (Build.VERSION.SDK_INT >= 19) {
                uriString = "file:/" + Utils.getRealPathFromUri(getActivity(), intent.getData());
            } else {
                uriString = "file:/" + Utils.getRealPathFromUri(getActivity(), intent.getData());
            }

            return Uri.parse(uriString);
        }
        return null;
    }

    /**
     * Fires the cancel callback for the current flow with USER_CANCELED, then closes; returning
     * true marks the back press handled.
     */
    @Override
    protected boolean onBackPressed() {
        // This check stands apart from the chain below, so a PLAYNC action code is tested against
        // it first and then against the sign-up and web-login codes.
        if(mActionCode == ACTION_CODE_PLAYNC_LOGIN) {
            InternalCallbackHelper.get().executeCallback(CallbackId.PLAYNC_LOGIN, false, Error.USER_CANCELED.getErrorCode());

        }
        // Sign-up is recognised by either field, as initialize also accepts ACTION_CODE_SIGN_UP as
        // an action.
        if(mActionCode == ACTION_CODE_SIGN_UP || mAction == ACTION_CODE_SIGN_UP){
            InternalCallbackHelper.get().executeCallback(CallbackId.SIGN_UP, false, Error.USER_CANCELED.getErrorCode());
        } else if (mActionCode == ACTION_CODE_TWITTER_LOGIN
                || mActionCode == ACTION_CODE_LINE_LOGIN
                || mActionCode == ACTION_CODE_APPLE_LOGIN) {
            // The third-party codes share one WEB_LOGIN cancel.
            InternalCallbackHelper.get().executeCallback(CallbackId.WEB_LOGIN, false, Error.USER_CANCELED.getErrorCode());
        }

        // Flows matching none of the checks (such as custom URLs) close without a callback here;
        // onDestroy still reports for them.
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Inquiry picks ignore resultCode; a cancelled pick with null data does nothing, while
        // data without a Uri shows the file-not-found dialog.
        if (requestCode == REQUEST_INQUIRY_GALLERY && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                handleInquiryFileUpload(uri);
            } else {
                LogUtils.w(TAG, "Request Inquiry Gallery[uri is  null]");
                showCannotFindFileDialog();
            }
        }

        // Results for the page's file input must answer the stored callback, or the page's input
        // stays waiting.
        if (requestCode == REQUEST_CODE_INPUT_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtils.d(TAG, "data : %s", data.getDataString());

                Uri uri = getResultUri(data);
                if (uri == null) {
                    LogUtils.e(TAG, "resultUri is null");
                    showCannotFindFileDialog();
                } else {
                    LogUtils.d(TAG, "resultUri : %s", uri.toString());
                    // Callback
                    if (Build.VERSION.SDK_INT >= 21) {
                        // From API 21 the WebView expects an array, so one picked image becomes a
                        // one-element array.
                        if (mFilesPathCallback != null) {
                            mFilesPathCallback.onReceiveValue(new Uri[] { uri });
                        } else {
                            showFailDialog();
                        }
                    } else {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(uri);
                        } else {
                            showFailDialog();
                        }
                    }
                }
            } else {
                // On cancel or failure both callbacks get null, which ends the page's pending file
                // request with no file.
                if (mFilesPathCallback != null) {
                    mFilesPathCallback.onReceiveValue(null);
                }

                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                if (data != null) {
                    LogUtils.e(TAG, "result code : %d, data : %s", resultCode, data.getDataString());
                    showCannotFindFileDialog();
                } else {
                    LogUtils.e(TAG, "result code : %d, data : null", resultCode);
                }
            }

            // Both callbacks are cleared so each is answered at most once per chooser.
            mFilesPathCallback = null;
            mFilePathCallback = null;
        }
    }

    /**
     * Checks the picked image against the finder link's size and extensions, then posts it to the
     * upload URL and passes the server reply to the page. mFinderUri must still be set when this
     * runs.
     */
    private void handleInquiryFileUpload(Uri uri) {
        // Query values are passed to ImageFileUploadHelper unparsed; a missing parameter is passed
        // as null.
        final String sizeLimit = mFinderUri.getQueryParameter("size");
        final String extensions = mFinderUri.getQueryParameter("extensions");

        String uploadUrl = "";
        final String serviceParameter = mFinderUri.getQueryParameter("service_parameter");
        try {
            // service_parameter is a JSON object whose uploadUrl names the target; if parsing
            // fails the URL stays empty and is still passed on.
            NcJSONObject jsonObject = new NcJSONObject(serviceParameter);
            uploadUrl = jsonObject.optString("uploadUrl", "");
        } catch (JSONException e) {
            LogUtils.e(TAG, "uploadUrl JSONException : %s", e);
        }

        final ImageFileUploadHelper imageFileUploadHelper = new ImageFileUploadHelper(uri, sizeLimit, extensions, uploadUrl);

        boolean isSuccess = false;

        // 0: upload possible, negative values: reason the file cannot be uploaded
        switch (imageFileUploadHelper.checkBeforeImageFileUpload()) {
            // Code mapping: -6 size, -5 type, -4 to -2 file not found, -1 general failure, 0 go
            // ahead; any other value ends the method with no dialog.
            case -6:
                showSizeOverflowDialog(imageFileUploadHelper.getFileSize() / ONE_MEGABYTE);
                break;

            case -5:
                showInvalidExtensionDialog(imageFileUploadHelper.getExtensions());
                break;

            case -4:
            case -3:
            case -2:
                showCannotFindFileDialog();
                break;

            case -1:
                showFailDialog();
                break;

            case 0:
                isSuccess = true;
                break;
        }

        // mFinderUri is cleared only on this path, once the request has been handed over.
        if (isSuccess) {
            showProgress();

            // File Upload Request
            final MultiPartClient.IResponseHandler responseHandler = new MultiPartClient.IResponseHandler() {
                @Override
                public void onResponse(String response) {
                    dismissProgress();
                    LogUtils.d(TAG, "Multipart onResponse[response=%s]", response);

                    try {
                        NcJSONObject jsonObject = new NcJSONObject(response);

                        // The reply must contain a "successed" string field; a missing field
                        // throws JSONException and shows the general failure dialog.
                        String status = jsonObject.getString("successed");
                        switch (status) {
                            case "true":
                                if (mWebView != null) {
                                    // JSONObject.quote makes the whole reply one JS string
                                    // literal, e.g. {"a":1} becomes "{\"a\":1}", so the page
                                    // function receives text, not code.
                                    mWebView.loadUrl(String.format("javascript:setUploadedFileInfo(%s)", JSONObject.quote(response)));
                                }
                                break;
                            case "INVALID_CHANNEL":
                                showFailDialog(Error.INQUIRY_INVALID_CHANNEL);
                                break;
                            case "INVALID_REQUEST":
                                showFailDialog(Error.INQUIRY_INVALID_REQUEST);
                                break;
                            case "INVALID_FILE_TYPE":
                                showInvalidExtensionDialog(imageFileUploadHelper.getExtensions());
                                break;
                            case "EXCEED_FILE_SIZE":
                                showSizeOverflowDialog(imageFileUploadHelper.getFileSize() / ONE_MEGABYTE);
                                break;
                            case "EXCEED_MAX_UPLOAD":
                                showFailDialog(Error.INQUIRY_EXCEED_MAX_UPLOAD);
                                break;
                            case "FILESERVER_ERROR":
                                showFailDialog(Error.INQUIRY_FILESERVER_ERROR);
                                break;
                            case "INVALID_TOKEN":
                                showFailDialog(Error.INQUIRY_INVALID_TOKEN);
                                break;
                            case "EXPIRED_TOKEN":
                                showFailDialog(Error.INQUIRY_EXPIRED_TOKEN);
                                break;
                            default:
                                showFailDialog();
                                break;
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "executeMultiPartRequest response JSONException : %s", e);
                        showFailDialog();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgress();
                    LogUtils.e(TAG, "Volley Error : " + error.toString());
                    showFailDialog();
                }
            };

            // A failure while building or sending the request shows the general failure dialog
            // instead of escaping.
            try {
                imageFileUploadHelper.sendImageFile(responseHandler);
            } catch (Exception e) {
                LogUtils.e(TAG, "executeMultiPartRequest request Exception : %s", e);
                showFailDialog();
            }
            mFinderUri = null;
        }
    }

    private void showCannotFindFileDialog() {
        final String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_inquiry_cannot_find_file");
        showAlertDialog(message);
    }

    private void showInvalidExtensionDialog(String extensions) {
        final String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_inquiry_invalid_file_type", extensions);
        showAlertDialog(message);
    }

    private void showSizeOverflowDialog(long size) {
        final String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_inquiry_exceed_file_size", size);
        showAlertDialog(message);
    }

    /**
     * Defaults to INQUIRY_UNKNOWN so every failure dialog shows some error code.
     */
    private void showFailDialog() {
        showFailDialog(Error.INQUIRY_UNKNOWN);
    }

    /**
     * The error's numeric code is formatted into the localized server-error message.
     */
    private void showFailDialog(Error errorCode) {
        final String message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_inquiry_server_error", errorCode.getErrorCode());
        showAlertDialog(message);
    }

    /**
     * Shows a one-button notice and also logs the message at error level.
     */
    private void showAlertDialog(String message) {
        LogUtils.e(TAG, "AlertDialog Message : %s", message);
        // Any exception while building or showing the dialog, for example when getActivity()
        // returns null after detach, is logged and no dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice"));
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_confirm"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();

        } catch (Exception e) {
            LogUtils.e(TAG, "AlertDialog Exception", e);
        }
    }

    private void loadUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(scheme)) {
            url = "http://" + url;
        }

        // mWebView는 onDestroy 이후 null이 될 수 있다.
        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : " + url);
            mWebView.loadUrl(url);
        }
    }

    /**
     * Gets an authentication token for the environment's PLAYNC app id and loads the login site's
     * /login/sso page with it and returnUrl, so the custom page opens already signed in. On a
     * request error the screen closes.
     */
    private void loadUrlWithSso(final String returnUrl) {
        showProgress();
        String DEFAULT_AUTHN_TOKEN_APP_ID = NcEnvironment.get().getPlayncAppId();
        AuthManager.get().authnToken(DEFAULT_AUTHN_TOKEN_APP_ID, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse response) {
                dismissProgress();
                finish();
            }

            @Override
            public void onResponse(HttpResponse response) {
                dismissProgress();

                // An absent token becomes an empty string via optString, and the SSO URL is still
                // built with it.
                String authnToken = response.getData().optString("authn_token");

                try {
                    String url = String.format("%s/login/sso?app_id=%s&authn_token=%s&return_url=%s", NcEnvironment.get().getLoginWebUrl(), NcPlatformSdk.getAppIdInternal(), URLEncoder.encode(authnToken, "UTF-8"), URLEncoder.encode(returnUrl, "UTF-8"));
                    loadUrl(url);
                } catch (UnsupportedEncodingException e) {
                    LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                }

            }
        }, mMetaData);
    }

    /**
     * Reads the arguments and starts the flow; with no arguments, or with the account-error action
     * or the unknown action code, it closes without loading a page.
     */
    private void initialize() {
        Bundle args = getArguments();
        if (args == null) {
            finish();
            return;
        }

        // Metadata from the arguments takes priority over the global MetaData.get().
        mMetaData = (MetaData) args.getSerializable(EXTRA_KEY_CUSTOM_METADATA);
        if (mMetaData == null) {
            mMetaData = MetaData.get();
        }

        mAction = args.getInt(EXTRA_ACTION);

        // Read under the key "action_code"; absent means -1.
        mActionCode = args.getInt("action_code", -1);

        // 계정 오류 또는 알 수 없는 액션 코드
        if (mAction == ACTION_ACCOUNT_ERROR || mActionCode == ACTION_CODE_UNKNOWN) {
            InternalCallbackHelper.get().executeCallback(CallbackId.WEB_LOGIN, false, Error.UNKNOWN.getErrorCode());
            dismissProgress();
            finish();
            return;
        }

        // EXTRA_PARAMS holds extra query parameters used only by the three UrlBuilder.build login
        // actions.
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) args.getSerializable(EXTRA_PARAMS);

        mAuthProvider = args.getString(EXTRA_KEY_AUTH_PROVIDER_CODE, null);

        // The WebView must be configured before any branch below calls loadUrl.
        setupWebView();

        // An unlisted action loads nothing and leaves the screen blank until it is closed.
        switch (mAction) {
            case ACTION_PLAYNC_LOGIN:
            case ACTION_FACEBOOK_LOGIN:
            case ACTION_GOOGLE_LOGIN:
                loadUrl(UrlBuilder.build(mAction, params, -1));
                break;

            case ACTION_TWITTER_LOGIN:
            case ACTION_APPLEID_LOGIN:
            case ACTION_LINE_LOGIN:
                // mAuthProvider becomes the first path segment of the third-party URL.
                loadUrl(UrlBuilder.buildThirdPartyAuthWebUrl(mAuthProvider));
                break;

            case ACTION_CUSTOM_URL:
            case ACTION_CODE_SIGN_UP: {

                // Custom and sign-up flows need EXTRA_KEY_CUSTOM_URL; null or empty closes the
                // screen.
                final String customUrl = args.getString(EXTRA_KEY_CUSTOM_URL);
                final boolean customAuthRequired = args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED);

                if (TextUtils.isEmpty(customUrl)) {
                    LogUtils.d(TAG, "The url cannot be null or empty.");
                    finish();
                    return;
                }

                // When auth is required the page is reached through the SSO hop in loadUrlWithSso
                // instead of loading directly.
                if (customAuthRequired) {
                    loadUrlWithSso(customUrl);
                } else {
                    loadUrl(customUrl);
                }
                break;
            }
            default:
                break;
        }
    }
}
