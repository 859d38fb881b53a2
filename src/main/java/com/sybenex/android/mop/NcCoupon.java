package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcCoupon {
    private static final String TAG = NcCoupon.class.getSimpleName();

    /**
     * 쿠폰을 소멸한다.
     * @param couponKey 소멸하고자 하는 쿠폰 키 값
     * @param gameServerId 아이템의 수령을 요청하는 캐릭터가 소속되어 있는 게임서버 ID
     * @param characterKey 아이템의 수령을 요청하는 캐릭터의 키 값
     * @param characterName 아이템 수령을 요청하는 캐릭터의 명
     * @param callback 쿠폰의 사용 처리 결과가 전달되는 콜백
     */
    public static void consumeCoupon(String couponKey, Short gameServerId, String characterKey, String characterName,
                                     NcCallback callback) {
        consumeCoupon(couponKey, gameServerId, characterKey, characterName, callback, null);
    }

    /** @exclude */
    public static void consumeCoupon(String couponKey, Short gameServerId, String characterKey, String characterName,
                                     NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "consumeCoupon",
                NcDomain.NcCoupon_ConsumeCoupon);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // couponKey is the only argument validated, and it is left out of the log line.
        // gameServerId, characterKey and characterName may be null.
        validate.setLog("gameServerId=%s, characterKey=%s, characterName=%s", gameServerId, characterKey, characterName);
        validate.addValidator(new NotEmptyValidator("couponKey", couponKey));
        if (validate.isValid() == false)
            return;

        CouponManager.get().consumeCoupon(couponKey, gameServerId, characterKey, characterName, callback, metaData);
    }

    /**
     * 사용자가 자신이 사용한 모든 쿠폰의 정보를 조회한다.
     *
     * @param page 조회할 페이지 번호 (1 이상)
     * @param size 한 페이지에 노출할 쿠폰의 개수 (1 이상)
     * @param callback 조회한 쿠폰 정보의 결과가 전달되는 콜백
     */
    public static void getConsumedCoupons(int page, int size, NcCallback callback) {
        getConsumedCoupons(page, size, callback, null);
    }

    /** @exclude */
    public static void getConsumedCoupons(int page, int size, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConsumedCoupons",
                NcDomain.NcCoupon_GetConsumedCoupons);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // page and size must each be at least 1, with no upper bound. For example, page 0 or size
        // 0 stops the call before CouponManager runs. The validators are named pageIndex and
        // pageSize, not after the parameters.
        validate.addValidator(new RangeValidator("pageIndex", page).setMin(1));
        validate.addValidator(new RangeValidator("pageSize", size).setMin(1));

        if (validate.isValid() == false)
            return;

        CouponManager.get().getConsumedCoupons(page, size, callback, metaData);
    }
}
