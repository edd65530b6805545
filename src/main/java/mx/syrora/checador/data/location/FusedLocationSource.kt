package mx.syrora.checador.data.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import mx.syrora.checador.domain.model.LocationReading
import mx.syrora.checador.domain.port.LocationPort

/**
 * Lectura única de ubicación vía Google Play Services (fused).
 *
 * Cada lectura indica si proviene de un proveedor simulado (`isFromMockProvider/isMock`) y
 * el momento de la fix según `elapsedRealtimeNanos`. El ajuste de ubicaciones simuladas
 * del dispositivo se consulta aparte (ver [mockLocationAppEnabled]).
 */
@Singleton
class FusedLocationSource @Inject constructor(
    @ApplicationContext private val context: Context,
) : LocationPort {

    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Permission is not checked here. The caller must hold location permission before calling.
     */
    @SuppressLint("MissingPermission")
    override suspend fun currentLocation(timeoutMillis: Long): LocationReading? =
        withTimeoutOrNull(timeoutMillis) {
            // Null on timeout, on failure or when no fix is available. No cancellation token is
            // passed, so a result after the timeout resumes a cancelled continuation and is
            // dropped.
            suspendCancellableCoroutine { cont ->
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { location ->
                        cont.resume(location?.toReading())
                    }
                    .addOnFailureListener { cont.resume(null) }
            }
        }

    /**
     * Example: elapsedRealtimeNanos 5_000_000_000 gives fixElapsedRealtimeMillis 5000.
     */
    private fun Location.toReading() = LocationReading(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy,
        isMock = isMocked(),
        // elapsedRealtimeNanos es relativo al arranque y no manipulable por cambio de reloj.
        elapsedRealtimeMillis = elapsedRealtimeNanos / 1_000_000L,
    )

    /**
     * isMock exists from API 31 (S). Older releases only have the deprecated isFromMockProvider.
     */
    @Suppress("DEPRECATION")
    private fun Location.isMocked(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider

    /** Indica si el ajuste "permitir ubicaciones simuladas" está activo en el dispositivo. */
    @Suppress("DEPRECATION") // Settings.Secure.ALLOW_MOCK_LOCATION está deprecado
    override fun mockLocationAppEnabled(): Boolean {
        // Any exception while reading counts as disabled. Only the exact value "1" returns true.
        val allowMock = try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ALLOW_MOCK_LOCATION,
            )
        } catch (e: Throwable) {
            null
        }
        return allowMock == "1"
    }
}
