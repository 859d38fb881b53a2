package com.sybenex.android.mop;

/**
 * The token an API request is sent with: the app's own (no value) or a user session. The type's
 * code goes into the JWT "typ" claim.
 */
public class NcAccessToken {

    public enum Type {
        APP(1),
        SESSION(2);

        private final int mCode;

        Type(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private final Type mType;
    private final String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
