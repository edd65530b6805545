// STAND-IN for com.google.android.gms.location.LocationServices (play-services-location, left off
// the class path). Hands out the stand-in FusedLocationProviderClient.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}
