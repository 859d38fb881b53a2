/*
 * Names an authenticator by aaid and keyID, which Gson reads and writes under those keys.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class DeregisterAuthenticatorData(
        @SerializedName(value = "aaid")
        var aaid: String,
        @SerializedName(value = "keyID")
        var keyID: String
)
