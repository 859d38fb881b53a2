/*
 * Sets up the Google integration: logs the SDK version and permissions, touches each Google
 * manager singleton, then passes the read permissions to GoogleBridge and closes the API log
 * entry. The no-argument overload requests only "email".
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Arrays;

public class NcGoogleSdk {
    private static final String TAG = NcGoogleSdk.class.getSimpleName();

    public static void initialize() {
        initialize(new String[]{"email"});
    }

    public static void initialize(String[] readPermissions) {
        initialize(readPermissions, null);
    }

    public static void initialize(String[] readPermissions, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "initialize", NcDomain.NcGoogleSdk_Initialize);

        Validate v = new Validate(meta);
        v.setLog("readPermissions=%s", Arrays.toString(readPermissions));
        if (v.isValid()) {
            LogUtils.force(TAG, "initialize[sdkVersion=%s, readPermissions=%s]", GoogleBridge.get().getSdkVersion(), Arrays.toString(readPermissions));

            // Logging can run first because Arrays.toString accepts null and prints "null"; this
            // notNull check comes after it and before setReadPermissions.
            NcPlatformSdk.notNull(readPermissions, "readPermissions");

            GoogleAuthManager.get();
            GoogleAchievementManager.get();
            GoogleLeaderboardManager.get();

            GoogleBridge.get().setReadPermissions(readPermissions);

            ApiLogManager.get().end(meta);
        }
    }
}
