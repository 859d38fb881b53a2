/*
 * Reads the Build fields and checks them in a fixed order, returning the first emulator type whose
 * rule matches.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.os.Build;

/**
 * Tells from the build properties whether the app runs on a known emulator.
 */
public class EmulatorDetector {

    public enum EmulatorType {
        GENYMOTION("Genymotion"),
        ANDROID_SDK("AndroidSdkEmulator"),
        NOX("Nox");

        private final String mEmulatorName;

        EmulatorType(String emulatorName) {
            mEmulatorName = emulatorName;
        }

        public String getEmulatorName() {
            return mEmulatorName;
        }
    }

    private EmulatorDetector() {
    }

    public static EmulatorDetector get(Context context) {
        return new EmulatorDetector();
    }

    /**
     * The emulator found, or null on a device.
     */
    public EmulatorType detect() {
        // String.valueOf turns a null Build field into the text "null", so none of the checks
        // below throw.
        String manufacturer = String.valueOf(Build.MANUFACTURER);
        String model = String.valueOf(Build.MODEL);
        // Product and board are lowercased, so their matches ignore case; manufacturer, model and
        // fingerprint are matched exactly as written.
        String product = String.valueOf(Build.PRODUCT).toLowerCase();
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        // Order matters: a build that matches several rules is reported by the first. For example,
        // a manufacturer match wins even when the fingerprint starts with generic.
        if (manufacturer.contains("Genymotion")) {
            return EmulatorType.GENYMOTION;
        }
        if (product.contains("nox") || String.valueOf(Build.BOARD).toLowerCase().contains("nox")) {
            return EmulatorType.NOX;
        }
        if (fingerprint.startsWith("generic") || model.contains("Android SDK built for")
                || model.contains("Emulator") || product.startsWith("sdk_gphone")) {
            return EmulatorType.ANDROID_SDK;
        }
        return null;
    }
}
