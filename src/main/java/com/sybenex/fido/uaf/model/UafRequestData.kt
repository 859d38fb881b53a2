/*
 * Gson-mapped request that bundles a header, challenge, username, transaction list and policy; the
 * JSON key header binds to the property operationHeader.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * None of the parameters has a default, so Kotlin callers must supply all five.
 */
data class UafRequestData(
    @SerializedName("header") var operationHeader: OperationHeaderData,
    @SerializedName("challenge") var challenge: String,
    @SerializedName("username") var username: String,
    @SerializedName("transaction") var transaction: ArrayList<TransactionData>,
    @SerializedName("policy") var policy: PolicyData
)
