package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * SYBENEX Media Open Platform의 페이스북 인증 관련 기능 모음.
 */
public class NcFacebookAuth {
    /**
     * Each API tags MetaData, wraps the callback and validates, and only then calls
     * FacebookAuthManager. A failed check never reaches the manager.
     */
    private static final String TAG = NcFacebookAuth.class.getSimpleName();

    /**
     * 페이스북에서 획득한 액세스 토큰 정보를 반환한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     */
    public static void getFacebookAccessToken(Activity activity, NcCallback callback) {
        getFacebookAccessToken(activity, callback, null);
    }

    /**
     * 페이스북에서 획득한 액세스 토큰 정보를 반환한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void getFacebookAccessToken(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getFacebookAccessToken", NcDomain.NcFacebookAuth_GetFacebookAccessToken);
        // The wrapped callback is the one given to both Validate and the manager, so validation
        // errors and results go through the same wrapper.
        callback = ApiLogHelper.wrap(callback, metaData);
        // getFacebookAccessToken and loginFacebook pass false as the third Validate argument,
        // while the other APIs here use the two-argument form. Keep this per-API choice when
        // editing.
        Validate validator = new Validate(callback, metaData, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            FacebookAuthManager.get().getFacebookAccessToken(activity, callback, metaData);
        }
    }

    /**
     * 페이스북의 로그인 상태를 반환한다.
     *
     * @param callback 콜백 핸들러
     */
    public static void getFacebookLoginState(NcCallback callback) {
        getFacebookLoginState(callback, null);
    }


    /**
     * 페이스북의 로그인 상태를 반환한다.
     *
     * @param callback 콜백 핸들러
     */
    public static void getFacebookLoginState(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getFacebookLoginState", NcDomain.NcFacebookAuth_GetFacebookLoginState);
        callback = ApiLogHelper.wrap(callback, metaData);
        // No argument validators are added, so only Validate's own conditions decide whether the
        // manager is called.
        Validate validator = new Validate(callback, metaData);
        if (validator.isValid()) {
            FacebookAuthManager.get().getFacebookLoginState(callback, metaData);
        }
    }

    /**
     * 페이스북 계정과 플레이엔씨 계정을 연동한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     */
    public static void linkFacebook(Activity activity, NcCallback callback) {
        linkFacebook(activity, callback, null);
    }

    /**
     * 페이스북 계정과 플레이엔씨 계정을 연동한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void linkFacebook(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "linkFacebook", NcDomain.NcFacebookAuth_LinkFacebook);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData);
        // Linking needs an activity. A null activity fails validation, and the manager is not
        // called.
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            FacebookAuthManager.get().linkFacebook(activity, callback, metaData);
        }
    }

    /**
     * 페이스북 로그인을 수행한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     */
    public static void loginFacebook(Activity activity, NcCallback callback) {
        loginFacebook(activity, callback, null);
    }

    /**
     * 페이스북 로그인을 수행한다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void loginFacebook(Activity activity, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "loginFacebook", NcDomain.NcFacebookAuth_LoginFacebook);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            // The literal 1 is passed through as given; it is not derived from any argument.
            FacebookAuthManager.get().loginFacebook(activity, callback, 1, metaData);
        }
    }

    /**
     * 페이스북 계정에 부여된 전체 퍼미션을 제거한다.
     * 
     * @param callback 콜백 핸들러
     */
    public static void revokeFacebookAllPermissions(NcCallback callback) {
        revokeFacebookAllPermissions(callback, null);
    }

    /**
     * 페이스북 계정에 부여된 전체 퍼미션을 제거한다.
     * 
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void revokeFacebookAllPermissions(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "revokeFacebookAllPermissions",
                NcDomain.NcFacebookAuth_RevokeFacebookAllPermissions);
        callback = ApiLogHelper.wrap(callback, metaData);
        // Revoking takes no activity, so no argument validator is added.
        Validate validator = new Validate(callback, metaData);
        if (validator.isValid()) {
            FacebookAuthManager.get().revokeFacebookAllPermissions(callback, metaData);
        }
    }

}
