package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the SDK's own six-digit codes (Error, from 100100) and the shorter codes in NP, which the
 * session helpers compare against.
 */
public class NcError {

    public static final String KEY_ERROR = "error";
    /**
     * buildErrorJsonObject writes its message under the literal "text", not under this key.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_EXTRAS = "extras";

    /**
     * error must not be null, because its code is read first. The result has two keys, "error"
     * (the int code) and "text". For example, INVALID_PARAMETER with a null text gives
     * {"error":100107,"text":"INVALID_PARAMETER"}.
     */
    public static NcJSONObject buildErrorJsonObject(Error error, String text) {
        NcJSONObject json = new NcJSONObject();
        json.put(KEY_ERROR, error.getErrorCode());
        // Falls back to the enum name when no message is given
        if (TextUtils.isEmpty(text)) {
            // TextUtils.isEmpty treats null and "" alike, so both take this branch.
            json.put("text", error.toString());
        } else {
            json.put("text", text);
        }
        return json;
    }

    /**
     * Compares against NP codes, not Error codes, and is true only for 3101, 3102, 3018 and 3100.
     * SESSION_PERSISTENT (3325) is left to shouldRefreshSession, so no code answers true to both
     * methods.
     */
    public static boolean isInvalidSession(int errorCode) {
        return errorCode == NP.SESSION_INVALID || errorCode == NP.SESSION_NOT_FOUND
                || errorCode == NP.CLIENT_NOT_FOUND || errorCode == NP.SESSION_TIMEOUT;
    }

    /**
     * True only for 3325. Each of the four codes accepted by isInvalidSession gives false here.
     */
    public static boolean shouldRefreshSession(int errorCode) {
        return errorCode == NP.SESSION_PERSISTENT;
    }

    /**
     * Each constant carries the number that getError looks up. Codes must stay unique, because
     * getError returns the first match in declaration order. Numbers skipped inside a block, such
     * as 100127 or 100211, have no constant and come back as UNKNOWN.
     */
    public enum Error {
        /**
         * Unknown (100100)
         */
        UNKNOWN(100100),

        /**
         * MOP SDK is in uninitialized state (100101)
         */
        NOT_INITIALIZED(100101),

        /**
         * APP_ID is not set or empty (100102)
         */
        EMPTY_APP_ID_OR_APP_SIGNATURE(100102),

        /**
         * Unavailable server (100103)
         */
        UNAVAILABLE_SERVER(100103),

        /**
         * Disconnected from the network (100104)
         */
        NETWORK_NO_CONNECTION(100104),

        /**
         * Request timeout (100105)
         */
        NETWORK_TIMEOUT(100105),

        /**
         * Invalid json data (100106)
         */
        INVALID_JSON_DATA(100106),

        /**
         * Invalid parameters (100107)
         */
        INVALID_PARAMETER(100107),

        /**
         * User cancelled (100108)
         */
        USER_CANCELED(100108),

        /**
         * Invalid response data (100109)
         */
        INVALID_RESPONSE_DATA(100109),

        /**
         * Google account not found (100110)
         */
        NOT_FOUND_GOOGLE_ACCOUNT(100110),

        /**
         * Abnormal terminated (100111)
         */
        ABNORMAL_TERMINATED(100111),

        /**
         * Network error (100112)
         */
        NETWORK_ERROR(100112),

        /**
         * Google play is not available or needs to be updated (100113)
         */
        GOOGLE_PLAY_SERVICES_NOT_AVAILABLE(100113),

        /**
         * Not logged in (100114)
         */
        NOT_LOGGED_IN(100114),

        /**
         * Invalid permission (100115)
         */
        INVALID_PERMISSION(100115),

        /**
         * Server is busy (100116)
         */
        TOO_BUSY(100116),

        /**
         * Data not found (100117)
         */
        NO_DATA(100117),

        /**
         * Server URL not yet set (100118)
         */
        NOT_SET_SERVER_URL(100118),

        /**
         * OS version not supported (100119)
         */
        OS_VERSION_NOT_SUPPORTED(100119),

        /**
         * Application not installed (100120)
         */
        APPLICATION_NOT_INSTALLED(100120),

        /**
         * Transaction ID not found (100121)
         */
        TRANSACTION_ID_NOT_FOUND(100121),

        /**
         * Duplicated key (100122)
         */
        DUPLICATED_KEY(100122),

