/*
 * Gson-mapped transaction with a content type and content; the PNG characteristics descriptor is
 * optional and defaults to null.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class TransactionData(
    @SerializedName("contentType") var contentType: String,
    @SerializedName("content") var content: String,
    @SerializedName("tcDisplayPNGCharacteristics") var tcDisplayPNGCharacteristics: DisplayPNGCharacteristicsDescriptorData? = null
)
