// Stand-in for com.google.android.gms.location.LocationResult (play-services-location), written from this app's callers.
package com.google.android.gms.location

import android.location.Location

/** One batch of fixes, oldest first. */
class LocationResult(val locations: List<Location>)
