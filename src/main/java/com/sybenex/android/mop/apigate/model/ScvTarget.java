package com.sybenex.android.mop.apigate.model;

import java.util.ArrayList;

/**
 * A logging target: a user or device that matches all of its conditions.
 */
public class ScvTarget {

    private final ArrayList<ScvTargetCondition> mConditionList;

    public ScvTarget(ArrayList<ScvTargetCondition> conditionList) {
        mConditionList = conditionList;
    }

    public ArrayList<ScvTargetCondition> getConditionList() {
        return mConditionList;
    }
}
