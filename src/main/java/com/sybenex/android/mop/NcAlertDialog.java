package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain notice with a title, a message and one button; a null listener just closes it.
 */
class NcAlertDialog {

    private final AlertDialog.Builder mBuilder;

    NcAlertDialog(Activity activity) {
        mBuilder = new AlertDialog.Builder(activity);
    }

    void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    void setMessage(String message) {
        mBuilder.setMessage(message);
    }

    void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
    }

    void show() {
        mBuilder.show();
    }
}
