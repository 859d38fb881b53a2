/*
 * A plain stand-in for Google Play services' Plus (play-services-plus), which can't be had here:
 * only the members the SDK calls. It reaches no service: the signed-in account and person are
 * made up ("google-standin-user@example.com", "google-user-1") and revoking succeeds at once.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final class PlusOptions {
        private PlusOptions() {
        }
    }

    public static final Api<PlusOptions> API = new Api<>("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        @Override
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public String getAccountName(GoogleApiClient client) {
            return "google-standin-user@example.com";
        }
    };

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person() {
                @Override
                public String getId() {
                    return "google-user-1";
                }
            };
        }
    };

    private Plus() {
    }
}
