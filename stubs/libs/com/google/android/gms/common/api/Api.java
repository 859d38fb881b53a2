/*
 * A plain stand-in for Google Play services' Api (play-services-base): only a name for an API a
 * GoogleApiClient is built with; O is the type of its options. An API that needs a signed-in
 * player (the stand-in Games.API) says so through connects().
 */
package com.google.android.gms.common.api;

public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /**
     * Whether a client with this API may connect; signInShown says that the client's sign-in
     * screen was shown and answered, and that the client connects again after it.
     */
    protected boolean connects(boolean signInShown) {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
