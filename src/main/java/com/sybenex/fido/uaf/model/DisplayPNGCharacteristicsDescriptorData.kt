/*
 * Describes PNG display characteristics for Gson: width and height as Long values, bitDepth,
 * colorType, compression, filter and interlace as strings, and a palette list under "plte". Every
 * JSON key matches its property name.
 */
package com.sybenex.fido.uaf.model

import com.google.gson.annotations.SerializedName

data class DisplayPNGCharacteristicsDescriptorData(
        @SerializedName(value = "width")
        var width: Long,
        @SerializedName(value = "height")
        var height: Long,
        @SerializedName(value = "bitDepth")
        var bitDepth: String,
        @SerializedName(value = "colorType")
        var colorType: String,
        @SerializedName(value = "compression")
        var compression: String,
        @SerializedName(value = "filter")
        var filter: String,
        @SerializedName(value = "interlace")
        var interlace: String,
        @SerializedName(value = "plte")
        var plte: ArrayList<RGBPaletteEntryData>
)
