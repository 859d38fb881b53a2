/*
 * Gson maps the JSON key accepted to a list of lists of match criteria.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class PolicyData(
    @SerializedName("accepted") var accepted: ArrayList<ArrayList<MatchCriteriaData>>
)
