package com.sybenex.android.mop.apigate.model;

import android.util.SparseArray;

/**
 * The share of API calls to log, in percent: one rate for all, and rates for single API domains.
 */
public class ScvMonitoring {

    private final float mRate;
    private final SparseArray<Float> mSpecialApiRates;

    public ScvMonitoring(float rate, SparseArray<Float> specialApiRates) {
        mRate = rate;
        mSpecialApiRates = specialApiRates;
    }

    public float getRate() {
        return mRate;
    }

    public SparseArray<Float> getSpecialApiRates() {
        return mSpecialApiRates;
    }
}
