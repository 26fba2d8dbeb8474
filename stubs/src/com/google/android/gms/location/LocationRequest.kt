// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location), written from this app's callers.
package com.google.android.gms.location

/** How often and how precisely location fixes are wanted. Intervals are in milliseconds. */
class LocationRequest private constructor() {
    var interval: Long = 60_000L
    var fastestInterval: Long = 10_000L
    var priority: Int = PRIORITY_HIGH_ACCURACY

    companion object {
        /** Precise fixes: served from the GPS provider. */
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
