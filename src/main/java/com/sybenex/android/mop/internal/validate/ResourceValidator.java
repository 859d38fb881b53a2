/*
 * Checks that a string names an existing Android resource of at least one of the types added with
 * addRescourceType or addRescourceTypes. setContext must be called before isValid; without a
 * context the check fails and the error message asks for it. isValid looks the name up once per
 * listed type through ResourceUtils, in the order the types were added, and succeeds on the first
 * nonzero resource id.
 */
package com.sybenex.android.mop.internal.validate;

import android.content.Context;

import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 리소스가 있는지 체크하는 Validator.
 */
public class ResourceValidator extends AbstractValidator<String> {

    public enum RESOURCE_TYPE {
        STRING,
        INTEGER,
        DRAWABLE,
        MIPMAP,
        LAYOUT,
        ID,
        DIMEN,
        ARRAY,
    }

    private Context mContext;

    /**
     * Types accumulate across calls and duplicates are kept. An empty list makes isValid return
     * false.
     */
    private List<RESOURCE_TYPE> mTypes = new ArrayList<>();


    public ResourceValidator(String name, String value) {
        super(name, value);
    }

    public ResourceValidator addRescourceType(RESOURCE_TYPE type) {
        mTypes.add(type);
        return this;
    }

    public ResourceValidator addRescourceTypes(List<RESOURCE_TYPE> types) {
        mTypes.addAll(types);
        return this;
    }

    @Override
    public String getDisplayErrorMessage() {
        // A missing context is reported ahead of the resource message because isValid fails
        // without looking anything up.
        if (mContext == null) {
            return "Context is null. Please call 'setContext()' before validate.";
        }
        return String.format("Can not find resource for %s(%s). ", mName, mValue);
    }

    @Override
    public String getDisplayValue() {
        return (mValue == null ? "null" : mValue.toString());
    }

    @Override
    public boolean isValid() {
        boolean result = false;
        if (mContext != null) {
            int id = 0;
            // Every enum constant has a case, so id is reassigned on each pass. Zero is the value
            // treated as not found.
            for (RESOURCE_TYPE type : mTypes) {
                switch (type) {
                    case ARRAY:
                        id = ResourceUtils.getArrayResId(mContext, mValue);
                        break;
                    case DIMEN:
                        id = ResourceUtils.getDimenResId(mContext, mValue);
                        break;
                    case ID:
                        id = ResourceUtils.getIdResId(mContext, mValue);
                        break;
                    case LAYOUT:
                        id = ResourceUtils.getLayoutResId(mContext, mValue);
                        break;
                    case MIPMAP:
                        id = ResourceUtils.getMipmapResId(mContext, mValue);
                        break;
                    case DRAWABLE:
                        id = ResourceUtils.getDrawableResId(mContext, mValue);
                        break;
                    case INTEGER:
                        id = ResourceUtils.getIntegerResId(mContext, mValue);
                        break;
                    case STRING:
                        id = ResourceUtils.getStringResId(mContext, mValue);
                        break;
                }
                // Stopping here means later types are not looked up once one of them matches.
                if (id != 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public ResourceValidator setContext(Context context) {
        this.mContext = context;
        return this;
    }
}
