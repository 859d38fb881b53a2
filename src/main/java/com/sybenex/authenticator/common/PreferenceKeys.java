/*
 * Defines string keys for stored preferences. The keys live in static fields and are read through
 * a mix of static and instance getters.
 */
package com.sybenex.authenticator.common;

public  final class PreferenceKeys {

    private  PreferenceKeys() {
        // 외부 인스턴스화 방지
    }

    public static final PreferenceKeys INSTANCE = new PreferenceKeys();

    /**
     * rpServerHostKey and languageKey are private constants with no getter, so nothing outside
     * this class reads them.
     */
    private static final String rpServerHostKey = "RP_SERVER_HOST";
    private static final String languageKey = "LANGUAGE";

    /**
     * The getters return these fields unchanged, and nothing in this class reassigns them.
     */
    private static String deviceTokenKey = "DEVICE_TOKEN";
    public static String gcmExtraKey = "GCM_EXTRA_DATA";

    private static String sendInstallLogKey = "SEND_INSTALL_LOG";
    public static String historyLastClickUserIdKey = "HISTORY_LAST_CLICK_USER_ID";
    public static String permissionDialogShownKey = "PERMISSION_DIALOG_SHOWN";

    /**
     * This getter, getPermissionDialogShownKey and getSendInstallLogKey are static and are called
     * on the class. getGcmExtraKey and getHistoryLastClickUserIdKey are instance getters and need
     * INSTANCE.
     */
    public static String getDeviceTokenKey() { return deviceTokenKey; }

    public String getGcmExtraKey() {
        return gcmExtraKey;
    }

    public String getHistoryLastClickUserIdKey() {
        return historyLastClickUserIdKey;
    }

    public static String getPermissionDialogShownKey() {
        return permissionDialogShownKey;
    }

    public static String getSendInstallLogKey() {
        return sendInstallLogKey;
    }
}
