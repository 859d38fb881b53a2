/*
 * A plain stand-in for the Facebook Android SDK's CallbackManager: only the members the SDK calls.
 * The stand-in dialogs and LoginManager answer their callbacks themselves, so no activity result
 * is ever theirs.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
