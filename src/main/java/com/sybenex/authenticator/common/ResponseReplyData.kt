/*
 * Holds the status code and description read from a server reply.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName

data class ResponseReplyData(
        @SerializedName("statusCode") val statusCode: Int,
        @SerializedName("description") val description: String?
)
