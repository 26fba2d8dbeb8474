/*
 * Holds one checkout row read by Gson, with each property bound to the double-underscore JSON key
 * named in its SerializedName annotation.
 */
package com.jalneto.firstaudit.dpModel

import com.google.gson.annotations.SerializedName

data class LiveStatusMapperItem(
    /*Mapper for Checkout one row*/
    @SerializedName("__checkout_date")
    val checkoutDate: String,
    @SerializedName("__checkout_status")
    val checkoutStatus: String,
    @SerializedName("__checkout_username")
    val checkoutUsername: String,
    @SerializedName("__checkout_value")
    val checkoutValue: String,
    @SerializedName("__entry_order")
    val entryOrder: Int
)
