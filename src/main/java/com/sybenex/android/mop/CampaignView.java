/*
 * Builds and runs one campaign popup. setCampaign inflates a layout chosen by the campaign's
 * template, adds a title bar and a configured WebView, then reads the alpha and pads the root view
 * using screen metrics. Callers then set a listener, take getRootView, call showView to start
 * timing and reveal the view, and call loadUrl to load the page. Page links with the ncmop scheme
 * are caught to log clicks, open a web or market target, pass data on, and close the popup.
 * Closing logs the display duration, releases the WebView and notifies the listener.
 */
package com.sybenex.android.mop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CampaignView {
    private static final String TAG = CampaignView.class.getSimpleName();

    /**
     * Compared case-insensitively in shouldOverrideUrlLoading; URLs with this scheme are handled
     * here and never loaded by the WebView.
     */
    private static final String SCHEME_NC_MOP = "ncmop";

    /**
     * Values of the action_code query parameter: "1" loads return_url in this WebView, "2" opens
     * it through an ACTION_VIEW intent.
     */
    private static final String ACTION_WEB = "1";
    private static final String ACTION_MARKET = "2";

    /**
     * Values of the campaign "contentMode" field that choose how setCampaignSize pads the root
     * view; any other value leaves the layout's padding unchanged.
     */
    private static final int PADDING_MODE = 1;
    private static final int ASPECT_TO_FIT_MODE = 2;

    /**
     * State codes passed to onWebViewClientPageEvent, sent only while mDisplayProgress is true.
     */
    public static final int PAGE_STARTED = 0;
    public static final int PAGE_FINISHED = 1;

    private Context mContext;
    private JSONObject mCampaign;
    private View mRootView;
    private LinearLayout mNDateLinearLayout;
    private WebView mWebView;
    private String mUrl;
    /**
     * Set by showView; sendCampaignViewLog subtracts it from the current time to get the display
     * duration.
     */
    private long mDisplayStartTime;

    // Campaign 투명도 값 (0 ~ 100). Default 100
    private int mAlpha;

    private OnEventListener mOnEventListener;
    /**
     * Set by loadUrl; page start and finish events reach the listener only when it is true.
     */
    private boolean mDisplayProgress;
    /**
     * Set only by a click on the n-date layout, and read in sendCampaignViewLog before the
     * exception data is stored.
     */
    private boolean mNDateIsChecked = false;

    CampaignView(Context context) {
        mContext = context;
    }

    /**
     * Any rate outside 0 to 100 falls back to 50, which centres the panel: 120 gives 50, while 0
     * and 100 are kept.
     */
    private int getMarginRateValue(int rateValue) {
        if (rateValue < 0 || rateValue > 100) {
            return 50;
        } else {
            return rateValue;
        }
    }

    /**
     * @param topPaddingValue  top padding 값.
     * @param bottomPaddingValue  bottom padding 값.
     * @return topPadding, bottomPadding 값.
     */
    private int[] getPaddingValue(int topPaddingValue, int bottomPaddingValue) {
        // Both values are dropped together if either is negative or they sum to 100 or more: 20
        // and 30 give {20, 30}, but 30 and 70 give {0, 0}, so padding never takes the whole
        // screen.
        int[] paddingValue = new int[] {0, 0};

        if (topPaddingValue < 0 || bottomPaddingValue < 0 || (100 - topPaddingValue - bottomPaddingValue) <= 0) {
            return paddingValue;
        }

        paddingValue[0] = topPaddingValue;
        paddingValue[1] = bottomPaddingValue;
        return paddingValue;
    }

    /**
     * @param scaling  scale 값.
     * @return scale 값. (ex: 100%일 경우 1 리턴)
     */
    private double getScaleValue(int scaling) {
        // 0 or 150 become 100, giving 1.0; 50 gives 0.5, which halves the panel size in
        // setCampaignSize.
        if (scaling < 1 || scaling > 100) {
            scaling = 100;
        }
        return (double)scaling / 100.0;
    }

    /**
     * Shared by every close path: it may store exception data, sends the view log with the elapsed
     * time, then stops and releases the WebView.
     */
    private void sendCampaignViewLog() {
        LogUtils.d(TAG, "Campaign cancel");
        if (mCampaign != null) {
            try {
                int template = mCampaign.optInt("template");
                NcJSONObject values =
                        NcJSONObject.toNcJsonObject(mCampaign.optJSONObject("values"));
                // The n-date bar is built for any template other than 20 and 21, but its choice is
                // stored only for templates 10 and 11, keyed by the campaign id with the values'
                // uDate and the current time.
                if (template == 10
                        || template == 11) {
                    if (mNDateLinearLayout != null && mNDateIsChecked) {
                        NcPreference.putExceptCampaignData(
                                mCampaign.optString("id"),
                                values.optInt("uDate"),
                                System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }

            long displayDuration = System.currentTimeMillis() - mDisplayStartTime;
            LogUtils.d(TAG, "cancel displayedDuration : %s", displayDuration);
            MapManager.get().sendCampaignViewLog(
                    mCampaign.optString("id"),
                    displayDuration,
                    null,
                    MetaData.get());
        }

        // Nulling the WebView makes the later loadUrl and return_url loads skip through their null
        // checks.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();
            mWebView = null;
        }
    }

    private void setCampaignAlpha() {
        // An alpha of 0 or below becomes 100; showView applies it as a fraction, so 40 gives 0.4.
        mAlpha = mCampaign.optInt("alpha", 100);
        mAlpha = mAlpha > 0 ? mAlpha : 100;
        LogUtils.d(TAG, "campaign alpha : %s", mAlpha);

        // The view stays fully transparent until showView applies mAlpha.
        mRootView.setAlpha(0.0f);
    }

    private void setCampaignSize() {
        // The mode value selects percentage padding or aspect fitting; the root view's padding is
        // the only thing changed.
        int mode = mCampaign.optInt("contentMode");

        if (mode == PADDING_MODE) {
            JSONObject padding = mCampaign.optJSONObject("padding");
            int paddingTop = 0;
            int paddingBottom = 0;
            int paddingLeft = 0;
            int paddingRight = 0;

            if (padding != null) {
                int[] paddingResult;

                // Vertical and horizontal pairs are checked on their own, so a bad top and bottom
                // pair zeroes only the vertical padding.
                paddingResult = getPaddingValue(
                        padding.optInt("top"),
                        padding.optInt("bottom"));
                paddingTop = paddingResult[0];
                paddingBottom = paddingResult[1];

                paddingResult = getPaddingValue(
                        padding.optInt("left"),
                        padding.optInt("right"));
                paddingLeft = paddingResult[0];
                paddingRight = paddingResult[1];
            }

            // If every side is zero, the inflated layout keeps its own padding.
            if (paddingTop > 0 || paddingBottom > 0 || paddingLeft > 0 || paddingRight > 0) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                LogUtils.d(TAG, "setCampaignSize width=%d, height=%d, densityDpi=%d",
                        metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);

                // Percentages of the screen: top 10 on a 1920-pixel-high screen gives 192 pixels.
                // minPadding and maxPadding are the top and bottom values.
                int minPadding = (paddingTop * metrics.heightPixels) / 100;
                int maxPadding = (paddingBottom * metrics.heightPixels) / 100;
                int leftPadding = (paddingLeft * metrics.widthPixels) / 100;
                int rightPadding = (paddingRight * metrics.widthPixels) / 100;

                LogUtils.d(TAG, "setCampaignSize top=%d, bottom=%d, left=%d, right=%d ",
                        minPadding, maxPadding, leftPadding, rightPadding);
                mRootView.setPadding(leftPadding, minPadding, rightPadding, maxPadding);
            }
        } else if (mode == ASPECT_TO_FIT_MODE) {
            JSONObject aspectToFit = mCampaign.optJSONObject("aspectToFit");
            double backPanelWidth = 0;
            double backPanelHeight = 0;
            double scaling = 1;
            double topMarginRate = 50;
            double leftMarginRate = 50;

            // Width and height are compared against the screen size divided by density, so they
            // are treated as dp.
            if (aspectToFit != null) {
                backPanelWidth = aspectToFit.optInt("width");
                backPanelHeight = aspectToFit.optInt("height");

                if (aspectToFit.has("scale")) {
                    scaling = getScaleValue(aspectToFit.optInt("scale"));
                }

                if (aspectToFit.has("topMarginRate")) {
                    topMarginRate =
                            getMarginRateValue(aspectToFit.optInt("topMarginRate"));
                }

                if (aspectToFit.has("leftMarginRate")) {
                    leftMarginRate =
                            getMarginRateValue(aspectToFit.optInt("leftMarginRate"));
                }
            }

            // Without a positive width or height, no padding is applied.
            if (backPanelHeight > 0 || backPanelWidth > 0) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                LogUtils.d(TAG, "setCampaignSize width=%d, height=%d, densityDpi=%d",
                        metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);

                double deviceWidthPixels = (double)metrics.widthPixels;
                double deviceHeightPixels = (double)metrics.heightPixels;
                double deviceDensityDpi = (double)metrics.density;

                double deviceRatioWidth = 1.0;
                double deviceRatioHeight = 1.0;

                // If the panel is larger than the screen in dp, the ratio shrinks it. Example:
                // 1080 px at density 3 is 360 dp, and a panel width of 480 gives 480*3/1080 =
                // 1.333.
                if (backPanelWidth > (deviceWidthPixels / deviceDensityDpi)) {
                    deviceRatioWidth = backPanelWidth * deviceDensityDpi  / deviceWidthPixels;
                }

                if (backPanelHeight > (deviceHeightPixels / deviceDensityDpi)) {
                    deviceRatioHeight = backPanelHeight * deviceDensityDpi / deviceHeightPixels;
                }

                double deviceRatio;
                // The larger ratio is used so both dimensions fit on the screen.
                deviceRatio = (deviceRatioWidth >= deviceRatioHeight) ? deviceRatioWidth : deviceRatioHeight;

                // Fraction of each screen side left empty. Continuing the example with a 1920 px
                // height (640 dp) and a panel height of 640: height gives 1 - 640/1.333/640 =
                // 0.25, and width gives 1 - 480/1.333/360 = 0.
                double imageHeightInDeviceRatio =
                        1.0 - backPanelHeight / deviceRatio * scaling / (deviceHeightPixels / deviceDensityDpi);
                double imageWidthInDeviceRatio =
                        1.0 - backPanelWidth / deviceRatio * scaling / (deviceWidthPixels / deviceDensityDpi);

                // 1 - (1 - r/100) reduces to r/100. A top rate of 50 splits the free 0.25 into
                // 0.125 top and 0.125 bottom, which is 240 pixels each on 1920.
                double topPadding = (imageHeightInDeviceRatio * (1 - (1 - (topMarginRate / 100))));
                double leftPadding = (imageWidthInDeviceRatio * (1 - (1 - (leftMarginRate / 100))));
                double bottomPadding = (imageHeightInDeviceRatio * (1 - (topMarginRate / 100)));
                double rightPadding = (imageWidthInDeviceRatio * (1 - (leftMarginRate / 100)));

                int topPaddingInPixel =
                        (int)(deviceHeightPixels * topPadding);
                int leftPaddingInPixel =
                        (int)(deviceWidthPixels * leftPadding);
                int bottomPaddingInPixel =
                        (int)(deviceHeightPixels * bottomPadding);
                int rightPaddingInPixel =
                        (int)(deviceWidthPixels * rightPadding);

                mRootView.setPadding(leftPaddingInPixel, topPaddingInPixel, rightPaddingInPixel, bottomPaddingInPixel);
            }
        }
    }

    /**
     * Campaign Alpha, UI에 대한 초기화.
     */
    private void setCampaignUi() throws JSONException {
        RelativeLayout titleBar;

        // Reset here because setCampaignAlpha reads the campaign value right after.
        mAlpha = 100;

        int template = mCampaign.optInt("template");
        // Templates 11 and 21 inflate the "up_bar" layout; all others use "down_bar".
        if (template == 11
                || template == 21) {
            mRootView = LayoutInflater.from(NcPlatformSdk.getApplicationContext())
                .inflate(
                    ResourceUtils.getLayoutResId(
                        NcPlatformSdk.getApplicationContext(), "ncmop_campaign_webview_dialog_up_bar"),
                    null);
        } else {
            mRootView = LayoutInflater.from(NcPlatformSdk.getApplicationContext())
                .inflate(
                    ResourceUtils.getLayoutResId(
                        NcPlatformSdk.getApplicationContext(), "ncmop_campaign_webview_dialog_down_bar"),
                    null);
        }

        NcJSONObject values =
                NcJSONObject.toNcJsonObject(mCampaign.optJSONObject("values"));

        String title;
        // Templates 20 and 21 get a plain title bar titled from bTitle. Others get the n-date bar
        // titled from uTitle, whose layout click sets mNDateIsChecked before closing.
        if (template != 20
                && template != 21) {
            titleBar = (RelativeLayout)LayoutInflater.from(NcPlatformSdk.getApplicationContext())
                    .inflate(
                            ResourceUtils.getLayoutResId(
                                    NcPlatformSdk.getApplicationContext(), "ncmop_campaign_n_date_bar"),
                            null);
            title = values.optString("uTitle");
            mNDateLinearLayout = (LinearLayout)titleBar.findViewById(
                    ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_campaign_layout_n_date"));
            mNDateLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNDateIsChecked = true;
                    cancelWithLog();
                }
            });
        } else {
            titleBar = (RelativeLayout)LayoutInflater.from(NcPlatformSdk.getApplicationContext())
                    .inflate(
                            ResourceUtils.getLayoutResId(
                                    NcPlatformSdk.getApplicationContext(), "ncmop_campaign_title_bar"),
                            null);
            title = values.optString("bTitle");
        }

        // The close button closes without setting mNDateIsChecked, so no exception data is stored.
        titleBar.findViewById(
            ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_campaign_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelWithLog();
                    }
                });

                ((TextView)titleBar.findViewById(
                        ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_campaign_title"))).setText(title);
                ((LinearLayout)mRootView.findViewById(
                        ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_campaign_bar_container"))).addView(titleBar);

        // Cache and history are cleared and password and form saving are turned off. JavaScript
        // and DOM storage are enabled for the campaign page.
        mWebView =
        (WebView)mRootView.findViewById(
                ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_campaign_webview"));
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setDomStorageEnabled(true);

        // Only stored here; nothing loads until loadUrl is called.
        mUrl = values.optString("url");
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mDisplayProgress && null != mOnEventListener) {
                mOnEventListener.onWebViewClientPageEvent(PAGE_FINISHED);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mDisplayProgress && null != mOnEventListener) {
                mOnEventListener.onWebViewClientPageEvent(PAGE_STARTED);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True stops the WebView from loading the URL; only non-ncmop URLs go to the default
            // handling.
            boolean result = true;

            LogUtils.d(TAG, "shouldOverrideUrlLoading : %s", url);

            Uri uri = Uri.parse(url);

            if (SCHEME_NC_MOP.equalsIgnoreCase(uri.getScheme())) {
                String host = uri.getHost();

                String campaignCloseAll = uri.getQueryParameter("campaign_close_all");
                String webViewClose = uri.getQueryParameter("wv_close");

                // A campaign_action logs a click, then runs the web or market action. The close
                // flags are handled after that, so a close can follow a redirect.
                if ("campaign_action".equals(host)) {
                    NcLogger.sendCampaignClickLog(mCampaign.optString("id"));
                    String actionCode = uri.getQueryParameter("action_code");
                    String returnUrl = uri.getQueryParameter("return_url");

                    if (TextUtils.equals(actionCode, ACTION_WEB) && !TextUtils.isEmpty(returnUrl)) {
                        if (mWebView != null) {
                            LogUtils.d(TAG, "WEB LoadUrl : %s", returnUrl);
                            mWebView.loadUrl(returnUrl);
                        }
                    } else if (TextUtils.equals(actionCode, ACTION_MARKET) && !TextUtils.isEmpty(returnUrl)) {
                        redirectMarket(returnUrl);
                    }

                    processClose(campaignCloseAll, webViewClose);
                } else {
                    // Other ncmop hosts are passed to WebViewReceiverHandler with code 1, and only
                    // custom_value also honours the close flags.
                    WebViewReceiverHandler.onReceive(1, uri);

                    if ("custom_value".equals(host)) {
                        processClose(campaignCloseAll, webViewClose);
                    }
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity; a missing
     * handler is logged instead of thrown.
     */
    private void redirectMarket(String market) {
        LogUtils.d(TAG, "Market URI : %s", market.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(market));
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * campaign_close_all "yes" wins over wv_close. It logs and calls onAllDismiss instead of
     * onClose. Without a listener, neither flag does anything.
     */
    private void processClose(String campaignCloseAll, String webViewClose) {
        if (null != mOnEventListener) {
            if ("yes".equalsIgnoreCase(campaignCloseAll)) {
                sendCampaignViewLog();
                mOnEventListener.onAllDismiss();
            } else if ("yes".equalsIgnoreCase(webViewClose)) {
                cancelWithLog();
            }
        }
    }

    View getRootView() {
        return mRootView;
    }

    /**
     * Needs setOnEventListener first, since onClose is called on the listener without a null
     * check.
     */
    void cancelWithLog() {
        sendCampaignViewLog();
        mOnEventListener.onClose();
    }

    /**
     * The flag is stored even when the WebView is already released and nothing loads.
     */
    void loadUrl(boolean displayProgress) {
        mDisplayProgress = displayProgress;
        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : %s", mUrl);
            mWebView.loadUrl(mUrl);
        }
    }

    void setCampaign(JSONObject campaign) throws JSONException {
        mCampaign = campaign;
        // setCampaignUi must run first, because the alpha and size steps use mRootView.
        setCampaignUi();
        setCampaignAlpha();
        setCampaignSize();
    }

    void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Needs setCampaign first; this starts the duration timer that sendCampaignViewLog reads.
     */
    void showView() {
        mDisplayStartTime = System.currentTimeMillis();
        mRootView.setAlpha((float) (mAlpha) / 100.0f);
    }

    /**
     * onClose follows a single-campaign close, onAllDismiss follows campaign_close_all, and page
     * events carry PAGE_STARTED or PAGE_FINISHED.
     */
    interface OnEventListener {
        void onClose();
        void onAllDismiss();
        void onWebViewClientPageEvent(int state);
    }
}
