/*
 * Groups integer codes in two kinds: negative error codes on the outer class, banded by thousands
 * (-1xxx through -6xxx), and positive codes in three nested holder classes. Each class has a
 * private constructor and a single INSTANCE. Most values are read through instance getters on
 * INSTANCE, but getTokenErrorCode and getDeviceErrorCode are static. Many fields are public and
 * non-final, so a direct assignment anywhere changes what the matching getter returns.
 */
package com.sybenex.authenticator.common;

public final class ErrorCodes {

    private ErrorCodes() {
    }

    public static final ErrorCodes INSTANCE = new ErrorCodes();


    /**
     * These fields are never reassigned in this class, so each getter always returns its initial
     * value. Being negative keeps them apart from the positive codes in the nested
     * classes.
     */
    public static int networkErrorCode = -1001;
    public static int timeoutErrorCode = -1002;
    public static int serverErrorCode = -1003;
    public static int invalidInputCode = -2001;
    public static int invalidCredentialCode = -2002;
    private static int accountLoockedCode = -2003;
    /**
     * This final field is a copy of the private field, taken when the class loads. The private
     * field is never reassigned, so both this field and getAccountLockedCode give -2003. Because
     * its source is not a constant, accountLockedCode is not a compile-time constant and cannot be
     * a switch case label.
     */
    public static final int accountLockedCode = accountLoockedCode;
    /**
     * pendingCode, expiredCode and conflictCode are private and have no getter, so code outside
     * this class cannot read them.
     */
    private static final int pendingCode = -3001;
    private static final int expiredCode = -3002;
    private static int tokenErrorCode = -4001;
    private static int deviceErrorCode = -5001;
    private static final int conflictCode = -5002;

    /**
     * The -6xxx band runs from -6001 to -6004, with a public field and an instance getter for each
     * value.
     */
    public static int databaseErrorCode = -6001;
    public static int storageErrorCode = -6002;
    public static int cryptoErrorCode = -6003;
    public static int unknownErrorCode = -6004;

    public int getNetworkErrorCode() { return networkErrorCode; }
    public int getTimeoutErrorCode() { return timeoutErrorCode; }
    public int getServerErrorCode() { return serverErrorCode; }
    public int getInvalidInputCode() { return invalidInputCode; }
    public int getInvalidCredentialCode() { return invalidCredentialCode; }

    public int getAccountLockedCode() {
        return accountLoockedCode;
    }

    /**
     * This getter is static, so it is called on the class rather than on INSTANCE. tokenErrorCode
     * is private and never reassigned, so the call returns -4001.
     */
    public static int getTokenErrorCode() {
        return tokenErrorCode;
    }

    public static int getDeviceErrorCode() {
        return deviceErrorCode;
    }

    public int getDatabaseErrorCode() {
        return databaseErrorCode;
    }

    public int getStorageErrorCode() {
        return storageErrorCode;
    }

    public int getCryptoErrorCode() {
        return cryptoErrorCode;
    }

    public int getUnknownErrorCode() {
        return unknownErrorCode;
    }

    // ========== Protocol/Client/Api Codes ==========

    /**
     * Protocol Codes nested class
     */
    public static final class ProtocolCodes {
        /**
         * Each nested class has a private constructor and a single INSTANCE, and its values are
         * read through getters or, from Kotlin, as fields.
         */
        private ProtocolCodes() {
        }

        public static final ProtocolCodes INSTANCE = new ProtocolCodes();

        public int getProtocolCode() {
            return protocolCode;
        }

        /**
         * The field is public and non-final, so assigning it from any caller changes what
         * getProtocolCode returns.
         */
        public static int protocolCode = 100108;
    }


    /**
     * Client Codes nested class
     */
    public static final class ClientCodes {
        private ClientCodes() {
        }

        public static final ClientCodes INSTANCE = new ClientCodes();

        public int getClientCode() {
            return clientCode;
        }

        public static int clientCode = 10404;
    }

    /**
     * Api Codes nested class
     */
    public static final class ApiCodes {
        private ApiCodes() {
        }

        public static final ApiCodes INSTANCE = new ApiCodes();

        public int getLoginCode() {
            return loginCode;
        }

        public int getLogoutCode() {
            return logoutCode;
        }

        public int getSignupCode() {
            return signupCode;
        }

        public int getProfileCode() {
            return profileCode;
        }

        public int getPasswordCode() {
            return passwordCode;
        }

        public int getOtpCode() {
            return otpCode;
        }

        public int getPushCode() {
            return pushCode;
        }

        public int getSyncCode() {
            return syncCode;
        }

        public int getRefreshCode() {
            return refreshCode;
        }

        public int getDeleteCode() {
            return deleteCode;
        }

        public int getVerifyCode() {
            return verifyCode;
        }

        /**
         * The codes climb from 3746 to 12012. Within the 12000 range no field holds 12001, 12002,
         * 12004, 12006 or 12010, so a new code should avoid clashing with the ones that do exist.
         */
        public static int loginCode = 3746;
        public static int logoutCode = 3764;
        public static int signupCode = 6411;
        public static int profileCode = 11904;
        public static int passwordCode = 11906;
        public static int otpCode = 12000;
        public static int pushCode = 12003;
        public static int syncCode = 12005;
        /**
         * cancelCode and resumeCode are private constants with no getter, so code outside ApiCodes
         * cannot read them.
         */
        private static final int cancelCode = 12007;
        private static final int resumeCode = 12008;
        public static int refreshCode = 12009;
        public static int deleteCode = 12011;
        public static int verifyCode = 12012;
    }
}
