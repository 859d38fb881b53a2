/*
 * Mutable app ID, challenge and facet ID, each null unless set.
 */
package com.sybenex.fido.uaf.model

data class FinalChallengeParams(
    var appID: String? = null,
    var challenge: String? = null,
    var facetID: String? = null
)
