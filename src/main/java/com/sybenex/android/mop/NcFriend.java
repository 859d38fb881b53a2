package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * SYBENEX Media Open Platform의 플레이엔씨 친구 관련의 기능 모음.
 */
public class NcFriend {
    private static final String TAG = NcFriend.class.getSimpleName();

    /**
     * The constructor is private because the class only holds static APIs and is never
     * instantiated.
     */
    private NcFriend() {}

    /**
     * 플레이엔씨 친구 목록을 반환한다.
     * 
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 크기
     * @param callback 콜백 핸들러
     */
    public static void getPlayncFriends(int pageIndex, int pageSize, final NcCallback callback) {
        getPlayncFriends(pageIndex, pageSize, callback, null);
    }

    /**
     * 플레이엔씨 친구 목록을 반환한다.
     * 
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 크기
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void getPlayncFriends(int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getPlayncFriends", NcDomain.NcFriend_GetPlayncFriends);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData);
        // Paging is 1-based. pageIndex=2 with pageSize=10 asks for the second page of ten, and a
        // pageIndex of 0 fails validation.
        validator.addValidator(new RangeValidator("pageIndex", pageIndex).setMin(1));
        // No upper bound on pageSize is set here.
        validator.addValidator(new RangeValidator("pageSize", pageSize).setMin(1));
        if (validator.isValid()) {
            FriendManager.get().getPlayncFriends(pageIndex, pageSize, callback, metaData);
        }
    }

}
