/*
 * Extends Checkable with adding and removing callbacks told of checked changes; CustomRadioGroup
 * registers one on each checkable child.
 */
package com.sybenex.authenticator.ui.custom;

import android.view.View;
import android.widget.Checkable;

public interface ListenableCheckable extends Checkable {

    public interface CheckedChangeCallback {
        void onCheckedChanged(View checkableView, boolean isChecked);
    }

    void addCheckedChangeListener(CheckedChangeCallback checkedChangeCallback);

    void removeCheckedChangeListener(CheckedChangeCallback checkedChangeCallback);
}
