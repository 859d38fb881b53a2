/*
 * Only the thirteen step codes can be read from outside this class, each through an instance
 * getter on INSTANCE. Ten of them are also public static fields. The other named codes are private
 * constants with no getter. The step codes are not consecutive: they sit between the private
 * codes, so stepFourCode is 107, pauseCode takes 108, and stepFiveCode is 109.
 */
package com.sybenex.authenticator.common;

/**
 * Holds integer result codes from 101 to 140, read through the getters on INSTANCE or as fields.
 */
public final class ResultCodes {
    private ResultCodes() {
        // prevent external instantiation
    }
    public static final ResultCodes INSTANCE = new ResultCodes();
    /**
     * The getters are instance methods over static fields, so callers write
     * ResultCodes.INSTANCE.getStepOneCode().
     */
    public int getStepOneCode() {
        return stepOneCode;
    }

    public int getStepTwoCode() {
        return stepTwoCode;
    }

    public int getStepThreeCode() {
        return stepThreeCode;
    }

    public int getStepFourCode() {
        return stepFourCode;
    }

    public int getStepFiveCode() {
        return stepFiveCode;
    }

    public int getStepSixCode() {
        return stepSixCode;
    }
    public int getStepSevenCode() {
        return stepSevenCode;
    }
    public int getStepEightCode() {
        return stepEightCode;
    }

    /**
     * Every value from 101 to 137 appears exactly once across these fields. A new code must
     * therefore not reuse any number in that range.
     */
    private static final int openCode = 101;
    private static final int closeCode = 102;
    private static final int resetCode = 103;
    public static int stepOneCode = 104;
    public static int stepTwoCode = 105;
    public static int stepThreeCode = 106;
    public static int stepFourCode = 107;
    private static final int pauseCode = 108;
    public static int stepFiveCode = 109;
    private static final int stopCode = 110;
    public static int stepSixCode = 111;
    private static final int connectCode = 112;
    private static final int disconnectCode = 113;
    private static final int readCode = 114;
    private static final int writeCode = 115;
    private static final int flushCode = 116;
    private static final int seekCode = 117;
    /**
     * stepSevenCode, stepEightCode and stepNineCode are private, so callers can reach 118, 125 and
     * 126 only through their getters.
     */
    private static int stepSevenCode = 118;
    private static final int playCode = 119;
    private static final int recordCode = 120;
    private static final int muteCode = 121;
    private static final int unmuteCode = 122;
    private static final int lockCode = 123;
    private static final int unlockCode = 124;
    private static int stepEightCode = 125;
    private static int stepNineCode = 126;
    private static final int rollbackCode = 127;
    public static int stepTenCode = 128;
    private static final int commitCode = 129;
    private static final int queueCode = 130;
    private static final int dequeueCode = 131;
    private static final int enableCode = 132;
    private static final int disableCode = 133;
    private static final int resizeCode = 134;
    private static final int rotateCode = 135;
    public static int stepElevenCode = 136;
    public static int stepTwelveCode = 137;
    /**
     * stepThirteenCode jumps to 140, and no field in this class holds 138 or 139.
     */
    public static int stepThirteenCode = 140;

    public int getStepNineCode() { return stepNineCode; }
    public int getStepTenCode() { return stepTenCode; }
    public int getStepElevenCode() { return stepElevenCode; }
    public int getStepTwelveCode() { return stepTwelveCode; }

    public int getStepThirteenCode() {
        return stepThirteenCode;
    }
}
