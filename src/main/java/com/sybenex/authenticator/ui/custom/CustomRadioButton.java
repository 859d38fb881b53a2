/*
 * Builds a radio-style control from an inflated icon and title whose image and text color swap
 * with its checked state. Styled attributes give the title, both icons and both colors; they are
 * read before the views are inflated and styled. A touch handler installed on the view itself
 * checks the button on press and fires the stored click listener on release. The public touch and
 * click setters only store listeners, which this handler then calls. Every real change of checked
 * state notifies the registered callbacks and then restyles.
 */
package com.sybenex.authenticator.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenex.authenticator.R;

import java.util.ArrayList;

public class CustomRadioButton extends RelativeLayout implements ListenableCheckable {
    private ArrayList<CheckedChangeCallback> checkListeners;
    private int checkedIconRes;
    private int checkedTextColor;
    private boolean checked;
    private View.OnClickListener clickListener;
    private ImageView iconView;
    private String title;
    private TextView titleView;
    private View.OnTouchListener touchListener;
    private int uncheckedIconRes;
    private int uncheckedTextColor;

    // Checks the button on press and reports a click on release.
    private final class TouchListener implements View.OnTouchListener {
        private TouchListener() {
        }

        /**
         * Action 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP; other actions only reach the
         * outside listener. Returning true consumes every event, so the view's own click handling
         * never runs and clicks come only from onRelease.
         */
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case 0:
                    CustomRadioButton.this.onPress(event);
                    break;
                case 1:
                    CustomRadioButton.this.onRelease(event);
                    break;
            }
            if (CustomRadioButton.this.touchListener != null) {
                CustomRadioButton.this.touchListener.onTouch(view, event);
            }
            return true;
        }
    }

    public CustomRadioButton(Context context) {
        super(context);
        this.checkListeners = new ArrayList();
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checkListeners = new ArrayList();
        readAttributes(attrs);
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.checkListeners = new ArrayList();
        readAttributes(attrs);
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.checkListeners = new ArrayList();
        readAttributes(attrs);
        init();
    }

    private void readAttributes(AttributeSet attrs) {
        // A missing icon defaults to resource 0 and a missing color to -1, which as a color int is
        // opaque white.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomRadioButton, 0, 0);
        try {
            this.title = a.getString(R.styleable.CustomRadioButton_buttonTitle);
            this.checkedIconRes = a.getResourceId(R.styleable.CustomRadioButton_iconChecked, 0);
            this.uncheckedIconRes = a.getResourceId(R.styleable.CustomRadioButton_iconUnchecked, 0);
            this.checkedTextColor = a.getColor(R.styleable.CustomRadioButton_textColorChecked, -1);
            this.uncheckedTextColor = a.getColor(R.styleable.CustomRadioButton_textColorUnchecked, -1);
        } finally {
            a.recycle();
        }
    }

    private void onPress(MotionEvent event) {
        // Only ever checks, so pressing a button that is already checked changes nothing and a
        // touch never unchecks it.
        setChecked(true);
    }

    private void onRelease(MotionEvent event) {
        // Fires on every release, wherever the finger ends up.
        if (this.clickListener != null) {
            this.clickListener.onClick(this);
        }
    }

    private void init() {
        inflateViews();
        applyAttributes();
        installTouchListener();
    }

    private void installTouchListener() {
        // Goes to the superclass because this class's own setOnTouchListener only stores the
        // outside listener.
        super.setOnTouchListener(new TouchListener());
    }

    protected void inflateViews() {
        // Attaches the layout to this view, so the icon and title are found among its own
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.custom_language_radio_button, this, true);
        this.iconView = (ImageView) findViewById(R.id.img_icon);
        this.titleView = (TextView) findViewById(R.id.txt_title);
    }

    public void addCheckedChangeListener(CheckedChangeCallback listener) {
        this.checkListeners.add(listener);
    }

    protected void applyAttributes() {
        if (this.iconView != null) {
            this.iconView.setImageResource(this.uncheckedIconRes);
        }
        // A 0 color is skipped. With the -1 default the title turns white unless the attribute
        // sets another color; without attributes the field stays 0 and the layout's color is kept.
        if (this.uncheckedTextColor != 0) {
            this.titleView.setTextColor(this.uncheckedTextColor);
        }
        this.titleView.setText(this.title);
    }

    public void removeCheckedChangeListener(CheckedChangeCallback listener) {
        this.checkListeners.remove(listener);
    }

    public void applyCheckedStyle() {
        this.iconView.setImageResource(this.checkedIconRes);
        this.titleView.setTextColor(this.checkedTextColor);
    }

    public void applyUncheckedStyle() {
        this.iconView.setImageResource(this.uncheckedIconRes);
        this.titleView.setTextColor(this.uncheckedTextColor);
    }

    public OnTouchListener getOnTouchListener() {
        return this.touchListener;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean b) {
        // Acts only on a real change. The new value is stored before the callbacks run, so
        // isChecked() inside a callback already returns it, and restyling happens after all
        // callbacks.
        if (this.checked != b) {
            this.checked = b;
            if (!this.checkListeners.isEmpty()) {
                for (int i = 0; i < this.checkListeners.size(); i++) {
                    ((CheckedChangeCallback) this.checkListeners.get(i)).onCheckedChanged(this, this.checked);
                }
            }
            if (this.checked) {
                applyCheckedStyle();
            } else {
                applyUncheckedStyle();
            }
        }
    }

    public void setOnClickListener(OnClickListener l) {
        // Stored only, not passed to View, so the listener runs solely from onRelease.
        this.clickListener = l;
    }

    public void setOnTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    public void setTitle(String t) {
        this.title = t;
        if (this.titleView != null) {
            this.titleView.setText(t);
        }
    }

    public void toggle() {
        // Goes through setChecked so that callbacks and restyling happen just as for a touch.
        setChecked(!this.checked);
    }
}
