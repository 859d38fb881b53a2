/*
 * Shows the registration start screen. Its add-account button opens the agreement screen, reports
 * RESULT_OK and closes this one, while leaving with back reports RESULT_CANCELED instead. Views
 * are looked up through a per-activity cache.
 */
package com.sybenex.authenticator.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sybenex.authenticator.R;

import java.util.HashMap;

public final class RegistrationStartActivity extends BaseActivity {
    private HashMap viewCache;

    /**
     * Creates the map on first use and keys it by the boxed view id. A lookup that finds nothing
     * stores null, so that id is searched again on every later call.
     */
    @Override
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    public final void bindAddAccountButton() {
        ((Button) this.findCachedViewById(R.id.btn_add_account)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                Intent intent = new Intent(RegistrationStartActivity.this, RegistrationAgreementActivity.class);
                RegistrationStartActivity.this.startActivity(intent);
                // Set before finish so the caller sees success while the agreement screen takes over.
                RegistrationStartActivity.this.setResult(RESULT_OK);
                RegistrationStartActivity.this.finish();
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
        this.setResult(RESULT_CANCELED);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_registration_start);
        // Must follow setContentView, since the button is found in the layout that call inflates.
        this.bindAddAccountButton();
    }
}
