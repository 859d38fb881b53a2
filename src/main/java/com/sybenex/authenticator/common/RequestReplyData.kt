/*
 * Carries a server reply with a status code, a description, a list of UAF requests, an operation
 * name and a lifetime in milliseconds. Gson maps it from the camelCase JSON field names.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName
import com.sybenex.fido.uaf.model.UafRequestData

data class RequestReplyData(
        @SerializedName("statusCode") val statusCode: Int,
        @SerializedName("description") val description: String?,
        @SerializedName("uafRequest") val uafRequest: ArrayList<UafRequestData>?,
        @SerializedName("op") val op: String?,
        @SerializedName("lifetimeMillis") val lifetimeMillis: Long
)
