/*
 * Holds the trusted facet list read from a reply's trustedFacets field; it is null when absent.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName
import com.sybenex.fido.uaf.model.FacetData

data class FacetIdListReplyData(@SerializedName("trustedFacets") val trustedFacets: ArrayList<FacetData>?)