        /**
         * Logs disabled
         */
        DISABLE_LOG(100123),

        /**
         * GAME_ACCOUNT_ID not registered (100124)
         */
        GAME_ACCOUNT_ID_NOT_FOUND(100124),

        /**
         * Decryption failed (100125)
         */
        DECRYPTION_FAIL(100125),

        /**
         * CRYPTO_KEY_NOT_FOUND (100126)
         */
        CRYPTO_KEY_NOT_FOUND(100126),

        /**
         * Service is temporarily unavailable (100128)
         */
        SERVICE_UNAVAILABLE(100128),

        /**
         * Circuit breaking (100129)
         */
        CIRCUIT_BREAKING(100129),

        /**
         * Gateway timeout (100130)
         */
        GATEWAY_TIMEOUT(100130),

        /**
         * Invalid session
         */
        INVALID_SESSION(100201),

        /**
         * Not associated with a Nc account
         */
        ACCOUNT_NOT_ASSOCIATED(100202),

        /**
         * Account mismatched
         */
        ACCOUNT_MISMATCHED(100203),

        /**
         * Facebook login failed
         */
        FACEBOOK_LOGIN_FAIL(100204),

        /**
         * Google+ login failed
         */
        GOOGLE_LOGIN_FAIL(100205),

        /**
         * PlayNC login failed
         */
        PLAYNC_LOGIN_FAIL(100206),

        /**
         * Game Center is not available or needs to be logged in
         */
        NOT_AVAILABLE_APPLE_GAME_CENTER(100207),

        /**
         * Google's automatic login failed
         */
        GOOGLE_SIGN_IN_FAIL(100208),

        /**
         * Session not yet created
         */
        SESSION_NOT_CREATED(100209),

        /**
         * Account movement failed - invalid_session
         */
        MOVE_ACCOUNT_INVALID_SESSION(100210),

        /**
         * Twitter failed
         */
        TWITTER_FAIL(100212),

        /**
         * Beanfun login failed
         */
        BEANFUN_LOGIN_FAIL(100213),

        /**
         * Beanfun SDK failed
         */
        BEANFUN_SDK_FAIL(100214),

        /**
         * GAME_ACCOUNT_ID is same
         */
        GAME_ACCOUNT_ID_ARE_THE_SAME(100215),

        /**
         * A facebook graph request failed
         */
        FACEBOOK_GRAPH_REQUEST_FAIL(100216),

        /**
         * If there is no policy from the communication server or the policy is out of date, it will return an empty policy screen.
         */
        FAILED_GUARDIAN_POLICY(100217),

        /**
         * If you are not applying a policy (recording, etc.)
         */
        NOT_IMPLEMENTATION_POLICY(100218),

        /**
         * LINE login failed
         */
        LINE_FAIL(100219),

        /**
         * Login is not supported
         */
        NOT_SUPPORTED_LOGIN_TYPE(100222),

        /**
         * Invalid item type
         */
        INVALID_ITEM_TYPE(100301),

        /**
         * Invalid Item Information
         */
        INVALID_ITEM_INFO(100302),

        /**
         * Incomplete payment data that does not exist
         */
        NOT_EXIST_INCOMPLETED_PAYMENTS(100306),

        /**
         * Billing module initialization failed
         */
        IAB_SETUP(100307),

        /**
         * QueryInventory failed
         */
        IAB_QUERY_INVENTORY_FAIL(100308),

        /**
         * Item purchase failed
         */
        IAB_PURCHASE_FAIL(100309),

        /**
         * Already purchased item
         */
        IAB_ITEM_ALREADY_OWNED(100310),

        /**
         * Invalid item key
         */
        IAB_INVALID_GOODS_KEY(100311),

        /**
         * Invalid item state
         */
        IAB_INVALID_PURCHASE_STATE(100312),

        /**
         * Consuming item failed
         */
        IAB_CONSUMING_ITEM(100313),

        /**
         * Not supported billing API version
         */
        NOT_SUPPORTED_BILLING_API_VERSION(100319),

        /**
         * Not supported store
         */
        NOT_SUPPORTED_STORE(100320),

        /**
         * Unspecified payment ID (can enter Null)
         */
        INVALID_PAYMENT_ID(100323),

        /**
         * Already registered payment ID
         */
        ITEM_ALREADY_OWNED(100325),

