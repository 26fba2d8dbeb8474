// Stand-in for com.google.android.gms.location.LocationServices (play-services-location), written from this app's callers.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context

/**
 * Unlike the real factory, this needs no Google Play services: the client it returns passes on
 * fixes from the platform LocationManager.
 */
object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
        FusedLocationProviderClient(activity)

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
