/*
 * Holds the user_infos list untyped, so Gson fills it with generic JSON values.
 */
package com.sybenex.authenticator.common

import com.google.gson.annotations.SerializedName

data class UserFingerprintInfoListData(
        @SerializedName("user_infos") val infoList: ArrayList<Any>?
)
