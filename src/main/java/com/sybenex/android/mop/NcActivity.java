/*
 * Shows one SDK screen as a fragment, created by reflection from the class name in the intent,
 * filling the whole content area. The back key, permission results and activity results are
 * forwarded to that fragment. The activity finishes at once when the fragment cannot be created.
 */
package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * Hosts one SDK fragment: the class named by the extra_fragment_name extra, with the
 * extra_fragment_data bundle as its arguments. The back key, permission results and activity
 * results are passed on to that fragment.
 */
public class NcActivity extends FragmentActivity {

    private static final String TAG = NcActivity.class.getSimpleName();
    static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
    static final String EXTRA_FRAGMENT_DATA = "extra_fragment_data";

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager has already restored the fragment, so it is only
        // looked up here. Adding a new one would stack a second copy over it.
        if (savedInstanceState != null) {
            mFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
        try {
            // A missing name, an unknown class, a class without a public no-argument constructor,
            // or one that is not a Fragment each throw here, and all of them end in finish.
            mFragment = (Fragment) Class.forName(name).newInstance();
        } catch (Exception e) {
            LogUtils.e(TAG, "cannot create fragment %s", name, e);
            finish();
            return;
        }
        mFragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_DATA));
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back key first; true means it handled the key and the activity
        // stays open.
        if (mFragment instanceof BaseNcFragment && ((BaseNcFragment) mFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mFragment is null when the restore lookup found nothing, so results are then only
        // handled by the activity.
        if (mFragment != null) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
