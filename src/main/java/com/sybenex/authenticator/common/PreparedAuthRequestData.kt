/*
 * Holds a prepared authentication request read from snake_case JSON fields; if expired_date is
 * missing, expiredDate stays 0.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName

data class PreparedAuthRequestData(
        @SerializedName("token") val token: String?,
        @SerializedName("app_name") val appName: String?,
        @SerializedName("user_id") val userId: String?,
        @SerializedName("expired_date") val expiredDate: Long
)
