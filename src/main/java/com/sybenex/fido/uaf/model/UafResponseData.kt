/*
 * Gson-mapped response with a header, an fcParams string and an assertion list; all three are
 * nullable and default to null, so Kotlin generates a no-argument constructor.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class UafResponseData(
    @SerializedName("header") var operationHeader: OperationHeaderData? = null,
    @SerializedName("fcParams") var fcParams: String? = null,
    @SerializedName("assertions") var assertions: ArrayList<AssertionData>? = null
)
