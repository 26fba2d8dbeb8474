// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location), written from this app's callers.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Hands on the fixes of Android's own LocationManager: GPS for PRIORITY_HIGH_ACCURACY, the
 * network provider otherwise (falling back to any enabled provider). On registration the
 * provider's last known fix, if any, is delivered first. Like the real client, requesting updates
 * without location permission throws SecurityException.
 */
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private class Registration(val listener: LocationListener, val handler: Handler, val lastFix: Runnable?)

    private val registrations = HashMap<LocationCallback, Registration>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val deliveryLooper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        removeLocationUpdates(callback)

        val provider = chooseProvider(request)
        val handler = Handler(deliveryLooper)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                callback.onLocationResult(LocationResult(listOf(location)))
            }

            // Needed on platforms before API 30, where these have no default body.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, deliveryLooper)

        val last = locationManager.getLastKnownLocation(provider)
        val lastFix = if (last != null) {
            Runnable {
                val stillRegistered = synchronized(registrations) { registrations[callback]?.listener === listener }
                if (stillRegistered) callback.onLocationResult(LocationResult(listOf(last)))
            }
        } else null

        synchronized(registrations) { registrations[callback] = Registration(listener, handler, lastFix) }
        if (lastFix != null) handler.post(lastFix)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        val registration = synchronized(registrations) { registrations.remove(callback) } ?: return
        registration.lastFix?.let { registration.handler.removeCallbacks(it) }
        locationManager.removeUpdates(registration.listener)
    }

    private fun chooseProvider(request: LocationRequest): String {
        val wanted = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val all = locationManager.allProviders
        if (wanted in all) return wanted
        return locationManager.getProviders(true).firstOrNull() ?: wanted
    }
}
