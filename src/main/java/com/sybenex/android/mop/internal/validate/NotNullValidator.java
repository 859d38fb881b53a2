/*
 * Valid for any non-null value, with an error message built from the parameter name.
 */
package com.sybenex.android.mop.internal.validate;

/**
 * Valid when the value is not null.
 */
public class NotNullValidator extends AbstractValidator<Object> {

    public NotNullValidator(String name, Object value) {
        super(name, value);
    }

    @Override
    public boolean isValid() {
        return mValue != null;
    }

    @Override
    public String getDisplayErrorMessage() {
        // Example: a parameter named callback gives "callback is null".
        return mName + " is null";
    }

    @Override
    public String getDisplayValue() {
        return String.valueOf(mValue);
    }
}
