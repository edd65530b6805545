package mx.syrora.checador.data.biometric

import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import mx.syrora.checador.domain.usecase.FaceSignals

/**
 * Analiza cada frame de la camara y arma las senales de [mx.syrora.checador.domain.usecase.FaceSignals]
 *  de la cara principal. Clasificacion + tracking, sin contornos ni puntos
 *  faciales.
 */
@Singleton
class MlKitFaceAnalyzer @Inject constructor() {

    /**
     * Classification supplies the eye and smile probabilities. Tracking keeps face ids across
     * frames. Faces narrower than a quarter of the image are not reported.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.25f)
            .enableTracking()
            .build(),
    )

    /**
     * Analiza un frame y entrega las senales de la cara principal. Cierra
     *  siempre la imagen al terminar.
     */
    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    fun analyze(image: ImageProxy, onResult: (Frame) -> Unit) {
        // Without a media image there is nothing to detect. The image is closed here because
        // otherwise CameraX would stop delivering frames.
        val media = image.image
        if (media == null) {
            image.close()
            return
        }
        val rotation = image.imageInfo.rotationDegrees
        val input = InputImage.fromMediaImage(media, rotation)
        // Face boxes come in upright coordinates, so the frame's width is taken upright too: a
        // frame turned by 90 or 270 degrees is as wide as its buffer is tall.
        val uprightWidth = if (rotation % 180 == 0) image.width else image.height
        // Detection is asynchronous. The image stays open until the complete listener runs, after
        // success or failure, so only one frame is ever in flight.
        detector.process(input)
            .addOnSuccessListener { faces ->
                onResult(toFrame(faces, uprightWidth, System.currentTimeMillis()))
            }
            .addOnFailureListener {
                // A failed detection is reported like an empty frame, so isWellFramed returns
                // false for it.
                onResult(Frame(signals = null, faceCount = 0, boundingBoxRatio = 0f))
            }
            .addOnCompleteListener {
                image.close()
            }
    }

    private fun toFrame(faces: List<Face>, frameWidth: Int, now: Long): Frame {
        if (faces.isEmpty()) {
            return Frame(signals = null, faceCount = 0, boundingBoxRatio = 0f)
        }
        // la cara mas grande es la relevante
        val main = faces.maxBy { it.boundingBox.width() * it.boundingBox.height() }
        // For example, a 480 px wide box on a 640 px frame gives 0.75. A zero-width frame gives 0
        // instead of dividing by zero.
        val ratio = if (frameWidth > 0) main.boundingBox.width().toFloat() / frameWidth else 0f
        return Frame(
            signals = FaceSignals(
                headEulerY = main.headEulerAngleY,
                leftEyeOpenProbability = main.leftEyeOpenProbability,
                rightEyeOpenProbability = main.rightEyeOpenProbability,
                smilingProbability = main.smilingProbability,
                faceWidthRatio = ratio,
                timestampMillis = now,
            ),
            faceCount = faces.size,
            boundingBoxRatio = ratio,
        )
    }

    /** Verdadero cuando solo se ve una cara, de tamano adecuado y de frente. */
    fun isWellFramed(frame: Frame): Boolean {
        val s = frame.signals ?: return false
        // The size limits are inclusive; the yaw limit is strict, so exactly 15° fails.
        return frame.faceCount == 1 &&
            s.faceWidthRatio in MIN_FACE_RATIO..MAX_FACE_RATIO &&
            abs(s.headEulerY) < MAX_YAW_FOR_CAPTURE
    }

    /**
     * Resultado por frame: las senales, cuantas caras se ven y el ancho de
     *  la cara relativo al frame.
     */
    data class Frame(
        val signals: FaceSignals?,
        val faceCount: Int,
        val boundingBoxRatio: Float,
    )

    companion object {
        /**
         * Por debajo de esto la cara es muy chica.
         */
        const val MIN_FACE_RATIO = 0.30f

        /**
         * Por arriba de esto la cara no cabe completa.
         */
        const val MAX_FACE_RATIO = 0.85f

        /**
         * Giro maximo (grados) de la cabeza para considerar la cara de frente.
         */
        const val MAX_YAW_FOR_CAPTURE = 15f
    }
}
