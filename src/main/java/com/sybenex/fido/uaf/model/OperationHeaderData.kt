/*
 * Gson-mapped operation header with version, op, app ID and server data; the JSON key appID binds
 * to the property appId.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class OperationHeaderData(
    @SerializedName("upv") var upv: VersionData,
    @SerializedName("op") var op: String,
    @SerializedName("appID") var appId: String,
    @SerializedName("serverData") var serverData: String
)
