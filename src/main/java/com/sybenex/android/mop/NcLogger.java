package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * Static entry points for the log API. Every full overload follows the same order: tag metaData
 * with API info, wrap the callback where there is one, validate, and delegate to MapManager only
 * if validation passes. The shorter overloads only fill the missing arguments with null, or with a
 * count of 1 for the deprecated purchase forms.
 */
public class NcLogger {
    /**
     * getSimpleName yields "NcLogger", the class label passed to every setApiInfo call. Renaming
     * the class changes the logged label.
     */
    private static final String TAG = NcLogger.class.getSimpleName();

    /**
     * All members are static. The private constructor keeps the class from being instantiated.
     */
    private NcLogger() {
    }

    /**
     * AB 테스팅 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param eventName AB 테스팅 적용할 이벤트 명
     * @param value1    AB 테스팅 적용할 값1
     * @param value2    AB 테스팅 적용할 값2
     */
    public static void sendAbLog(String eventName, Double value1, Double value2) {
        // The cast is needed because two four-argument overloads end in MetaData and NcCallback. A
        // bare null would be ambiguous between them and would not compile.
        sendAbLog(eventName, value1, value2, (MetaData)null);
    }

    /**
     * AB 테스팅 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param eventName AB 테스팅 적용할 이벤트 명
     * @param value1    AB 테스팅 적용할 값1
     * @param value2    AB 테스팅 적용할 값2
     */
    public static void sendAbLog(String eventName, Double value1, Double value2, MetaData metaData) {
        // The null fills the callback. Only one five-argument overload exists, so no cast is
        // needed here.
        sendAbLog(eventName, value1, value2, null, metaData);
    }

    /**
     * AB 테스팅 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param eventName AB 테스팅 적용할 이벤트 명
     * @param value1    AB 테스팅 적용할 값1
     * @param value2    AB 테스팅 적용할 값2
     */
    public static void sendAbLog(String eventName, Double value1, Double value2, NcCallback callback) {
        sendAbLog(eventName, value1, value2, callback, (MetaData)null);
    }

    /**
     * AB 테스팅 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param eventName AB 테스팅 적용할 이벤트 명
     * @param value1    AB 테스팅 적용할 값1
     * @param value2    AB 테스팅 적용할 값2
     */
    public static void sendAbLog(String eventName, Double value1, Double value2, NcCallback callback, MetaData metaData){
        // The parameter is reassigned to the instance returned by MetaData.get, tagged with the
        // class label, the method name and the domain constant. The wrap and the Validate below
        // must receive this tagged instance, so this line has to stay first. When copying this
        // block, both the method name string and the NcDomain constant must be changed together.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendAbLog", NcDomain.NcLogger_SendAbLog);
        // The wrapped callback replaces the caller's one. Validate and MapManager therefore both
        // work with the wrapper tied to this metaData, even when the caller passed null.
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        // No validator is added for the event name or the two values, so they are not checked in
        // this method.
        validate.setLog("name=%s, value1=%s, value2=%s", eventName, value1, value2 );

        // When validation fails, MapManager is not called and nothing is sent from this method.
        if(validate.isValid()){
            MapManager.get().sendAbLog(eventName, value1, value2, callback, metaData);
        }
    }

    /**
     * CampaignClick 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param campaignId 캠페인 유입경로
     */
    public static void sendCampaignClickLog(String campaignId) {
        sendCampaignClickLog(campaignId, (MetaData)null);
    }

    /**
     * CampaignClick 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param campaignId 캠페인 유입경로
     */
    public static void sendCampaignClickLog(String campaignId, MetaData metaData) {
        sendCampaignClickLog(campaignId, null, metaData);
    }

    /**
     * CampaignClick 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param campaignId 캠페인 유입경로
     */
    public static void sendCampaignClickLog(String campaignId, NcCallback callback) {
        sendCampaignClickLog(campaignId, callback, (MetaData)null);
    }

    /**
     * CampaignClick 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param campaignId 캠페인 유입경로
     */
    public static void sendCampaignClickLog(String campaignId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignClickLog", NcDomain.NcLogger_SendCampaignClickLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        validate.setLog("campaignId=%s", campaignId );

        if(validate.isValid()){
            MapManager.get().sendCampaignClickLog(campaignId, callback, metaData);
        }
    }


    /**
     * CampaignView 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param campaignId 캠페인 유입경로
     * @param duration   캠페인 유지시간
     */
    public static void sendCampaignViewLog(String campaignId, long duration) {
        sendCampaignViewLog(campaignId, duration, (MetaData)null);
    }