        /**
         * Refund initialization error
         */
        REFUND_INIT_ERROR(100326),

        /**
         * Purchase failed and the previous order still exists
         */
        EXIST_UNFINISHED_ORDER_DATA(100327),

        /**
         * Undefined PG_ID
         */
        INVALID_PG_ID(100328),

        /**
         * IAB developer error
         */
        IAB_DEVELOPER_ERROR(100329),

        /**
         * Not supported feature
         */
        NOT_SUPPORTED_FEATURE(100330),

        /**
         * IAB - Item not owned
         */
        IAB_ITEM_NOT_OWNED(100331),

        /**
         * IAB - item unavailable
         */
        IAB_ITEM_UNAVAILABLE(100332),

        /**
         * Game request to Facebook ended with an error. Facebook errors require checking the facebook log.
         */
        FACEBOOK_GAME_REQUESTS_FAIL(100401),

        /**
         * Player ID not yet registered.
         */
        EMPTY_SENDER_ID(100501),

        /**
         * FCM - Device token not yet obtained
         */
        EMPTY_DEVICE_TOKEN(100502),

        /**
         * FCM option not yet created
         */
        EMPTY_OPTIONS(100503),

        /**
         * FCM - Device token already registered
         */
        ALREADY_REGISTERED_DEVICE_TOKEN(100504),

        /**
         * Asynchronous duplicate call
         */
        DUPLICATED_EXECUTION(100701),

        /**
         * Server URL for the latency not registered
         */
        NOT_SET_LATENCY_SERVER_URL(100702),

        /**
         * RTT location not found. Try again after requesting GeoLocation from the server.
         */
        NOT_FOUND_LOCATION(100703),

        /**
         * Inquiry file server UNKNOWN
         */
        INQUIRY_UNKNOWN(100901),

        /**
         * Inquiry fileserver ERROR
         */
        INQUIRY_FILESERVER_ERROR(100902),

        /**
         * Invalid inquiry token
         */
        INQUIRY_INVALID_TOKEN(100903),

        /**
         * Expired inquiry token
         */
        INQUIRY_EXPIRED_TOKEN(100904),

        /**
         * Exceeded max possible number for upload
         */
        INQUIRY_EXCEED_MAX_UPLOAD(100905),

        /**
         * Exceeded file size
         */
        INQUIRY_EXCEED_FILE_SIZE(100906),

        /**
         * Invalid file type
         */
        INQUIRY_INVALID_FILE_TYPE(100907),

        /**
         * Invalid inquiry request
         */
        INQUIRY_INVALID_REQUEST(100908),

        /**
         * Incorrect channel key
         */
        INQUIRY_INVALID_CHANNEL(100909),

        /**
         * Cannot find file
         */
        INQUIRY_CANNOT_FIND_FILE(100910),

        /**
         * Device ID not found
         */
        DEVICE_ID_NOT_FOUND(101701),

        /**
         * Device signature extraction failed
         */
        DEVICE_SIGNATURE_EXTRACTION_FAILED(101702),

        /**
         * OneStore failed
         */
        ONE_STORE_FAIL(101901),


        /**
         * In case of Not Signed Apk
         */
        ONE_STORE_EMPTY_AID(101902),

        /**
         * if OneStore OBS App Need Update
         */
        ONE_STORE_NEED_UPDATE(101903),

        /**
         * in case of Security Error
         */
        ONE_STORE_SECURITY_ERROR(101904),

        /**
         * Failed binding to OBS Service
         */
        ONE_STORE_CANNOT_CONNECT(101905),

        /**
         * Failed purchasing an item (UI impact)
         */
        ONE_STORE_PURCHASE_FAIL(101906),

        /**
         * Item ID not found
         */
        ONE_STORE_ITEM_NOT_FOUND(101907),

        /**
         * PurchaseId does not exist when importing past purchase records
         */
        ONE_STORE_NOT_EXIST_PURCHASE(101908),

        /**
         * OBS Login required
         */
        ONE_STORE_NEED_LOGIN(101909),

        /**
         * An item trying to consume is not owned.
         */
        ONE_STORE_ITEM_NOT_OWNED(101910),

        /**
         * Failed purchasing an item, as the item is already owned (UI impact)
         */
        ONE_STORE_ITEM_ALREADY_OWNED(101911),

