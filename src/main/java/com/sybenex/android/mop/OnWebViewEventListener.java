package com.sybenex.android.mop;

/**
 * Receives the values that a web page sends through ncmop://custom_value?values=...
 */
public interface OnWebViewEventListener {
    void onCustomValueEvent(String values);
}
