/*
 * Holds app-wide session and locale values in static fields. Static setters write them, and a mix
 * of static getters and instance getters reads them. The constructor is private, so INSTANCE is
 * the only object, and its getters read the same static fields that the static setters write.
 */
package com.sybenex.authenticator.common;

/**
 * 앱 전역 설정 값 보관 클래스
 */
public final class AppSettings {

    private AppSettings() {
        // 외부 인스턴스화 방지
    }

    public static final AppSettings INSTANCE = new AppSettings();

    /**
     * All fields are static, so every reference shares one set of values. enabled (and isEnabled,
     * its copy for Kotlin readers) starts true; the other booleans start false, the int starts at 0
     * and the strings start null.
     */
    private static boolean enabled = true;
    public static boolean isEnabled = enabled;

    public static void setEnabled(boolean value) {
        // The chained assignment writes value to both the private flag and the public isEnabled
        // copy, which keeps them equal. Assigning isEnabled directly would leave isEnabled()
        // returning the old value.
        enabled = isEnabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * state stays 0 until setState runs. region and language stay null until their setters run,
     * and nothing in this class fills them in.
     */
    private static int state;
    private static String region;
    private static String language;

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }

    public static String userId;
    private static String deviceId;
    private static boolean loggedIn;
    public static String phone;
    private static String email;
    private static String accountName;
    private static String token;
    private static String serverUrl;
    public static String gameAgreementUrl, privacyUrl;

    public static void setUserId(String value) {
        userId = value;
    }

    /**
     * This is an instance getter over a static field, so it is called as
     * AppSettings.INSTANCE.getUserId(). It returns the value from the last setUserId call, or null
     * if none has been made.
     */
    public String getUserId() {
        return userId;
    }

    public static void setDeviceId(String value) {
        deviceId = gameAgreementUrl = value;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public static void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setPhone(String value) {
        phone = value;
    }

    public String getPhone() {
        return phone;
    }

    public static void setEmail(String value) {
        email = value;
    }

    public String getEmail() {
        return email;
    }

    public static void setAccountName(String value) {
        accountName = privacyUrl = value;
    }

    public String getAccountName() {
        return accountName;
    }

    public static void setToken(String value) {
        token = value;
    }

    public String getToken() {
        return token;
    }

    public static void setServerUrl(String value) {
        serverUrl = value;
    }

    /**
     * Unlike most getters here, this one is static, so callers read it from the class without
     * going through INSTANCE.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    // ========== Language / Region ==========

    public static void setRegion(String value) {
        region = value;
    }

    public String getRegion() {
        return region;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public String getLanguage() {
        return language;
    }
}