    /**
     * CampaignView 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param campaignId 캠페인 유입경로
     * @param duration   캠페인 유지시간
     */
    public static void sendCampaignViewLog(String campaignId, long duration, MetaData metaData) {
        sendCampaignViewLog(campaignId, duration, null, metaData);
    }

    /**
     * CampaignView 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param campaignId 캠페인 유입경로
     * @param duration   캠페인 유지시간
     */
    public static void sendCampaignViewLog(String campaignId, long duration, NcCallback callback) {
        sendCampaignViewLog(campaignId, duration, callback, (MetaData)null);
    }

    /**
     * CampaignView 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param campaignId 캠페인 유입경로
     * @param duration   캠페인 유지시간
     */
    public static void sendCampaignViewLog(String campaignId, long duration, NcCallback callback, MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCampaignViewLog", NcDomain.NcLogger_SendCampaignViewLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        // The %d placeholder matches the long duration. Changing the type of duration means
        // changing the placeholder as well.
        validate.setLog("campaignId=%s, duration=%d", campaignId, duration);

        if(validate.isValid()){
            MapManager.get().sendCampaignViewLog(campaignId, duration, callback, metaData);
        }
    }

    @Deprecated
    public static void sendCustomLog(String customName, String customValue, MetaData metaData) {
        // Omitted parameters and user data are passed as null.
        sendCustomLog(customName, customValue, null, null, null, null, null, metaData);
    }

    @Deprecated
    public static void sendCustomLog(String customName, String customValue, String customParam1, String customParam2, MetaData metaData) {
        sendCustomLog(customName, customValue, customParam1, customParam2, null, null, null, metaData);
    }

    @Deprecated
    public static void sendCustomLog(String customName, String customValue, String customParam1, String customParam2, Map<String, Long> customMeasures, MetaData metaData) {
        sendCustomLog(customName, customValue, customParam1, customParam2, customMeasures, null, null, metaData);
    }


    @Deprecated
    public static void sendCustomLog(String customName, String customValue, String customParam1, String customParam2, Map<String, Long> customMeasures, Map<String, String> mopUserData1, Map<String, Long> mopUserData2, MetaData metaData) {
        // Every deprecated custom log overload ends here and always sends with forcePush set to
        // true.
        sendCustomLog(customName, customValue, customParam1, customParam2, customMeasures, mopUserData1, mopUserData2, true, metaData);
    }

    /**
     * Custom 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param customName      커스텀로그 카테고리
     * @param customValue     커스텀로그 액션
     * @param customParam1    커스텀로그 파라미터1
     * @param customParam2    커스텀로그 파라미터2
     * @param customMeasures  커스텀로그 파라미터3
     * @param mopUserData1    사용자 관련 파라미터 추가
     * @param mopUserData2    사용자 관련 파라미터 추가
     * @param forcePush       로그전송 강제 여부
     */
    public static void sendCustomLog(String customName, String customValue, String customParam1, String customParam2, Map<String, Long> customMeasures, Map<String, String> mopUserData1, Map<String, Long> mopUserData2, boolean forcePush) {
        // The cast picks the MetaData overload over the one ending in NcCallback; both have nine
        // parameters.
        sendCustomLog(customName, customValue, customParam1, customParam2, customMeasures, mopUserData1, mopUserData2, forcePush, (MetaData)null);
    }

    /**
     * Custom 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param name        커스텀로그 카테고리
     * @param value       커스텀로그 액션
     * @param param1      커스텀로그 파라미터1
     * @param param2      커스텀로그 파라미터2
     * @param measures    커스텀로그 파라미터3
     * @param userData1    사용자 관련 파라미터 추가
     * @param userData2    사용자 관련 파라미터 추가
     * @param forcePush   로그전송 강제 여부
     */
    public static void sendCustomLog(String name
            , String value
            , String param1
            , String param2
            , Map<String, Long> measures
            , Map<String, String> userData1
            , Map<String, Long> userData2
            , boolean forcePush
            , MetaData metaData
    ) {
        sendCustomLog(name, value, param1, param2, measures, userData1, userData2, forcePush, null, metaData);
    }

