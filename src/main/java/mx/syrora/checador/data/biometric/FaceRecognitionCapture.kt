package mx.syrora.checador.data.biometric

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Captura de la cara con la camara frontal: analisis por frame con ML Kit
 *  y una foto fija en JPEG.
 */
@Singleton
class FaceRecognitionCapture @Inject constructor(
    @ApplicationContext private val context: Context,
    private val analyzer: MlKitFaceAnalyzer,
) {
    private var imageCapture: ImageCapture? = null
    /**
     * One thread means frames are analyzed one at a time. With KEEP_ONLY_LATEST, frames that
     * arrive while one is still open are dropped instead of queued.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Enciende la camara frontal con tres casos de uso: preview (visual),
     *  analisis (ML Kit por frame, reportado por `onFrame`) y captura de foto.
     * @return la `Preview` para que la pantalla la muestre
     */
    suspend fun start(
        owner: LifecycleOwner,
        onFrame: (MlKitFaceAnalyzer.Frame) -> Unit,
    ): Result<Preview> = runCatching {
        val provider = awaitProvider()
        val preview = Preview.Builder().build()
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // The analyzer closes each image itself. CameraX delivers no new frame until the current
        // one is closed.
        analysis.setAnalyzer(analysisExecutor) { image ->
            analyzer.analyze(image, onFrame)
        }
        // Unbinding first lets start be called again without the earlier use cases still being
        // bound to the camera.
        provider.unbindAll()
        provider.bindToLifecycle(
            owner,
            CameraSelector.DEFAULT_FRONT_CAMERA,
            preview,
            analysis,
            capture,
        )
        // This is set only after binding succeeds. A failed start leaves it null, so captureStill
        // fails with the "camera off" error.
        imageCapture = capture
        preview
    }

    fun stop() {
        // Cleared before unbinding, so captureStill fails at once even if the unbind below throws.
        imageCapture = null
        // get() blocks until the provider is ready. Any failure here is ignored.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }

    /**
     * Captura una foto JPEG, rotada segun el sensor y reducida.
     */
    suspend fun captureStill(): Result<ByteArray> = runCatching {
        val capture = imageCapture ?: error("la camara no esta encendida")
        val proxy = suspendCancellableCoroutine<ImageProxy> { cont ->
            capture.takePicture(
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageCapturedCallback() {
                    // A capture that arrives after cancellation is closed, so its buffer goes back to CameraX.
                    override fun onCaptureSuccess(image: ImageProxy) = cont.resume(image) { _, img, _ -> img.close() }
                    override fun onError(e: ImageCaptureException) =
                        cont.resumeWithException(e)
                },
            )
        }
        // The proxy is closed even when encode throws, so the capture buffer goes back to CameraX.
        try {
            encode(proxy)
        } finally {
            proxy.close()
        }
    }

    /** Decodifica, rota segun el sensor y reduce antes de codificar. */
    private fun encode(image: ImageProxy): ByteArray {
        // An in-memory JPEG capture has a single plane holding the compressed bytes.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("no se pudo decodificar la foto")
        // rotationDegrees is the clockwise turn that makes the photo upright.
        val angle = image.imageInfo.rotationDegrees
        val rotated = if (angle == 0) {
            raw
        } else {
            val matrix = Matrix().apply { postRotate(angle.toFloat()) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        }
        // For example, 1080x1920 after rotation gives 1280/1920 ≈ 0.667, so the output is
        // 720x1280. Smaller photos give scale ≥ 1 and are kept as they are, never enlarged.
        val scale = MAX_LADO.toFloat() / max(rotated.width, rotated.height)
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * scale).toInt(),
                (rotated.height * scale).toInt(),
                true,
            )
        } else {
            rotated
        }
        return ByteArrayOutputStream().use { stream ->
            out.compress(Bitmap.CompressFormat.JPEG, CALIDAD, stream)
            stream.toByteArray()
        }
    }

    /**
     * Suspends until the provider future completes. It resumes on the main thread, with the
     * provider or with the failure that ended the future.
     */
    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                { cont.resumeWith(runCatching { future.get() }) },
                ContextCompat.getMainExecutor(context),
            )
        }

    private companion object {
        const val MAX_LADO = 1280
        const val CALIDAD = 70
    }
}
