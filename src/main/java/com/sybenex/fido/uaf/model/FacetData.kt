/*
 * Pairs a VersionData with a list of id strings, which Gson maps to "version" and "ids".
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class FacetData(
        @SerializedName(value = "version")
        var version: VersionData,
        @SerializedName(value = "ids")
        var ids: ArrayList<String>
)
