// STAND-IN for com.google.android.gms.location.FusedLocationProviderClient (play-services-location,
// left off the class path). There is no Google Play services fusion: it reads android's own
// LocationManager. getCurrentLocation gives the newest last-known fix among the enabled GPS,
// network and fused providers; without one it asks the first enabled of them for a single fix
// (API 30+; below that, and with every provider off, the result is null). Errors fail the Task.
// The priority is accepted and not used.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(private val context: Context) {

    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val result = if (token != null) TaskCompletionSource<Location?>(token) else TaskCompletionSource<Location?>()
        try {
            val manager = context.getSystemService(LocationManager::class.java) ?: error("no LocationManager")
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
                .filter { manager.allProviders.contains(it) && manager.isProviderEnabled(it) }
            val lastKnown = providers.mapNotNull { manager.getLastKnownLocation(it) }
                .maxWithOrNull(compareBy<Location> { it.elapsedRealtimeNanos }.thenByDescending { it.accuracy })
            when {
                lastKnown != null -> result.trySetResult(lastKnown)
                providers.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> result.trySetResult(null)
                else -> {
                    val signal = CancellationSignal()
                    token?.onCanceledRequested { signal.cancel() }
                    manager.getCurrentLocation(providers.first(), signal, Runnable::run) { result.trySetResult(it) }
                }
            }
        } catch (e: Exception) {
            result.trySetException(e)
        }
        return result.task
    }
}
