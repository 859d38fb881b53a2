/*
 * Gson maps the JSON keys r, g and b to the Short properties red, green and blue.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class RGBPaletteEntryData(
    @SerializedName("r") var red: Short,
    @SerializedName("g") var green: Short,
    @SerializedName("b") var blue: Short
)