    /**
     * Custom 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param customName      커스텀로그 카테고리
     * @param customValue     커스텀로그 액션
     * @param customParam1    커스텀로그 파라미터1
     * @param customParam2    커스텀로그 파라미터2
     * @param customMeasures  커스텀로그 파라미터3
     * @param mopUserData1    사용자관련 파라미터 추가
     * @param mopUserData2    사용자관련 파라미터 추가
     * @param forcePush       로그전송 강제 여부
     */
    public static void sendCustomLog(String customName, String customValue, String customParam1, String customParam2, Map<String, Long> customMeasures, Map<String, String> mopUserData1, Map<String, Long> mopUserData2, boolean forcePush, NcCallback callback) {
        sendCustomLog(customName, customValue, customParam1, customParam2, customMeasures, mopUserData1, mopUserData2, forcePush, callback, (MetaData)null);
    }

    /**
     * Custom 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param name      커스텀로그 카테고리
     * @param value     커스텀로그 액션
     * @param param1    커스텀로그 파라미터1
     * @param param2    커스텀로그 파라미터2
     * @param measures  커스텀로그 파라미터3
     * @param userData1    사용자 관련 파라미터 추가
     * @param userData2    사용자 관련 파라미터 추가
     * @param forcePush       로그전송 강제 여부
     */
    public static void sendCustomLog(String name
            , String value
            , String param1
            , String param2
            , Map<String, Long> measures
            , Map<String, String> userData1
            , Map<String, Long> userData2
            , boolean forcePush
            , NcCallback callback
            , MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendCustomLog", NcDomain.NcLogger_SendCustomLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        // The log labels differ from the parameter names. The value is logged as category,
        // measures as values and forcePush as forceSend, so searches of the log text must use
        // those labels.
        validate.setLog("name=%s, category=%s, param1=%s, param2=%s, values=%s, userData1=%s, userData2=%s, forceSend=%s",
                name, value, param1, param2, measures, userData1, userData2, forcePush);

        if(validate.isValid()){
            MapManager.get().sendCustomLog(name, value, param1, param2, measures, userData1, userData2, forcePush, callback, metaData);
        }
    }

    /**
     * End Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     */
    @Deprecated
    public static void sendEndLog() {
        // The deprecated no-argument form sends with no user data, no callback and no metaData.
        sendEndLog(null, null, null, null);
    }

    @Deprecated
    public static void sendEndLog(MetaData metaData) {
        sendEndLog(null, null, null, metaData);
    }

