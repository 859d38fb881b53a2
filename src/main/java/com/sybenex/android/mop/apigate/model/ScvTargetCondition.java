package com.sybenex.android.mop.apigate.model;

/**
 * One condition of a target: a type (USER_ID, GAME_ACCOUNT_ID, ADID, UDID or MAC) and its value.
 */
public class ScvTargetCondition {

    private final String mType;
    private final String mValue;

    public ScvTargetCondition(String type, String value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
