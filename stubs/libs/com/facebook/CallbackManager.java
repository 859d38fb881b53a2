/*
 * A plain stand-in for the Facebook Android SDK's CallbackManager: only the members the SDK calls.
 * The factory makes the stand-in CallbackManagerImpl, which hands the Facebook screens' results to
 * the login and dialogs that started them.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
