// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location <= 20), written from this app's callers.
package com.google.android.gms.location

/** Receives fixes from [FusedLocationProviderClient.requestLocationUpdates]. */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
