/*
 * Exposes user and profile calls as static methods, mostly forwarding to the singleton UserManager
 * once checks pass. The two id getters are synchronous: they build a Validate from MetaData alone,
 * return null when it fails, and otherwise read the id from UserManager and close the API log
 * through ApiLogManager.end with the value returned. The callback-based methods follow NcStorage's
 * order: tag the MetaData, wrap the callback with ApiLogHelper, validate, then forward to
 * UserManager. Auth-provider lookups accept a provider code string and turn it into an
 * NcAuthProvider with NcAuthProvider.get.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

/**
 * NC User object
 */
public class NcUser {
    /**
     * Simple class name, used both as the API log source in setApiInfo and as the debug log tag.
     */
    private static final String TAG = NcUser.class.getSimpleName();

    public static String getUserId() {
        return getUserId(null);
    }

    public static String getUserId(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getUserId",
                NcDomain.NcUser_GetUserId);

        // With no callback there is nowhere to deliver a failure, so the failure is signalled only
        // by the null return below.
        Validate v = new Validate(metaData);
        if (!v.isValid()) {
            // Callers cannot tell a failed validation from a user id that is itself null, because
            // both return null.
            return null;
        }

        String userId = UserManager.get().getUserId();
        LogUtils.d(TAG, "getUserId{userId=%s}", userId);
        // Without a wrapped callback the API log is closed here directly, with the id value as the
        // result.
        ApiLogManager.get().end(userId, metaData);
        return userId;
    }

    public static String getGameAccountId() {
        return getGameAccountId(null);
    }

    public static String getGameAccountId(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountId",
                NcDomain.NcUser_GetGameAccountId);

        // Same synchronous pattern as getUserId: a failed check returns null and skips both the
        // UserManager read and the log end call.
        Validate v = new Validate(metaData);
        if (!v.isValid()) {
            return null;
        }

        String gameAccountId = UserManager.get().getGameAccountId();
        LogUtils.d(TAG, "getGameAccountId{gameAccountId=%s}", gameAccountId);
        ApiLogManager.get().end(gameAccountId, metaData);
        return gameAccountId;
    }

    public static void getMyProfile(NcCallback callback) {
        getMyProfile(callback, null);
    }

    public static void getMyProfile(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMyProfile",
                NcDomain.NcUser_GetMyProfile);
        // Wrapped before validation so that a rejected call and a completed one both report
        // through ApiLogHelper.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // No validators are added here, yet isValid() still gates the call, so any check Validate
        // applies by itself can stop it.
        if (!v.isValid()) {
            return;
        }

        UserManager.get().getMyProfile(callback, metaData);
    }

    public static void uploadMyProfileImage(String imageData, Map<String, Object> extraData,
                                            NcCallback callback) {
        uploadMyProfileImage(imageData, extraData, callback, null);
    }

    public static void uploadMyProfileImage(String imageData, Map<String, Object> extraData,
                                            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "uploadMyProfileImage",
                NcDomain.NcUser_UploadMyProfileImage);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.setLog("extraData=%s", extraData);
        // The validator is labeled "image" rather than with the parameter name, so failure reports
        // refer to that label.
        v.addValidator(new NotEmptyValidator("image", imageData));
        if (!v.isValid()) {
            return;
        }

        UserManager.get().uploadMyProfileImage(imageData, extraData, callback, metaData);
    }

    public static void setMyProfileImage(String imageType, String imageKey,
                                         Map<String, Object> extraData,
                                         NcCallback callback) {
        setMyProfileImage(imageType, imageKey, extraData, callback, null);
    }

    public static void setMyProfileImage(String imageType, String imageKey,
                                         Map<String, Object> extraData,
                                         NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setMyProfileImage",
                NcDomain.NcUser_SetMyProfileImage);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.setLog("extraData=%s", extraData);
        v.addValidator(new NotEmptyValidator("imageType", imageType));
        // Both the image type and the key must be non-empty; extraData goes into the log line but
        // is not checked.
        v.addValidator(new NotEmptyValidator("imageKey", imageKey));
        if (!v.isValid()) {
            return;
        }

        UserManager.get().setMyProfileImage(imageType, imageKey, extraData, callback, metaData);
    }

    public static void removeMyProfileImage(Map<String, Object> extraData,
                                            NcCallback callback) {
        removeMyProfileImage(extraData, callback, null);
    }

    public static void removeMyProfileImage(Map<String, Object> extraData,
                                            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "removeMyProfileImage",
                NcDomain.NcUser_RemoveMyProfileImage);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.setLog("extraData=%s", extraData);
        // With only a log line and no validators, extraData may be null or empty when it is passed
        // to UserManager.
        if (!v.isValid()) {
            return;
        }

        UserManager.get().removeMyProfileImage(extraData, callback, metaData);
    }

    public static void getProfileImage(String gameAccountId, Map<String, Object> extraData,
                                            NcCallback callback) {
        getProfileImage(gameAccountId, extraData, callback, null);
    }

    public static void getProfileImage(String gameAccountId, Map<String, Object> extraData,
                                            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getProfileImage",
                NcDomain.NcUser_GetProfileImage);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        v.setLog("extraData=%s", extraData);
        // The target account id is required, unlike the my-profile calls, which act on the current
        // user.
        v.addValidator(new NotEmptyValidator("gameAccountId", gameAccountId));
        if (!v.isValid()) {
            return;
        }

        UserManager.get().getProfileImage(gameAccountId, extraData, callback, metaData);
    }

    public static void getAssociatedAccountInfo(NcCallback callback) {
        getAssociatedAccountInfo(callback, null);
    }

    public static void getAssociatedAccountInfo(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAssociatedAccountInfo",
                NcDomain.NcUser_GetAssociatedAccountInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        if (!v.isValid()) {
            return;
        }

        UserManager.get().getAssociatedAccountInfo(callback, metaData);
    }

    public static void getAccountsByGameCode(String gameCode, NcCallback callback) {
        getAccountsByGameCode(gameCode, callback, null);
    }

    public static void getAccountsByGameCode(String gameCode, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAccountsByGameCode",
                NcDomain.NcUser_GetAccountsByGameCode);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // Only gameCode is checked, and no log line is set, so the game code is not among the
        // logged parameters.
        v.addValidator(new NotEmptyValidator("gameCode", gameCode));
        if (!v.isValid()) {
            return;
        }

        UserManager.get().getAccountsByGameCode(gameCode, callback, metaData);
    }

    public static void getAssociatedAuthProviders(NcCallback callback) {
        // The no-argument form asks for every provider by passing the code of NcAuthProvider._All.
        getAssociatedAuthProviders(NcAuthProvider._All.getCode(), callback);
    }


    public static void getAssociatedAuthProviders(String ncAuthProviderCode, NcCallback callback) {
        getAssociatedAuthProviders(ncAuthProviderCode, callback, null);
    }

    public static void getAssociatedAuthProviders(String ncAuthProviderCode, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAssociatedAuthProviders",
                NcDomain.NcUser_GetAssociatedAuthProviders);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate v = new Validate(callback, metaData);
        // The log line records the code as passed, so a null code is logged as null even though it
        // is replaced below.
        v.setLog("authProviderCode=%s", ncAuthProviderCode);
        if (!v.isValid()) {
            return;
        }

        // A null code is treated like _All, and this happens after validation, so null never
        // causes a rejection.
        if (ncAuthProviderCode == null) {
            ncAuthProviderCode = NcAuthProvider._All.getCode();
        }

        // NcAuthProvider.get turns the code string into a provider value before UserManager
        // receives it; how an unknown code maps is up to that method.
        UserManager.get().getAssociatedAuthProviders(NcAuthProvider.get(ncAuthProviderCode),
                callback, metaData);
    }
}
