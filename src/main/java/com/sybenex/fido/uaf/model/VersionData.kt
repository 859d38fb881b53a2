package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

/**
 * A UAF protocol version, {"major":1,"minor":0}.
 */
data class VersionData(
    @SerializedName("major") var major: Int,
    @SerializedName("minor") var minor: Int
)
