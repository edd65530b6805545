package mx.syrora.checador.domain.port

import mx.syrora.checador.domain.model.FaceCapture

/**
 * Accepts raw NV21 frames or JPEG bytes; both extraction calls wrap their outcome in Result.
 */
interface FaceCapturePort {
    /** ¿Está disponible la captura de rostro en este dispositivo? */
    suspend fun isAvailable(): Boolean
    /** Versión del embedding que produce la extracción. */
    fun embeddingVersion(): String
    /** Extracción sobre un frame de cámara en crudo. */
    suspend fun extract(frame: CameraFrame): Result<FaceCapture>
    /** Extracción sobre una imagen JPEG. */
    suspend fun extractFromJpeg(jpeg: ByteArray): Result<FaceCapture>
}
