package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Action 로그 처리를 위한 핸들러
 */
public class ActionLogHandler {

    /**
     * 로그 Point type
     */
    public static final int LOG_TYPE_POINT = 1;

    /**
     * 로그 section type
     */
    public static final int LOG_TYPE_SECTION = 2;

    /**
     * 로그 결과 성공 코드.
     */
    public static final int LOG_RESULT_SUCCESS = 1;

    /**
     * 로그 결과 오류 코드.
     */
    public static final int LOG_RESULT_ERROR = 0;

    private int mLogType;
    private String mAction;
    /**
     * Start time in milliseconds. It stays null until sendStartLog runs while action logging is
     * enabled, and end logs are dropped while it is null.
     */
    private Long mCreatedAt;

    public ActionLogHandler(int logType, String action) {
        mLogType = logType;
        mAction = action;
    }

    /**
     * Action 로그 종료 처리.
     * 시작 로그가 없는 경우 - 생략.
     *
     * @param result 성공여부(1:success, 0:error)
     * @param data   action 결과 text/json
     */
    public void sendEndLog(int result, final String data) {
        // log 설정이 enable 되어 있지 않으면 skip
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }
        // No start time was recorded, for example because logging was off when the action began,
        // so there is nothing to close.
        if (mCreatedAt == null) {
            return;
        }
    }

    /**
     * Action 로그 종료, 결과 전송.
     * 결과데이터는 error, errorCode의 존재 유무로 파악.
     *
     * @param ncResult action 결과 데이터
     */
    public void sendEndLog(NcResult ncResult) {
        // log 설정이 enable 되어 있지 않으면 skip
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }

        try {
            // The result is 1 (success) unless the result carries an error, in which case it is 0
            // with the error text as data. A null ncResult throws here, and the catch swallows it,
            // so no end log is sent.
            int result = 1;
            String data = null;

            if (ncResult.hasError()) {
                result = 0;
                data = ncResult.getError().toString();
            }

            sendEndLog(result, data);
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Action 로그 종료, 결과 전송.
     * json이 null이 아니면 오류로 처리.
     *
     * @param ncJsonObject action 오류 데이터
     */
    public void sendEndLog(NcJSONObject ncJsonObject) {
        // log 설정이 enable 되어 있지 않으면 skip
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }

        try {
            int result = 1;
            String data = null;

            // A null object counts as success, and data stays null.
            if (ncJsonObject != null) {
                result = 0;
                data = ncJsonObject.toString();
            }

            sendEndLog(result, data);
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Action 로그 시작.
     */
    public void sendStartLog() {
        // log 설정이 enable 되어 있지 않으면 skip
        if (!NcEnvironment.get().getEnableActionLog()) {
            return;
        }
        try {
            mCreatedAt = System.currentTimeMillis();
        } catch (Exception ignore) {
            // ignore
        }
    }


}
