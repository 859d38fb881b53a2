/*
 * Static entry points for campaigns, built the same way for each call: a short overload passes a
 * null MetaData, and a full overload tags the MetaData with this class name, the method name and a
 * domain constant, validates the arguments, and then hands off to CampaignManager or
 * WebViewReceiverHandler. Calls that take a callback wrap it through ApiLogHelper before
 * validation, so Validate and the manager both receive the wrapped form. Calls without a callback
 * record the end of the API log themselves through ApiLogManager.end once their work is done.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

public class NcCampaign {
    private static final String TAG = NcCampaign.class.getSimpleName();

    /**
     * 지정한 placement에 대한 캠페인을 실행한다.
     * @param activity 캠페인을 처리할 Activity
     * @param placement 실행할 placement에 대한 key
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(Activity activity, String placement, NcCallback callback) {
        // Passing null makes the full overload build its MetaData from MetaData.get(null).
        showWebTypeCampaignOrGetNativeTypeCampaignData(activity, placement, callback, null);
    }

    /** @exclude */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(Activity activity, String placement, NcCallback callback, MetaData metaData) {
        // The method name string and domain constant recorded here label this call in the API log,
        // so they must match the public method they describe.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showWebTypeCampaignOrGetNativeTypeCampaignData",
                NcDomain.NcCampaign_ShowWebTypeCampaignOrGetNativeTypeCampaignData);
        // Wrapping comes before Validate is built, so a validation failure and the later manager
        // result both go through the same logging wrapper.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        // The placement uses NotEmptyValidator rather than the null check applied to the activity.
        validate.addValidator(new NotEmptyValidator("placement", placement));
        if (validate.isValid() == false)
            return;

        // The manager method is named showCampaigns; the longer public name is not carried past
        // this point.
        CampaignManager.get().showCampaigns(activity, placement, callback, metaData);
    }

    /**
     * 캠페인을 미리 가져온다.
     * @param placements 캠페인 다운로드 키
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void prefetchCampaigns(List<String> placements, NcCallback callback) {
        prefetchCampaigns(placements, callback, null);
    }

    /** @exclude */
    public static void prefetchCampaigns(List<String> placements, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "prefetchCampaigns",
                NcDomain.NcCampaign_PrefetchCampaigns);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No validator is added here, so placements are only logged, and a null or empty list
        // reaches CampaignManager unchecked.
        validate.setLog("placements=%s", placements);
        if (validate.isValid() == false)
            return;

        CampaignManager.get().prefetchCampaigns(placements, callback, metaData);
    }

    /**
     * 캠페인 WebView 이벤트 리스너를 등록한다.
     * @param onWebViewEventListener 이벤트 리스너
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener onWebViewEventListener) {
        setOnWebViewEventListener(onWebViewEventListener, null);
    }

    /** @exclude */
    public static void setOnWebViewEventListener(OnWebViewEventListener onWebViewEventListener, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener",
                NcDomain.NcCampaign_SetOnWebViewEventListener);

        // There is no callback to wrap, so Validate is built from the MetaData alone.
        Validate validate = new Validate(metaData);
        validate.addValidator(new NotNullValidator("onWebViewEventListener", onWebViewEventListener));
        if (validate.isValid() == false)
            return;

        WebViewReceiverHandler.setCampaignWebViewEventListener(onWebViewEventListener);
        // Without a wrapped callback to finish the log, the end of the call is recorded here after
        // the listener is stored.
        ApiLogManager.get().end(metaData);
    }

    /**
     * 현재 보여지고 있는 Campaign 을 닫는다.
     */
    public static void closeCampaign() {
        closeCampaign(null);
    }

    /** @exclude */
    public static void closeCampaign(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "closeCampaign",
                NcDomain.NcCampaign_CloseCampaign);
        // closeCampaign has no caller callback, so null is wrapped to give Validate the same
        // callback form used by the asynchronous calls.
        NcCallback callback = ApiLogHelper.wrap(null, metaData);

        Validate validate = new Validate(callback, metaData);
        if (validate.isValid() == false)
            return;

        CampaignManager.get().closeCampaign();
        ApiLogManager.get().end(metaData);
    }


    /**
     * 캠페인 데이터를 전달받는 콜백.
     */
    public interface NcCampaignCallback {

        /**
         * @param campaignJsonString 캠페인 JSON Data
         */
        void onComplete(NcJSONObject campaignJsonString);

        /**
         * 네이티브 View 캠페인을 처리하는 콜백입니다.
         *
         * @param campaignJsonString 캠페인 JSON Data
         */
        void showNativeCampaign(NcJSONObject campaignJsonString);
    }

}
