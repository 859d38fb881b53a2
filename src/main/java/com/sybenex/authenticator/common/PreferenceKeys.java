package com.sybenex.authenticator.common;

/**
 * Preference key names. A value saved under one string is not found after that string changes, so
 * treat these values as fixed.
 */
public  final class PreferenceKeys {

    private  PreferenceKeys() {
        // 외부 인스턴스화 방지
    }

    public static final PreferenceKeys INSTANCE = new PreferenceKeys();

    private static final String rpServerHostKey = "RP_SERVER_HOST";
    private static final String languageKey = "LANGUAGE";

    /**
     * The getters return these private fields unchanged, and nothing in this class reassigns them.
     */
    private static String deviceTokenKey = "DEVICE_TOKEN";
    private static String gcmExtraKey = "GCM_EXTRA_DATA";

    private static String sendInstallLogKey = "SEND_INSTALL_LOG";
    private static String historyLastClickUserIdKey = "HISTORY_LAST_CLICK_USER_ID";
    private static String permissionDialogShownKey = "PERMISSION_DIALOG_SHOWN";

    public String getDeviceTokenKey() { return deviceTokenKey; }

    public String getGcmExtraKey() {
        return gcmExtraKey;
    }

    public String getHistoryLastClickUserIdKey() {
        return historyLastClickUserIdKey;
    }

    public String getPermissionDialogShownKey() {
        return permissionDialogShownKey;
    }

    public String getSendInstallLogKey() {
        return sendInstallLogKey;
    }
}
