/*
 * Gson maps the JSON key aaid to a mutable list of strings.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class MatchCriteriaData(
    @SerializedName("aaid") var aaid: ArrayList<String>
)
