/*
 * Pairs an assertion string with its scheme name, which Gson maps to keys of the same names.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class AssertionData(
        @field:SerializedName(value = "assertionScheme")
        var assertionScheme: String,
        @field:SerializedName(value = "assertion")
        var assertion: String
)
