package com.sybenex.android.mop;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Arrays;

/**
 * SYBENEX Media Open Platform의 페이스북 SDK 기능 모음.
 */
public class NcFacebookSdk {
    private static final String TAG = NcFacebookSdk.class.getSimpleName();

    /**
     * 페이스북 SDK를 초기화 한다. (email 권한은 기본 설정된다.)
     */
    public static void initialize() {
        // With no arguments, only the "email" read permission is requested.
        initialize(new String[] {"email"});
    }


    /**
     * 페이스북 SDK를 지정된 권한으로 초기화 한다.
     *
     * @param readPermissions 읽기 권한
     */
    public static void initialize(String[] readPermissions) {
        initialize(readPermissions, null);
    }

    /**
     * 페이스북 SDK를 지정된 권한으로 초기화 한다.
     *
     * @param readPermissions 읽기 권한
     */
    public static void initialize(String[] readPermissions, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcFacebookSdk_Initialize);

        Validate validator = new Validate(metaData);
        // Arrays.toString prints "null" for a null array, so a null readPermissions is logged
        // before notNull checks it below.
        validator.setLog("readPermissions=%s", Arrays.toString(readPermissions));
        if (validator.isValid()) {
            LogUtils.force(TAG, "initialize[sdkVersion=%s, readPermissions=%s]", FacebookBridge.get().getSdkVersion(),
                    Arrays.toString(readPermissions));
            NcPlatformSdk.notNull(readPermissions, "readPermissions");

            // 매니저 초기화
            FacebookAuthManager.get();
            FacebookFriendManager.get();
            FacebookUserManager.get();
            FacebookAppEventLoggerManager.get();

            // 페이스북 읽기 권한 설정
            FacebookBridge.get().setReadPermissions(readPermissions);

            // This point is reached only when validation passes. This API has no callback, so end
            // is called directly here.
            ApiLogManager.get().end(metaData);
        }
    }
}
