/*
 * Lays out checkable children and keeps at most one of them checked, recording its view id in
 * checkedId, with -1 meaning none. A hierarchy relay registers each direct checkable child, gives
 * it an id if it has none, keys it in childViews and attaches one shared child listener. When a
 * child becomes checked, that listener unchecks the previous one under the ignoreCheckChange
 * guard, then records the new id and tells the outside listener. A starting choice comes either
 * from the checkedChild attribute, applied in onFinishInflate, or from a child that is already
 * checked when added.
 */
package com.sybenex.authenticator.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sybenex.authenticator.R;

import java.util.HashMap;

public class CustomRadioGroup extends LinearLayout {
    private int checkedId;
    private OnCheckedChangeListener checkedChangeListener;
    private HashMap<Integer, View> childViews;
    private ListenableCheckable.CheckedChangeCallback childCheckListener;
    private HierarchyChangeRelay hierarchyRelay;
    /**
     * Set while the group itself changes a child's state, so the child listener ignores the
     * callbacks that change causes.
     */
    private boolean ignoreCheckChange;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View group, View checkedView, boolean isChecked, int checkedId);
    }

    private class ChildCheckListener implements ListenableCheckable.CheckedChangeCallback {
        private ChildCheckListener() {
        }

        public void onCheckedChanged(View buttonView, boolean isChecked) {
            // Example: A is checked and B turns checked. The guard is raised, A is unchecked and
            // its callback is ignored, the guard drops, and checkedId becomes B's id. Unchecking
            // the checked child directly sets checkedId to -1 and reports a null view, since no
            // child is keyed under -1.
            if (!CustomRadioGroup.this.ignoreCheckChange) {
                if (!isChecked) {
                    if (buttonView.getId() == CustomRadioGroup.this.checkedId) {
                        CustomRadioGroup.this.updateCheckedId(-1, false);
                    }
                    return;
                }
                CustomRadioGroup.this.ignoreCheckChange = true;
                if (CustomRadioGroup.this.checkedId != -1) {
                    CustomRadioGroup.this.setChildChecked(CustomRadioGroup.this.checkedId, false);
                }
                CustomRadioGroup.this.ignoreCheckChange = false;
                CustomRadioGroup.this.updateCheckedId(buttonView.getId(), true);
            }
        }
    }

    // Registers checkable children with the group and forwards events to an outside listener.
    private class HierarchyChangeRelay implements OnHierarchyChangeListener {
        private OnHierarchyChangeListener passThroughListener;

        private HierarchyChangeRelay() {
        }

        public void onChildViewAdded(View parent, View child) {
            // Only direct checkable children are tracked. -1 is View.NO_ID; such children get a generated id
            // so they can be keyed in the map.
            if (parent == CustomRadioGroup.this && (child instanceof ListenableCheckable)) {
                int id = child.getId();
                if (id == -1) {
                    id = View.generateViewId();

                    child.setId(id);
                }
                ((ListenableCheckable) child).addCheckedChangeListener(CustomRadioGroup.this.childCheckListener);
                CustomRadioGroup.this.childViews.put(id, child);
            }
            if (this.passThroughListener != null) {
                this.passThroughListener.onChildViewAdded(parent, child);
            }
        }

        public void onChildViewRemoved(View parent, View child) {
            if (parent == CustomRadioGroup.this && (child instanceof ListenableCheckable)) {
                ((ListenableCheckable) child).removeCheckedChangeListener(CustomRadioGroup.this.childCheckListener);
            }
            // Removes the id key for any removed child, checkable or not.
            CustomRadioGroup.this.childViews.remove(Integer.valueOf(child.getId()));
            if (this.passThroughListener != null) {
                this.passThroughListener.onChildViewRemoved(parent, child);
            }
        }
    }

    public CustomRadioGroup(Context context) {
        super(context);
        this.checkedId = -1;
        this.ignoreCheckChange = false;
        this.childViews = new HashMap();
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checkedId = -1;
        this.ignoreCheckChange = false;
        this.childViews = new HashMap();
        readAttributes(attrs);
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.checkedId = -1;
        this.ignoreCheckChange = false;
        this.childViews = new HashMap();
        readAttributes(attrs);
        init();
    }

    public CustomRadioGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.checkedId = -1;
        this.ignoreCheckChange = false;
        this.childViews = new HashMap();
        readAttributes(attrs);
        init();
    }

    private void init() {
        this.childCheckListener = new ChildCheckListener();
        this.hierarchyRelay = new HierarchyChangeRelay();
        // Goes to the superclass because this class's own setOnHierarchyChangeListener only stores
        // the outside listener in the relay.
        super.setOnHierarchyChangeListener(this.hierarchyRelay);
    }

    private void updateCheckedId(int radioButtonId, boolean checked) {
        this.checkedId = radioButtonId;
        if (this.checkedChangeListener != null) {
            // Looks the view up by id, so an id with no keyed child yields null for the view
            // argument.
            this.checkedChangeListener.onCheckedChanged(this, (View) this.childViews.get(Integer.valueOf(radioButtonId)), checked, this.checkedId);
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomRadioGroup, 0, 0);
        try {
            // Only recorded here; the child itself is checked in onFinishInflate, once the
            // children exist.
            this.checkedId = a.getResourceId(R.styleable.CustomRadioGroup_checkedChild, -1);
        } finally {
            a.recycle();
        }
    }

    private void setChildChecked(int id, boolean checked) {
        // Falls back to searching the view tree and caches what it finds. A missing or
        // non-checkable id is silently skipped.
        View child = (View) this.childViews.get(Integer.valueOf(id));
        if (child == null) {
            child = findViewById(id);
            if (child != null) {
                this.childViews.put(Integer.valueOf(id), child);
            }
        }
        if (child != null && (child instanceof ListenableCheckable)) {
            ((ListenableCheckable) child).setChecked(checked);
        }
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child added already checked takes over from the current choice. This runs before
        // super.addView, so the relay later finds the generated id already set and keys the child
        // under it. The outside listener is told before that happens, though, and so gets a null
        // view.
        if ((child instanceof ListenableCheckable) && ((ListenableCheckable) child).isChecked()) {
            this.ignoreCheckChange = true;
            if (this.checkedId != -1) {
                setChildChecked(this.checkedId, false);
            }
            this.ignoreCheckChange = false;
            if (child.getId() == -1) {
                child.setId(View.generateViewId());
            }
            updateCheckedId(child.getId(), true);
        }
        super.addView(child, index, params);
    }

    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepts only LinearLayout params; generateLayoutParams parses XML attributes into that
        // same type.
        return p instanceof LinearLayout.LayoutParams;
    }

    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }

    public int getCheckedId() {
        return this.checkedId;
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
        return this.checkedChangeListener;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        if (this.checkedId != -1) {
            this.ignoreCheckChange = true;
            // Guarded so the child's callback does not take the uncheck-previous path; the outside
            // listener is then told directly.
            setChildChecked(this.checkedId, true);
            this.ignoreCheckChange = false;
            updateCheckedId(this.checkedId, true);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        // Keeps the relay installed; the given listener gets each event after the group's own
        // bookkeeping.
        this.hierarchyRelay.passThroughListener = listener;
    }
}
