/*
 * Maps a checkout response whose double-underscore JSON keys give date, status, username and
 * value, plus an integer success flag.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class CheckOutStatus(
    @SerializedName("__checkout_date") val checkoutDate: String,
    @SerializedName("__checkout_status") val checkoutStatus: String,
    @SerializedName("__checkout_username") val checkoutUsername: String,
    @SerializedName("__checkout_value") val checkoutValue: String,
    @SerializedName("success") val success: Int
)