        /**
         * Use when the request fails, due to an invalid parameter or a problem with app setting.
         */
        ONE_STORE_DEVELOPER_ERROR(101912),

        /**
         * If the item sale is suspended (the item is not available)
         */
        ONE_STORE_ITEM_UNAVAILABLE(101913),

        /**
         * Payment server is under maintenance
         */
        ONE_STORE_BILLING_UNAVAILABLE(101914),

        /**
         * Payment server is under maintenance
         */
        ONE_STORE_SERVICE_UNAVAILABLE(101915),

        /**
         * OneStore has sent undefined error
         */
        ONE_STORE_UNDEFINED(101916),

        /**
         * Unknown OneStore error
         */
        ONE_STORE_UNKNOWN(101917),

        /**
         * Facebook Share Link Has Failed
         */
        FACEBOOK_SHARE_LINK_FAIL(102201),

        /**
         * if there is no file permission check file dir
         */
        RESOURCE_DENY(102303),

        /**
         * no data exists which can be configured as a simple user
         */
        SIMPLE_AUTH_ACCOUNT_NOT_STORED(102401),

        /**
         * Samsung IAP failed
         */
        SAMSUNG_IAP_ITEM_NOT_FOUND(102501),
        /**
         * These two fall under the Samsung IAP comment above and sit in the same 1025xx block.
         */
        SAMSUNG_IAP_NOT_EXIST_PURCHASE(102502),
        SAMSUNG_IAP_FAIL(102503),


        /*
         * Profile Image
         */
        PROFILE_IMAGE_FILESERVER_ERROR(102601),
        PROFILE_IMAGE_CREATE_IMAGE_ERROR(102602),
        PROFILE_IMAGE_NOT_FOUND_UPLOAD_URL_ERROR(102603),
        PROFILE_IMAGE_CHECK_IMAGE_ERROR(102604),

        /**
         * Streaming Yeti App
         */
        YETI_STREAMING_NOT_REGISTERED(102701),
        YETI_STREAMING_CLIURL_IS_NULL(102702),
        YETI_STREAMING_REGISTER_USER_ERROR(102703),
        YETI_STREAMING_MEDIA_PROJECTION_INVALID(102704),
        YETI_STREAMING_HELP_ACTIVITY_INVALID(102705),
        YETI_STREAMING_CONTEXT_IS_NULL(102706),
        YETI_STREAMING_REQUEST_CODE_INVALID(102707),
        YETI_STREAMING_SERVICE_ALREADY_BOUND(102708),
        YETI_STREAMING_PERMISSIONS_NOT_GRANTED(102709),
        YETI_STREAMING_NOTI_MANAGER_IS_NULL(102710),
        YETI_STREAMING_AGENT_JOIN_FAIL(102711),
        YETI_STREAMING_AGENT_GAME_STARTED_FAIL(102712),
        YETI_STREAMING_SERVICE_ALREADY_STOPPED(102713),


        ITEM_TRADE_INVALID_API_PATH(102801),

        /** API 를 잘못 된 PATH 로 호출 한 경우 */
        CALL_API_INVALID_PATH(102901)
        ;


        /**
         * Package-private, so code outside the package reads it through getErrorCode.
         */
        final int nativeInt;


        Error(int code) {
            this.nativeInt = code;
        }

        /**
         * Linear scan over values(), which returns a fresh copy of the array on every call. Any
         * int without a matching constant, including 0 and negatives, yields UNKNOWN instead of
         * null, so callers need no null check.
         */
        public static Error getError(int code) {
            for (Error e : values()) {
                if (e.getErrorCode() == code) {
                    return e;
                }
            }
            return UNKNOWN;
        }

        public int getErrorCode() {
            return nativeInt;
        }
    }


