package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.Validate;

/**
 * SYBENEX Media Open Platform의 페이스북 회원 관련 기능 모음.
 */
public class NcFacebookUser {
    private static final String TAG = NcFacebookUser.class.getSimpleName();

    /**
     * 페이스북 ID를 반환한다.
     * 
     * @param callback 콜백 핸들러
     */
    public static void getFacebookUserId(final NcCallback callback) {
        getFacebookUserId(callback, null);
    }

    /**
     * 페이스북 ID를 반환한다.
     * 
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void getFacebookUserId(final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getFacebookUserId", NcDomain.NcFacebookUser_GetFacebookUserId);
        // The wrapped callback goes into a new local because callback is final. Only
        // wrappedCallback is used after this line, and no argument validators are added.
        NcCallback wrappedCallback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(wrappedCallback, metaData);
        if (validator.isValid()) {
            FacebookUserManager.get().getFacebookUserId(wrappedCallback, metaData);
        }
    }

}
