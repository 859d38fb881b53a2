/*
 * Forms the body sent to the relying party. The context and uafResponse fields can be set after
 * construction, while op is fixed once the object is built.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName
import com.sybenex.fido.uaf.model.UafResponseData

data class RpRequestData(
        @SerializedName("context") var context: String? = null,
        @SerializedName("op") val op: String? = null,
        @SerializedName("uafResponse") var uafResponse: ArrayList<UafResponseData>? = null
)
