/*
 * Dialog that stacks web-type campaign views and shows them one at a time over a dimmed,
 * translucent window. setCampaignStack builds a Stack of CampaignView from a JSON list, then puts
 * the top view in front and preloads the next one beneath it in the same RelativeLayout. A view's
 * close event brings the preloaded view forward and preloads another; an all-dismiss event empties
 * the stack so the dialog cancels. The progress spinner follows page events only until the first
 * close, after which mProgressVisible stays false.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

class NcCampaignWebViewDialog extends BaseNcDialog {
    private static final String TAG = NcCampaignWebViewDialog.class.getSimpleName();

    /**
     * Only entries whose eType equals this value become views; every other eType is skipped.
     */
    private static final int TYPE_WEB_VIEW = 1;

    /**
     * Holds the views still waiting; the view currently in front has already been popped and lives
     * in topCampaignView.
     */
    private Stack<CampaignView> mStack;
    private RelativeLayout mLayout;
    private CampaignView topCampaignView;
    /**
     * Counted once when the stack is built and not lowered as views close.
     */
    private int mCampaignTotalCount;
    private boolean mProgressVisible = true;

    NcCampaignWebViewDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The dialog window takes on the window flags of the Activity that opened it, when the
        // context is one.
        setFlagsFromParentActivity(context);
    }

    @Override
    protected void setupUi() {
        setDim();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A zero animation resource turns off the window's enter and exit animations.
        getWindow().setWindowAnimations(0);
    }

    void setCampaignStack(List<JSONObject> jsonObjectList) throws JSONException {
        // Each call replaces any earlier stack.
        mStack = new Stack<CampaignView>();

        for(JSONObject jsonObject: jsonObjectList) {
            NcJSONObject json = NcJSONObject.toNcJsonObject(jsonObject);
            // Entries that NcJSONObject.toNcJsonObject cannot convert are dropped.
            if (json == null)
                continue;

            int eType = json.optInt("eType");
            if (eType == TYPE_WEB_VIEW) {
                CampaignView item = createCampaignView(json);
                // Stack.add places each view on top, so the last qualifying list entry shows
                // first; for a list [A eType 1, B eType 2, C eType 1] the stack is [A, C], C opens
                // in front and A is preloaded.
                mStack.add(item);
            }
        }
        mCampaignTotalCount = mStack.size();

        LogUtils.d(TAG, "mStack campaign size : %s", mCampaignTotalCount);

        openFirstCampaignView();
    }

    private CampaignView createCampaignView(NcJSONObject json) throws JSONException {
        CampaignView item = new CampaignView(mContext);
        item.setCampaign(json);

        item.setOnEventListener(new CampaignView.OnEventListener() {
            @Override
            public void onWebViewClientPageEvent(int event) {
                LogUtils.d(TAG, "campaignView setOnWebViewPageStateListener : %s", event);

                // 0: page started, 1: page finished
                if (event == 0) {
                    showProgressSpinner();
                }
                else if (event == 1) {
                    hideProgressSpinner();
                }
            }

            @Override
            public void onClose() {
                LogUtils.d(TAG, "campaignView onClose");
                stackPop();
            }

            @Override
            public void onAllDismiss() {
                LogUtils.d(TAG, "campaignView onAllDismiss");
                // Clearing the stack first sends stackPop into its else branch, which cancels the
                // dialog.
                mStack.removeAllElements();
                stackPop();
            }
        });
        return item;
    }

    int getCampaignTotalCount() {
        return mCampaignTotalCount;
    }

    private void openFirstCampaignView() {
        // With an empty stack no layout or content view is set.
        if (mStack == null || mStack.size() <= 0)
            return;

        mLayout = new RelativeLayout(mContext);
        mProgressVisible = true;
        topCampaignView = mStack.pop();
        topCampaignView.showView();
        mLayout.addView(topCampaignView.getRootView());

        topCampaignView.loadUrl(true);
        // mLayout must already exist because openNextCampaignView adds to it; the front view is
        // loaded with true and the preloaded one with false.
        openNextCampaignView();
        setContentView(mLayout);
    }

    private void openNextCampaignView() {
        if (mStack == null || mStack.size() <= 0)
            return;

        // Index 0 places the next view behind the front one, and peek leaves it in the stack so
        // stackPop can pop it later.
        mLayout.addView(mStack.peek().getRootView(), 0);
        mStack.peek().loadUrl(false);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back goes to the front view's cancelWithLog
        // instead of closing the dialog directly.
        if (topCampaignView != null)
            topCampaignView.cancelWithLog();
    }

    private void setDim() {
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A fresh LayoutParams replaces the window attributes, so the window behind is dimmed to
        // half strength.
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window pass to the windows behind
        // it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    private void setFlagsFromParentActivity(Context context) {
        if (context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            getWindow().addFlags(flags);
        }
    }

    private void stackPop() {
        if (mStack != null && mStack.size() > 0) {
            // From the first close on, page events no longer show or hide the spinner.
            mProgressVisible = false;
            CampaignView item = mStack.pop();
            item.showView();
            // The popped view is already in the layout from openNextCampaignView, so only the old
            // front view is removed before the next one is preloaded.
            mLayout.removeView(topCampaignView.getRootView());
            topCampaignView = item;
            openNextCampaignView();
        }
        else {
            cancel();
        }
    }

    private void hideProgressSpinner() {
        // mProgressSpinner comes from BaseNcDialog and may be null, so both spinner methods check
        // it.
        if (mProgressVisible && mProgressSpinner != null) {
            mProgressSpinner.dismiss();
        }
    }

    private void showProgressSpinner() {
        if (mProgressVisible && mProgressSpinner != null) {
            mProgressSpinner.show();
        }
    }
}
