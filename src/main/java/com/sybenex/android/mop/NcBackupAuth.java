package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * Static entry points for backup authentication. Each short overload passes a null MetaData. The
 * long overload fills in the API name and domain, wraps the callback, validates, and only then
 * calls BackupAuthManager.
 */
public class NcBackupAuth {
    private static final String TAG = NcBackupAuth.class.getSimpleName();

    /**
     * 백업 인증 타입의 인증 결과를 서버로부터 받아 조회한다.
     * @param authType 인증 타입
     * @param authParams 사용자 입력으로 구성된 인증 파라메터
     * @param session 인증 요청을 보낸뒤 수신된 session
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void finishBackupAuthAuthentication(String authType, Map<String, Object> authParams, String session, NcCallback callback) {
        finishBackupAuthAuthentication(authType, authParams, session, callback, null);
    }

    /** @exclude */
    public static void finishBackupAuthAuthentication(String authType, Map<String, Object> authParams, String session,
                                                      NcCallback callback, MetaData metaData) {
        // The finish step is the only one that needs a session, so session gets a null check here
        // but not in the start methods.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "finishBackupAuthAuthentication",
                NcDomain.NcBackupAuth_FinishBackupAuthAuthentication);
        // The wrap comes after setApiInfo so the wrapper sees the API name and domain. Validate
        // and the manager both get the wrapped callback, never the caller's own.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        validate.addValidator(new NotNullValidator("session", session));
        // If a check fails, the method returns here and BackupAuthManager is never called. Only
        // nulls are rejected, so an empty authParams map or an empty session string still goes
        // through.
        if (validate.isValid() == false)
            return;

        // The manager takes session first, while this method takes authType first. Keep both
        // argument lists in step when changing either one.
        BackupAuthManager.get().finishBackupAuthAuthentication(
                session, authType, authParams, callback, metaData);
    }

    /**
     * 백업 인증 타입에 대한 등록 결과를 서버로부터 받아 조회한다.
     * @param authType 인증 타입
     * @param authParams 사용자 입력으로 구성된 인증 파라메터
     * @param session 등록 요청을 보낸뒤 수신된 session
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void finishBackupAuthRegistration(String authType, Map<String, Object> authParams, String session, NcCallback callback) {
        finishBackupAuthRegistration(authType, authParams, session, callback, null);
    }

    /** @exclude */
    public static void finishBackupAuthRegistration(String authType, Map<String, Object> authParams, String session,
                                                      NcCallback callback, MetaData metaData) {
        // Registration follows the same order as authentication: record API info, wrap the
        // callback, check the three arguments, delegate with session first.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "finishBackupAuthRegistration",
                NcDomain.NcBackupAuth_FinishBackupAuthRegistration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        validate.addValidator(new NotNullValidator("session", session));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().finishBackupAuthRegistration(
                session, authType, authParams, callback, metaData);
    }

    /** @exclude */
    public static void finishBackupAuthUnregistration(String authType, Map<String, Object> authParams, String session,
                                                      NcCallback callback) {
        finishBackupAuthUnregistration(authType, authParams, session, callback, null);
    }

    /** @exclude */
    public static void finishBackupAuthUnregistration(String authType, Map<String, Object> authParams, String session,
                                                      NcCallback callback, MetaData metaData) {
        // Unregistration keeps the same check-then-delegate order as registration.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "finishBackupAuthUnregistration",
                NcDomain.NcBackupAuth_finishBackupAuthUnregistration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        validate.addValidator(new NotNullValidator("session", session));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().finishBackupAuthUnregistration(
                session, authType, authParams, callback, metaData);
    }

    /**
     * 선택한 백업 인증 타입의 상세 정보를 조회한다.
     * @param authType 인증 타입
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void getAuthTypeInfo(String authType, NcCallback callback) {
        getAuthTypeInfo(authType, callback, null);
    }

    /** @exclude */
    public static void getAuthTypeInfo(String authType, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAuthTypeInfo", NcDomain.NcBackupAuth_GetAuthTypeInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().getAuthTypeInfo(authType, callback, metaData);
    }

    /**
     * 백업 인증 타입의 목록을 조회한다.
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void getAuthTypes(NcCallback callback) {
        getAuthTypes(callback, null);
    }

    /** @exclude */
    public static void getAuthTypes(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAuthTypes", NcDomain.NcBackupAuth_GetAuthTypes);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No argument validators are added, but isValid is still checked before the manager runs.
        // A false result stops the call here.
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().getAuthTypes(callback, metaData);
    }

    /**
     * 새 백업인증에 대한 인증 작업을 시작한다.
     * 인증 작업 이후 실시하는 동작에 대한 결과를 조회하기 위해는 finishBackupAuthAuthentication 를 호출해야만 한다.
     * @param authType 인증 타입
     * @param authParams 사용자 입력으로 구성된 인증 파라메터
     * @param callback 메소드의 처리 결과가 전달되는 콜백
     */
    public static void startBackupAuthAuthentication(String authType, Map<String, Object> authParams, NcCallback callback) {
        startBackupAuthAuthentication(authType, authParams, callback, null);
    }

    /** @exclude */
    public static void startBackupAuthAuthentication(String authType, Map<String, Object> authParams, NcCallback callback,
                                                     MetaData metaData) {
        // Unlike the finish methods, no session is checked. Only authType and authParams must be
        // non-null, and an empty map is accepted.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "startBackupAuthAuthentication",
                NcDomain.NcBackupAuth_StartBackupAuthAuthentication);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().startBackupAuthAuthentication(authType, authParams, callback, metaData);
    }

    /***
     * 백업 인증에 대한 등록 작업을 시작한다. 클라이언트는 등록 작업이 성공적으로 끝난 상태인지 확인하기 위해, 성공 응답이
     * 떨어진 경우에는 finishBackupAuthRegistration API를 호출하여야 한다.
     *
     * @param authType 등록하고자 하는 백업 인증 타입
     * @param authParams 등록을 위해 필요한 파라미터, 각 백업 인증 타입별로 사용되는 정보가 다를 수 있다.
     * @param callback 콜백
     */
    public static void startBackupAuthRegistration(String authType, Map<String, Object> authParams, NcCallback callback) {
        startBackupAuthRegistration(authType, authParams, callback, null);
    }

    /** @exclude */
    public static void startBackupAuthRegistration(String authType,
                                                   Map<String, Object> authParams, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "startBackupAuthRegistration",
                NcDomain.NcBackupAuth_StartBackupAuthRegistration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().startBackupAuthRegistration(authType, authParams, callback, metaData);
    }

    /** @exclude */
    public static void startBackupAuthUnregistration(String authType, Map<String, Object> authParams, NcCallback callback) {
        startBackupAuthUnregistration(authType, authParams, callback, null);
    }

    /** @exclude */
    public static void startBackupAuthUnregistration(String authType,
                                                   Map<String, Object> authParams, NcCallback callback, MetaData metaData) {
        // The manager argument order here matches this method, unlike the finish calls, which put
        // session first.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "startBackupAuthUnregistration",
                NcDomain.NcBackupAuth_startBackupAuthUnregistration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("authType", authType));
        validate.addValidator(new NotNullValidator("authParams", authParams));
        if (validate.isValid() == false)
            return;

        BackupAuthManager.get().startBackupAuthUnregistration(authType, authParams, callback, metaData);
    }
}
