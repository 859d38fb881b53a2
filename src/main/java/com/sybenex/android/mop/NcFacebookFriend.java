package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * SYBENEX Media Open Platform의 페이스북 친구관련의 기능 모음.
 */
public class NcFacebookFriend {
    /**
     * These APIs follow the same flow as the other Facebook APIs: tag MetaData, wrap the callback,
     * validate, then delegate to FacebookFriendManager.
     */
    private static final String TAG = NcFacebookFriend.class.getSimpleName();

    /**
     * 자신과 연동된 페이스북 친구 정보 중 플레이엔씨 계정에 연동되어 있는 페이스북 친구 정보를 반환한다.
     * 
     * @param activity 액티비티
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 크기
     * @param callback 콜백 핸들러
     */
    public static void getFacebookFriends(final Activity activity, final int pageIndex, final int pageSize,
            final NcCallback callback) {
        getFacebookFriends(activity, pageIndex, pageSize, callback, null);
    }

    /**
     * 자신과 연동된 페이스북 친구 정보 중 플레이엔씨 계정에 연동되어 있는 페이스북 친구 정보를 반환한다.
     * 
     * @param activity 액티비티
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 크기
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void getFacebookFriends(final Activity activity, final int pageIndex, final int pageSize,
            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getFacebookFriends",
                NcDomain.NcFacebookFriend_GetFacebookFriends);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData);
        validator.addValidator(new NotNullValidator("activity", activity));
        // Paging is 1-based. The first page is pageIndex=1, and 0 or a negative index fails
        // validation.
        validator.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        // pageSize must be at least 1. No upper limit is set here, so the manager receives
        // whatever size was requested.
        validator.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));
        if (validator.isValid()) {
            FacebookFriendManager.get().getFacebookFriends(activity, pageIndex, pageSize, callback, metaData);
        }
    }

    /**
     * 페이스북을 통해 친구를 초대할 수 있는 페이스북 UI를 띄운다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     */
    public static void showFacebookFriendsForInvitation(final Activity activity,
            final NcCallback callback) {
        // This null binds to the String filter overload, because the third argument is an
        // NcCallback and cannot match the MetaData overload.
        showFacebookFriendsForInvitation(activity, null, callback);
    }

    /**
     * 페이스북을 통해 친구를 초대할 수 있는 페이스북 UI를 띄운다.
     * 
     * @param activity 액티비티
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void showFacebookFriendsForInvitation(final Activity activity, NcCallback callback, MetaData metaData) {
        // Forwards with a null filter, which the filter overload accepts because only activity is
        // validated there.
        showFacebookFriendsForInvitation(activity, null, callback, metaData);
    }

    /**
     * 페이스북을 통해 친구를 초대할 수 있는 페이스북 UI를 띄운다.
     * 
     * @param activity 액티비티
     * @param filter 초대할 페이스북 사용자 필터
     * @param callback 콜백 핸들러
     */
    public static void showFacebookFriendsForInvitation(final Activity activity, String filter,
            final NcCallback callback) {
        showFacebookFriendsForInvitation(activity, filter, callback, null);
    }

    /**
     * 페이스북을 통해 친구를 초대할 수 있는 페이스북 UI를 띄운다.
     * 
     * @param activity 액티비티
     * @param filter 초대할 페이스북 사용자 필터
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void showFacebookFriendsForInvitation(final Activity activity, String filter, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showFacebookFriendsForInvitation",
                NcDomain.NcFacebookFriend_ShowFacebookFriendsForInvitation);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData);
        // filter is logged but not validated, so a null or empty filter is passed on unchanged.
        validator.setLog("filter=%s", filter);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            FacebookFriendManager.get().showFacebookFriendsForInvitation(activity, filter, callback, metaData);
        }
    }

}
