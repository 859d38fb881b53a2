/*
 * Checks that an Integer argument lies within optional inclusive bounds, set by chaining setMin
 * and setMax after construction. A bound left null is not checked, so with neither bound set any
 * non-null value passes.
 */
package com.sybenex.android.mop.internal.validate;

/**
 * Range Validator.
 */
public class RangeValidator extends AbstractValidator<Integer> {

    /**
     * Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 are valid while 0 and
     * 11 are not.
     */
    private Integer mMax;
    private Integer mMin;

    public RangeValidator(String name, Integer value) {
        super(name, value);
    }

    @Override
    public String getDisplayErrorMessage() {
        String errorMessage = null;
        if (mValue == null) {
            errorMessage = String.format("Argument %s cannot be null.", mName);
        } else {
            int value = mValue;
            // When both bounds are set, either violation gives the between message. For example,
            // min 1, max 10 and value 0 yield 'Argument n is 0. Must be between 1 and 10.'. The
            // last branch is reached only for a value that passes.
            if (mMin != null && mMax != null && (mMin > value || mMax < value)) {
                errorMessage = String.format("Argument %s is %s. Must be between %s and %s.", mName, mValue, mMin, mMax);
            } else if (mMin != null && mMin > value) {
                errorMessage = String.format("Argument %s is %s. Must be greater than or equal to %s.", mName, mValue, mMin);
            } else if (mMax != null && mMax < value) {
                errorMessage = String.format("Argument %s is %s. Must be less than or equal to %s.", mName, mValue, mMax);
            } else {
                errorMessage = String.format("Argument %s is %s.", mName, mValue);
            }
        }
        return errorMessage;
    }

    @Override
    public String getDisplayValue() {
        return String.valueOf(mValue);
    }

    @Override
    public boolean isValid() {
        if (mValue == null) {
            return false;
        }
        int value = mValue;
        boolean min = true;
        boolean max = true;

        if (mMin != null && mMin > value) {
            min = false;
        }

        if (mMax != null && mMax < value) {
            max = false;
        }

        return min && max;
    }

    public RangeValidator setMax(Integer value) {
        mMax = value;
        return this;
    }

    public RangeValidator setMin(Integer value) {
        mMin = value;
        return this;
    }
}