    /**
     * Fields of an interface are implicitly public, static and final. Both lists come from
     * Arrays.asList, so they are fixed-size. add or remove throws UnsupportedOperationException,
     * while set would change the shared constant for every caller.
     */
    public interface NP {
        /**
         * The NP references here point to compile-time constants declared further down, so the
         * forward use is legal and already resolved when the list is built. The list holds
         * 6800–6807, 6809 and 6880–6889; 6808 is not a member. contains compares boxed Integers
         * with equals, so an int argument matches.
         */
        List<Integer> NCPAYMENT_PURCHASE_ERROR_LIST = Arrays.asList(
                NP.NCPAYMENT_INVALID_PARAM,
                NP.NCPAYMENT_DATA_MISMATCH,
                6802,   // NCPAYMENT_USER_NOT_EXIST
                6803,   // NCPAYMENT_GAME_NOT_EXIST
                6804,   // NCPAYMENT_PRODUCT_NOT_EXIST
                NP.NCPAYMENT_PAYMENT_ID_NOT_EXIST,
                6806,   // NCPAYMENT_INVALID_METHOD
                6807,   // NCPAYMENT_INVALID_PRODUCT
                6809,   // NCPAYMENT_INVALID_TIME
                6880,   // NCPAYMENT_AUTH_DECRYPTION_FAILED
                6881,   // NCPAYMENT_AUTH_EXPIRED_KEY
                6882,   // NCPAYMENT_AUTH_MERCHANT_NOT_EXIST
                6883,   // NCPAYMENT_AUTH_SIGNATURE_MISMATCH
                6884,   // NCPAYMENT_AUTH_USER_NOT_EXIST
                6885,   // NCPAYMENT_AUTH_PRODUCT_NOT_EXIST
                6886,   // NCPAYMENT_AUTH_EXTERNALID_NOT_EXIST
                6887,   // NCPAYMENT_AUTH_EXTERNALID_HAS_SENT
                6888,   // NCPAYMENT_AUTH_PRODUCT_DATA_MISMATCH
                6889    // NCPAYMENT_AUTH_EXTERNALID_DATA_MISMATCH
        );

        /**
         * Holds 80001–80012 and 80033. The numbers in between are not members.
         */
        List<Integer> NCLOGGER_MAP_LOG_ERROR_LIST = Arrays.asList(
                80001,  // INVALID_IP_ADDRESS
                80002,  // INVALID_PARAMETER
                80003,  // KEY_NOT_FOUND
                80004,  // DUPLICATED_KEY
                80005,  // MISSING_USER_INFO
                80006,  // INVALID_USER_INFO
                80007,  // DISABLE_HTTP_CONNECTION
                80008,  // FAILED_TO_GET_DEVICE_INFO
                80009,  // EXCEED_OFFLINE_QUEUE
                80010,  // READY_ASYNC
                80011,  // INVALID_TICKET_SIGN
                80012,  // INVALID_TICKET_VERSION
                80033   // INVALID_USER


        );

        int MEMBER_UNDER_AGE_14 = 8802;
        int ACCOUNT_NOT_FOUND = 3002;
        int KEY_NOT_FOUND = 3010;
        int PROFILE_CONTACT_NOT_FOUND = 6413;
        int NCPAYMENT_DATA_MISMATCH = 6801;
        int NCPAYMENT_INVALID_PARAM = 6800;
        int NO_AUTHORIZATION = 49;
        int NEED_EMAIL_VALIDATED = 3320;
        int GUARDIAN_EXCEED_SEND_EMAIL_LIMIT = 25908;
        int GUARDIAN_EXCEED_VERIFY_EMAIL_LIMIT = 25909;
        int TENTATIVE_USER = 3765;
        int NEED_SIGNUP = 24900;
        int NEED_GUARDIAN_AGREEMENT = 24902;
        int USER_OF_WITHDRAWAL = 3764;
        int USER_EMAIL_NOT_FOUND = 6416;
        int EXFRIEND_ACCESS_TOKEN_EXPIRE = 4070;
        int EXFRIEND_MALFORED_ACCESS_TOKEN = 4071;
        int TOKEN_NOT_FOUND = 3301;
        int TOKEN_INVALID = 3303;
        int APP_DUPLICATED = 7605;
        int APP_NOT_ALLOWED_IP = 3790;
        int EXTERNAL_ASSOCIATION_NOT_FOUND = 3330;
        int NCPAYMENT_PAYMENT_ID_NOT_EXIST = 6805;
        int DISCONNECTED = 7;
        int INVALID_PASSWORD = 11;
        int CREDENTIAL_DUPLICATED = 7604;
        /**
         * Same name as Error.USER_CANCELED (100108) but a different number. An Error code passed
         * where NP codes are expected will not match.
         */
        int USER_CANCELED = 1;
        int FAILED_TO_CONNECT_TO_THE_SERVER = 26;
        int FAILED_TO_CONNECTION_TIMED_OUT = 42;
        int NCPAYMENT_GOOGLE_PURCHASE_STATUS_PENDING = 6820;


