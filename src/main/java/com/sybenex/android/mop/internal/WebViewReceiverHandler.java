package com.sybenex.android.mop.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * 웹뷰에서 호출되는 Receiver 를 처리한다.
 */

public class WebViewReceiverHandler {

    private static final String TAG = WebViewReceiverHandler.class.getSimpleName();

    private static OnWebViewEventListener mWebViewEventListener;
    private static OnWebViewEventListener mCampaignWebViewEventListener;

    /**
     * 웹뷰에서 발생한 이벤트를 내부 리스너에서 핸들링한다.
     *
     * @param viewType 뷰 타입 (0: 웹뷰, 1: 캠페인 웹뷰)
     * @param uri      웹뷰에서 발생한 이벤트 Uri
     */
    public static void onReceive(int viewType, Uri uri) {
        // Only view types 0 and 1 dispatch to a listener. Any other value still reaches the API
        // log below, but no listener is called.
        if (viewType == 0) {
            sendEvent(mWebViewEventListener, uri);
        } else if (viewType == 1) {
            sendEvent(mCampaignWebViewEventListener, uri);
        }

        // The log runs after dispatch, so the listener has already run when the event is recorded.
        // A null uri is logged as the text "null".
        MetaData metaData = MetaData.get().setApiInfo(TAG, "onReceive");
        if (ApiLogManager.get().isActive(metaData)) {
            ApiLogManager.get().event(metaData,
                    new String[]{"viewType", "uri"}, viewType, uri == null ? "null" : uri.toString());
        }
    }

    /**
     * 웹뷰 리스너 설정.
     *
     * @param listener 웹뷰 리스너
     */
    public static void setWebViewEventListener(OnWebViewEventListener listener) {
        // Listeners are static, so there is one per view type for the whole process. A new call
        // replaces the previous listener, and null stops delivery.
        mWebViewEventListener = listener;
    }

    /**
     * 캠페인 웹뷰 리스너 설정.
     *
     * @param listener 웹뷰 리스너
     */
    public static void setCampaignWebViewEventListener(OnWebViewEventListener listener) {
        mCampaignWebViewEventListener = listener;
    }

    // Private methods ------------------------------------------------------------------------------------------------

    /**
     * 웹뷰 이벤트를 호출한다.
     *
     * @param listener 웹뷰 이벤트 리스너
     * @param uri      웹뷰에서 발생한 이벤트
     */
    private static void sendEvent(OnWebViewEventListener listener, Uri uri) {
        // Each flag is true when that listener is not set.
        LogUtils.d(TAG, "web : %s, campaign : %s", mWebViewEventListener == null, mCampaignWebViewEventListener == null);

        if (listener == null) {
            return;
        }
        // The uri host is the action name. Only "custom_value" is handled; any other host is just
        // logged as a warning.
        String action = uri == null ? null : uri.getHost();
        switch (action == null ? "" : action) {
            case "custom_value":
                String value = uri.getQueryParameter("values");
                // A missing, empty or whitespace-only "values" parameter reaches the listener as
                // null. Any other value is passed untrimmed, so " a " stays " a ".
                String valueResult = value == null || TextUtils.isEmpty(value.trim()) ? null : value;
                listener.onCustomValueEvent(valueResult);
                break;
            default:
                LogUtils.w(TAG, "no register action name.");
                break;
        }
    }
}
