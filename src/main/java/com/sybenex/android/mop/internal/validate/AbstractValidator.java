package com.sybenex.android.mop.internal.validate;

/**
 * One named parameter check of a public API call.
 */
public abstract class AbstractValidator<T> {

    protected String mName;
    protected T mValue;

    public AbstractValidator(String name, T value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    /**
     * The value as it is written into a log or error object.
     */
    public Object getJsonValue() {
        return mValue;
    }

    public abstract boolean isValid();

    public abstract String getDisplayErrorMessage();

    public abstract String getDisplayValue();
}
