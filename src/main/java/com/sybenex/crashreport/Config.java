/*
 * Holds process-wide mutable settings: the app id, server URLs and the key names read from the
 * server-properties JSON. crashUrl and runInfoUrl are built from serverUrl once, at class load, so
 * changing serverUrl alone leaves them pointing at the old server; initializeWithContext sets all
 * three together.
 */
package com.sybenex.crashreport;

public final class Config {

    /**
     * 게임 앱식별자
     */
    public static String appId = "";

    /**
     * 리포트등 서버주소
     */
    public static String serverUrl = "https://crash-report.example";

    /**
     * 크래시 서버주소
     */
    public static String crashUrl = serverUrl + "/cr/v1.0/crash/";

    /**
     * 실행 정보 서버주소
     */
    public static String runInfoUrl = serverUrl + "/cr/v1.0/run-info/";

    /**
     * 크래쉬 발송 빈도 (1 ~ 100)
     */
    public static String samplingRateKey = "samplingRate";

    /**
     * 서버통신으로 구분하는 앱의 모드값 (dev, live)
     */
    public static String isLiveKey = "isLive";

    /**
     * Names the boolean property that makes applyServerProperties skip setup on blocked emulators.
     */
    public static String skipBadEmulatorsKey = "skipBadEmulators";

    public enum VM_TYPE {
        Unknown(0),
        RealDevice(1),
        NoxAppPlayer(10),
        MOMO(11),
        MEMU(12),
        Bluestack(13),
        Remix(14),
        AndroVM(15),
        Windroye(16),
        Genymotion(17),
        TTVM(18),
        VMWare(19),
        VBox(20),
        NotYetAdded(10000);

        private final long value;
        VM_TYPE(long value) {
            this.value = value;
        }

        public long getValue() { return value; }
        /**
         * Searches the constants one by one and returns null for any value not listed. For
         * example, the 10001 and 10002 results of detectVmType both map to null.
         */
        public static VM_TYPE fromValue(long value) {
            for (VM_TYPE v : values()) {
                if (v.getValue() == value)
                    return v;
            }
            return null;
        }
    }

}
