/*
 * Groups an operation header, serialized under the key "header" rather than its property name,
 * with a list of authenticator entries under "authenticators".
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class DeregistrationData(
        @SerializedName(value = "header")
        var operationHeader: OperationHeaderData,
        @SerializedName(value = "authenticators")
        var authenticators: ArrayList<DeregisterAuthenticatorData>
)