        /**
         * These four, together with CLIENT_NOT_FOUND below, are the codes isInvalidSession
         * accepts. Adding a constant here does not change that method.
         */
        int SESSION_INVALID = 3101;
        int SESSION_TIMEOUT = 3100;
        int SESSION_NOT_FOUND = 3102;
        int CLIENT_NOT_FOUND = 3018;
        int DOUBLE_LOGIN = 3716;
        int DORMANT_USER = 3766;
        int BANNED = 3719;
        int GAME_BANNED = 3720;
        int NOT_ALLOWED_IP = 3721;
        int EXTERNAL_ASSOCIATION_EXISTS = 3329;
        int HOME_DC_LOGIN_REQUIRED = 3349;
        int NEED_GAME_AGREEMENT = 3718;
        int CHANNEL_NOT_FOUND = 3008;
        int GROUP_NOT_FOUND = 3019;
        int CHANNEL_MEMBER_EXISTS = 3005;

        // 계정 차단된 상태(해제 날짜 요청시 포함)
        int SESSION_PERSISTENT = 3325;

        // 계정 차단일 경우 사용
        int LIMITED_AGE = 3717;
        int ACCS_PERMISSION_DENIED = 3713;

        // 프로필 차단
        int ACCS_PERMISSION_BANNED = 3746;

        // 게임계정 변경 불가
        int GAME_ACCOUNT_NOT_CHANGEABLE = 3802;

        // 로그인 계정 변경 불가
        int IDENTICAL_USER = 3780;


        // OTP 관련
        int DEVICEAUTH_NEED_FACTOR_UPDATE = 9005;
        int DEVICEAUTH_INVALID_DEVICE = 9004;

        // 채널 생성시 해당 ID로 이미 생성된 채널이 있는 경우
        int CHANNEL_ALREADY_EXISTS = 9201;

        // 잘못된 요청이 들어온 경우
        int CHANNEL_INVALID_REQUEST = 9202;

        // 파라미터 오류
        int CHANNEL_INVALID_PARAMETER = 9203;

        // 채널에 속하지 않은 유저가 접근 했을 경우
        int CHANNEL_MEMBER_NOT_FOUND = 9204;

        // 밴당한 사용자 채널에 접근시 발생
        int CHANNEL_MEMBER_BANNED = 9205;

        // 채널 멤버 수가 초과할 경우 발생
        int CHANNEL_TOO_MANY_MEMBER = 9206;

        // 채널 가입시 공개 채널이 아닐 경우
        int CHANNEL_INVALID_SCOPE = 9207;

        // 채널 가입시에 사용되며 비밀번호가 조건에 맞지 않을 경우
        int CHANNEL_INVALID_PASSWORD = 9208;

        // 채널 초대를 위한 InviteToken값이 유효하지 않은 경우
        int CHANNEL_INVALID_INVITE_TOKEN = 9209;

        // 잘못된 접근 클라이언트인 경우
        int CHANNEL_PERMISSION_DENIED = 9210;

        // 채널유저 역할 변경시 블럭된 유저를 변경하려 하는 경우
        int CHANNEL_ROLE_CHANGE_BLOCKED = 9211;

        // 채널 리스너가 해제되어 있는 경우
        int CHANNEL_LISTENER_NOT_EXISTS = 9212;

        // 채널 메시지 전송시 지정된 메시지 전송 개수를 초과한 경우로, 이후 일정 시간까지 전송 금지된다.
        int CHANNEL_MSG_FLOODING = 9213;

        // 타 유저의 채널 메시지 전송시 지정된 메시지 전송 개수를 초과한 경우로, 이후 일정 시간까지 전송 금지된다.
        int CHANNEL_USER_MSG_FLOODING = 9214;

        // 그룹 파라미터 오류
        int GROUP_INVALID_PARAMETER = 9302;

        // 그룹 토큰 오류
        int GROUP_INVALID_TOKEN = 9301;

        // 잘못된 채팅 서버 API 호출
        int CHANNEL_INVALID_GROUP_TOKEN = 9303;

        // 게임 서버와 클라이언트의 앱아이디가 일치하지 않을때 발생
        int CHANNEL_INVALID_APPID = 9304;

        // 시스템 점검 관련
        int SYSTEM_IS_UNDER_MAINTENANCE = 167;
    }
}