    /**
     * End Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendEndLog(userData1, userData2, (MetaData)null);
    }


    /**
     * End Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, MetaData metaData) {
        sendEndLog(userData1, userData2, null, metaData);
    }


    /**
     * End Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback) {
        sendEndLog(userData1, userData2, callback, (MetaData)null);
    }


    /**
     * End Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendEndLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendEndLog", NcDomain.NcLogger_SendEndLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        validate.setLog("userData1=%s, userData2=%s", userData1, userData2);

        if(validate.isValid()){
            MapManager.get().sendEndLog(userData1, userData2, callback, metaData);
        }
    }


    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     */
    @Deprecated
    public static void sendInstallLog() {
        // The cast separates the two three-argument overloads ending in MetaData and NcCallback.
        sendInstallLog(null, null, (MetaData)null);
    }


    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     */
    @Deprecated
    public static void sendInstallLog(MetaData metaData) {
        sendInstallLog(null, null, metaData);
    }
    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendInstallLog(userData1, userData2, (MetaData)null);
    }

    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, MetaData metaData) {
        sendInstallLog(userData1, userData2, null, metaData);
    }


    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback) {
        sendInstallLog(userData1, userData2, callback, (MetaData)null);
    }

    /**
     * Install Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendInstallLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendInstallLog", NcDomain.NcLogger_SendInstallLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        validate.setLog("userData1=%s, userData2=%s", userData1, userData2);

        if(validate.isValid()){
            MapManager.get().sendInstallLog(userData1, userData2, callback, metaData);
        }
    }

    /**
     * Latency 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     */
    public static void sendLatencyLog() {
        sendLatencyLog((MetaData)null);
    }

    /**
     * Latency 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     */
    public static void sendLatencyLog(MetaData metaData) {
        sendLatencyLog(null, metaData);
    }
    /**
     * Latency 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     */
    public static void sendLatencyLog(NcCallback callback) {
        sendLatencyLog(callback, (MetaData)null);
    }

    /**
     * Latency 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     */
    public static void sendLatencyLog(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendLatencyLog", NcDomain.NcLogger_SendLatencyLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        // The latency log takes no arguments, so nothing is logged and no validator is added.
        Validate validate = new Validate(callback, metaData);

        if(validate.isValid()){
            MapManager.get().sendLatencyLog(callback, metaData);
        }
    }



    /**
     * Purchase 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param goodsName    구매상품 명
     * @param goodsId      구매상품 ID
     * @param goodsPrice   구매상품 가격
     * @param goodsCnt     구매 갯수
     * @param campaignId   캠페인 유입 경로 CampaignId
     * @param userData1    사용자친화적 값 파라미터1
     * @param userData2    사용자친화적 값 파라미터2
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, int goodsCnt, String campaignId, Map<String, String> userData1, Map<String, Long> userData2) {
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, goodsCnt, campaignId, userData1, userData2, (MetaData)null);
    }

    /**
     * Purchase 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param goodsName    구매상품 명
     * @param goodsId      구매상품 ID
     * @param goodsPrice   구매상품 가격
     * @param goodsCnt     구매 갯수
     * @param campaignId   캠페인 유입 경로 CampaignId
     * @param userData1    사용자친화적 값 파라미터1
     * @param userData2    사용자친화적 값 파라미터2
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, int goodsCnt, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, MetaData metaData) {
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, goodsCnt, campaignId, userData1, userData2, null, metaData);
    }

    /**
     * Purchase 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param goodsName    구매상품 명
     * @param goodsId      구매상품 ID
     * @param goodsPrice   구매상품 가격
     * @param goodsCnt     구매 갯수
     * @param campaignId   캠페인 유입 경로 CampaignId
     * @param userData1    사용자친화적 값 파라미터1
     * @param userData2    사용자친화적 값 파라미터2
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, int goodsCnt, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback){
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, goodsCnt, campaignId, userData1, userData2, callback, (MetaData)null);
    }

    /**
     * Purchase 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param goodsName    구매상품 명
     * @param goodsId      구매상품 ID
     * @param goodsPrice   구매상품 가격
     * @param goodsCnt     구매 갯수
     * @param campaignId   캠페인 유입 경로 CampaignId
     * @param userData1    사용자친화적 값 파라미터1
     * @param userData2    사용자친화적 값 파라미터2
     */
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, int goodsCnt, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPurchaseLog", NcDomain.NcLogger_SendPurchaseLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        // A goods count below 1, such as 0 or a negative value, fails validation, and the purchase
        // is not sent. Only a minimum is set, so any large count passes.
        validate.addValidator(new RangeValidator("goodscnt", goodsCnt).setMin(1));
        // The price is logged with %.0f, so only the log text is rounded half up to a whole
        // number. For example, 0.99 logs as "1" and 12.5 logs as "13". The unrounded double is
        // what goes to MapManager.
        validate.setLog("goodsName=%s, goodsId=%s, price=%.0f, currencyCode=%s, campaignId=%s, goodscnt=%d, userData1=%s, userData2=%s",
                goodsName, goodsId, goodsPrice, currencyCode, campaignId, goodsCnt, userData1, userData2);

        if(validate.isValid()){
            // MapManager takes campaignId before goodsCnt, the reverse of this method's own
            // parameter order. The log format above follows the same order as this call.
            MapManager.get().sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, campaignId, goodsCnt, userData1, userData2, callback, metaData);
        }
    }


    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, MetaData metaData) {
        // A null in the fifth position cannot bind to the int goods count, so this call resolves
        // to the deprecated campaignId overload below. That overload then sends with campaignId,
        // user data and callback all null and a goods count of 1.
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, null, null, null, null, metaData);
    }

    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, String campaignId, MetaData metaData) {
        // The fifth argument is a String, so this also resolves to the deprecated campaignId
        // overload, not the current one that takes an int count.
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, campaignId, null, null, null, metaData);
    }

    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2) {
        // The cast separates the deprecated eight-argument overloads ending in MetaData and
        // NcCallback.
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, campaignId, userData1, userData2, (MetaData)null);
    }

    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, MetaData metaData) {
        // Because campaignId is a String in the fifth position, this nine-argument call reaches
        // the deprecated callback overload below and never the current nine-argument overload that
        // takes MetaData.
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, campaignId, userData1, userData2, null, metaData);
    }

    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback){
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, campaignId, userData1, userData2, callback, (MetaData)null);
    }

    /**
     * Every deprecated purchase overload ends here. The fixed count of 1 always meets the minimum
     * checked by the current overload.
     */
    @Deprecated
    public static void sendPurchaseLog(String goodsName, String goodsId, double goodsPrice, String currencyCode, String campaignId, Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData){
        // 구매 갯수는 1로 전송합니다.
        sendPurchaseLog(goodsName, goodsId, goodsPrice, currencyCode, 1, campaignId, userData1, userData2, callback, metaData);
    }


    /**
     * Push 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param pushId Push 발송아이디
     */
    public static void sendPushLog(String pushId) {
        // The single null binds to the callback, because this family has no overload that takes
        // only a pushId and MetaData.
        sendPushLog(pushId, null);
    }

    /**
     * Push 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param pushId Push 발송아이디
     */
    public static void sendPushLog(String pushId, NcCallback callback) {
        sendPushLog(pushId, callback, (MetaData)null);
    }

    /**
     * Push 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param pushId Push 발송아이디
     */
    public static void sendPushLog(String pushId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendPushLog", NcDomain.NcLogger_SendPushLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        validate.setLog("pushId=%s", pushId );

        if(validate.isValid()){
            MapManager.get().sendPushLog(pushId, callback, metaData);
        }
    }


    /**
     * Passes a null metaData, which goes straight to MapManager without the MetaData.get step the
     * public methods use.
     */
    static void sendSdkCustomPaymentLog(String customName, String customValue, String customParam1, boolean forcePush, String mopUserData1, String mopUserData2) {
        sendSdkCustomPaymentLog(customName, customValue, customParam1, forcePush, mopUserData1, mopUserData2, null);
    }

    /**
     * Unlike the public methods, this package-private path does not set API info, wrap a callback
     * or run a Validate. The metaData is handed to MapManager as given, null included. The user
     * data here are plain strings, not maps.
     */
    static void sendSdkCustomPaymentLog(String customName, String customValue, String customParam1, boolean forcePush, String mopUserData1, String mopUserData2, MetaData metaData) {
        MapManager.get().sendSdkCustomPaymentLog(customName, customValue, customParam1, forcePush, mopUserData1, mopUserData2, metaData);
    }


    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     */
    @Deprecated
    public static void sendStartLog() {
        // The deprecated no-argument form sends with no user data, no callback and no metaData.
        sendStartLog(null, null, null, null);
    }

    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     */
    @Deprecated
    public static void sendStartLog(MetaData metaData) {
        sendStartLog(null, null, null, metaData);
    }

    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2) {
        sendStartLog(userData1, userData2, (MetaData)null);
    }

    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * Callback을 지정하지 않을경우 override한 메소드를 호출합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, MetaData metaData) {
        sendStartLog(userData1, userData2, null, metaData);
    }

    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback) {
        sendStartLog(userData1, userData2, callback, (MetaData)null);
    }

    /**
     * Start Type 로그를 전송하는 정적메소드 입니다.
     * <br/>
     * callback으로 요청 결과를 전달합니다.
     *
     * @param userData1 사용자친화적 값 파라미터1
     * @param userData2 사용자친화적 값 파라미터2
     */
    public static void sendStartLog(Map<String, String> userData1, Map<String, Long> userData2, NcCallback callback, MetaData metaData){
        metaData = MetaData.get(metaData).setApiInfo(TAG, "sendStartLog", NcDomain.NcLogger_SendStartLog);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validate = new Validate(callback, metaData);
        validate.setLog("userData1=%s, userData2=%s", userData1, userData2);

        if(validate.isValid()){
            MapManager.get().sendStartLog(userData1, userData2, callback, metaData);
        }
    }





    /**
     * AB 정보를 설정합니다.
     *
     * @param abInfo 설정할 AB 정보
     */
    public static void setAbInfo(Map<String, String> abInfo) {
        setAbInfo(abInfo, (MetaData)null);
    }


    /**
     * AB 정보를 설정합니다.
     *
     * @param abInfo 설정할 AB 정보
     */
    public static void setAbInfo(Map<String, String> abInfo, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setAbInfo", NcDomain.NcLogger_SetAbInfo);
        // Setters build Validate without a callback, so nothing is wrapped. The API log is closed
        // explicitly with end after the value is set.
        Validate validate = new Validate(metaData);
        validate.setLog("abInfo=%s", abInfo);
        if(validate.isValid()) {
            MapManager.get().setAbInfo(abInfo);
            // This end call is reached only when validation passes.
            ApiLogManager.get().end(metaData);
        }
    }

    /**
     * Configuration 값을 설정해준다.
     *
     * @param config 변경할 Config 정보
     * @return 설정 결과. 유효하지 않은 입력일 경우 false
     */
    public static boolean setConfiguration(Map<String, Object> config) {
        return setConfiguration(config, (MetaData)null);
    }

    /**
     * Configuration 값을 설정해준다.
     *
     * @param config 변경할 Config 정보
     * @return 설정 결과. 유효하지 않은 입력일 경우 false
     */
    public static boolean setConfiguration(Map<String, Object> config, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfiguration", NcDomain.NcLogger_SetConfiguration);
        Validate validate = new Validate(metaData);
        // A null config fails this check and the method returns false.
        validate.addValidator(new NotNullValidator("params", config));
        // The result stays false when validation fails, including for a null config. MapManager is
        // not called in that case.
        boolean result = false;

        if(validate.isValid()) {
            // The API log is closed as successful before MapManager applies the configuration, so
            // it reads true even if setConfiguration then returns false.
            ApiLogManager.get().end(true, metaData);
            result = MapManager.get().setConfiguration(config);
        }

        return result;
    }

    /**
     * referrer를 설정하여준다.
     *
     * @param referrer 변경할 referrer 값
     */
    public static void setReferrer(String referrer) {
        setReferrer(referrer, (MetaData)null);
    }


    /**
     * referrer를 설정하여준다.
     *
     * @param referrer 변경할 referrer 값
     */
    public static void setReferrer(String referrer, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setReferrer", NcDomain.NcLogger_SetReferrer);
        // No validator is added, so the referrer is passed to MapManager as given, whether null or
        // empty.
        Validate validate = new Validate(metaData);
        validate.setLog("referrer=%s", referrer);
        if(validate.isValid()) {
            MapManager.get().setReferrer(referrer);
            ApiLogManager.get().end(metaData);
        }
    }

    /**
     * store를 설정하여준다.
     *
     * @param store 변경할 store 값
     */
    public static void setStore(String store) {
        setStore(store, (MetaData)null);
    }


    /**
     * store를 설정하여준다.
     *
     * @param store 변경할 store 값
     */
    public static void setStore(String store, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setStore", NcDomain.NcLogger_SetStore);
        Validate validate = new Validate(metaData);
        validate.setLog("store=%s", store);
        if(validate.isValid()) {
            MapManager.get().setStore(store);
            ApiLogManager.get().end(metaData);
        }
    }

    /**
     * 유저 그룹 값을 설정하여준다.
     *
     * @param userGroup1 변경할 user_group1 값
     * @param userGroup2 변경할 user_group2 값
     */
    public static void setUserGroup(String userGroup1, String userGroup2) {
        setUserGroup(userGroup1, userGroup2, (MetaData)null);
    }

    /**
     * 유저 그룹 값을 설정하여준다.
     *
     * @param userGroup1 변경할 user_group1 값
     * @param userGroup2 변경할 user_group2 값
     */
    public static void setUserGroup(String userGroup1, String userGroup2, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserGroup", NcDomain.NcLogger_SetUserGroup);
        Validate validate = new Validate(metaData);
        validate.setLog("userGroup1=%s, userGroup2=%s", userGroup1, userGroup2);
        if(validate.isValid()) {
            MapManager.get().setUserGroup(userGroup1, userGroup2);
            ApiLogManager.get().end(metaData);
        }
    }

    /**
     * uid값을 설정하여준다.
     *
     * @param userId 변경할 uid 값
     */
    public static void setUserId(String userId) {
        setUserId(userId, (MetaData)null);
    }


    /**
     * uid값을 설정하여준다.
     *
     * @param userId 변경할 uid 값
     */
    public static void setUserId(String userId, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserId", NcDomain.NcLogger_SetUserId);
        Validate validate = new Validate(metaData);
        validate.setLog("userId=%s", userId);
        if(validate.isValid()) {
            MapManager.get().setUserId(userId);
            ApiLogManager.get().end(metaData);
        }
    }

    /**
     * user_level값을 설정하여준다.
     *
     * @param userLevel 변경할 user_level 값
     */
    public static void setUserLevel(int userLevel) {
        setUserLevel(userLevel, (MetaData) null);
    }


    /**
     * user_level값을 설정하여준다.
     *
     * @param userLevel 변경할 user_level 값
     */
    public static void setUserLevel(int userLevel, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setUserLevel", NcDomain.NcLogger_SetUserLevel);
        Validate validate = new Validate(metaData);
        // Any int is accepted here. No range validator is added, unlike the goods count in
        // sendPurchaseLog.
        validate.setLog("userLevel=%d", userLevel);
        if(validate.isValid()) {
            MapManager.get().setUserLevel(userLevel);
            ApiLogManager.get().end(metaData);
        }
    }

}
