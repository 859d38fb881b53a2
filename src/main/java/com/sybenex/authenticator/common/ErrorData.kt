package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName

/**
 * An error of a server call or a local step, as the SDK and the RP server write it:
 * {"error": code, "text": message}. The exception stays local; Gson neither writes nor reads it.
 */
data class ErrorData(
    @SerializedName("error") val code: Int,
    @SerializedName("text") val message: String,
    @Transient val exception: Throwable? = null
)
