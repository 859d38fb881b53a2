package com.sybenex.authenticator.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sybenex.authenticator.R;

import java.util.HashMap;

public final class RegistrationStartActivity extends BaseActivity {
    /**
     * Created on first lookup. It maps view id to view for the life of the activity.
     */
    private HashMap viewCache10;

    @Override
    public View findCachedViewById(int viewId) {
        if (this.viewCache10 == null) {
            this.viewCache10 = new HashMap();
        }

        // A null from findViewById is also stored, and a stored null reads as a miss, so a missing
        // id is searched again on each call.
        View cachedView = (View) this.viewCache10.get(viewId);
        View view = cachedView;
        if (cachedView == null) {
            view = this.findViewById(viewId);
            this.viewCache10.put(viewId, view);
        }

        return view;
    }

    public final void bindAddAccountButton() {
        ((Button) this.findCachedViewById(R.id.btn_add_account)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View it) {
                Intent intent = new Intent((Context) RegistrationStartActivity.this, RegistrationAgreementActivity.class);
                RegistrationStartActivity.this.startActivity(intent);
                // -1 is Activity.RESULT_OK. It is set before finish so the caller sees success
                // while the agreement screen takes over.
                RegistrationStartActivity.this.setResult(-1);
                RegistrationStartActivity.this.finish();
            }
        }));
    }

    public void onBackPressed() {
        super.onBackPressed();
        // 0 is Activity.RESULT_CANCELED.
        this.setResult(0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_registration_start);
        // The layout must be set first, since the button is looked up from it.
        this.bindAddAccountButton();
    }
}
