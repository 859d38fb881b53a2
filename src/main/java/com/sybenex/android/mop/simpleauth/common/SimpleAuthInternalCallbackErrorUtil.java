/*
 * Builds an error argument array: false first, then the message, then the error code, then any
 * extra params in order.
 */
package com.sybenex.android.mop.simpleauth.common;

public class SimpleAuthInternalCallbackErrorUtil {
    public static Object[] makeInternalCallbackError(String message, int errorCode, Object... params) {
        Object errorParams[];

        // Example: ("timeout", 3, a, b) gives {false, "timeout", 3, a, b}; null or no extra params
        // gives the three-element array.
        if(params!=null && params.length>0) {
            errorParams = new Object[params.length+3];
            errorParams[0] = false;
            errorParams[1] = message;
            errorParams[2] = errorCode;

            int start = 3;
            for(int i=0; i<params.length; i++) {
                errorParams[start++] = params[i];
            }
        } else {
            errorParams = new Object[] { false, message, errorCode };
        }

        return errorParams;
    }
}
