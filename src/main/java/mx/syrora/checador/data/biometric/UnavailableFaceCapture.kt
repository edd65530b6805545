package mx.syrora.checador.data.biometric

import javax.inject.Inject
import javax.inject.Singleton

import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.port.CameraFrame
import mx.syrora.checador.domain.port.FaceCapturePort

/**
 * Implementación por defecto de [FaceCapturePort]: declara el motor como
 * no disponible. El `extract` responde con un [Result.failure] claro en vez
 * de inventar bytes, para que quien lo llame detecte el slot vacío sin tener
 * que adivinar.
 */
@Singleton
class UnavailableFaceCapture @Inject constructor() : FaceCapturePort {

    /**
     * Always false, so callers can offer the alternate method instead of calling extract.
     */
    override suspend fun isAvailable(): Boolean = false

    override fun embeddingVersion(): String = VERSION

    /** Ignora la imagen y delega en [extract] con un cuadro vacío. */
    override suspend fun extractFromJpeg(jpeg: ByteArray): Result<FaceCapture> =
        extract(CameraFrame(ByteArray(0), 0, 0, 0))

    /**
     * Never succeeds and never reads the frame; callers get a failure whose message names the
     * fallback to use.
     */
    override suspend fun extract(frame: CameraFrame): Result<FaceCapture> {
        // Esta compilación no trae licencia del motor.
        val license = ""
        return Result.failure(
            FaceEngineUnavailable(
                if (license.isBlank()) {
                    "No hay motor de reconocimiento facial configurado. " +
                        "Usa el metodo alterno (NIP validado por supervisor)."
                } else {
                    "Hay licencia configurada pero no hay motor compilado en esta version de la app."
                },
            ),
        )
    }

    /**
     * A dedicated type lets callers spot a missing engine by class rather than by message.
     */
    class FaceEngineUnavailable(message: String) : Exception(message)

    private companion object {
        const val VERSION = "sin-motor"
    }
}
