/*
 * A plain stand-in for Firebase's InstanceIdResult, with only the members the code calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
