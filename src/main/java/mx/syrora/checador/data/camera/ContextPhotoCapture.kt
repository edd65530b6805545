package mx.syrora.checador.data.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Foto de contexto del operador: una toma chica y comprimida.
 *
 * No es biometría: esta imagen no se analiza ni se compara aquí.
 */
@Singleton
class ContextPhotoCapture @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var imageCapture: ImageCapture? = null

    /**
     * Enciende la cámara en [owner]. Se queda bindeada hasta [stop].
     *
     * [front] escoge cámara frontal o trasera (por default, la trasera).
     */
    suspend fun start(owner: LifecycleOwner, front: Boolean = false): Result<Preview> =
        runCatching {
            val provider = awaitProvider()
            val preview = Preview.Builder().build()
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            // Clears any earlier binding, including one from a previous start, so only this
            // preview and capture stay bound.
            provider.unbindAll()
            val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
            else CameraSelector.DEFAULT_BACK_CAMERA
            provider.bindToLifecycle(owner, selector, preview, capture)

            imageCapture = capture
            preview
        }

    /** Suelta la cámara. */
    fun stop() {
        imageCapture = null
        // Errors are ignored so stop works even if the camera never started; get() blocks until
        // the provider is ready.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }

    /** Saca la toma y la devuelve chica, derecha y comprimida. */
    suspend fun capture(): Result<ByteArray> = runCatching {
        val capture = imageCapture
            ?: error("la camara no esta encendida")

        // Callbacks run on the main executor; a capture error resumes with the exception, which
        // runCatching turns into a failure.
        val proxy = suspendCancellableCoroutine<ImageProxy> { cont ->
            capture.takePicture(
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageCapturedCallback() {
                    // A capture that arrives after cancellation is closed, so its buffer goes back to CameraX.
                    override fun onCaptureSuccess(image: ImageProxy) = cont.resume(image) { _, img, _ -> img.close() }
                    override fun onError(e: ImageCaptureException) = cont.resumeWithException(e)
                },
            )
        }
        // close releases the camera buffer even if encoding throws.
        try {
            proxy.encode()
        } finally {
            proxy.close()
        }
    }

    /**
     * Rota según la orientación de la toma, reduce el lado mayor a [MAX_LADO]
     * y comprime a JPEG con [CALIDAD].
     */
    private fun ImageProxy.encode(): ByteArray {
        // With JPEG output the first plane holds the whole encoded image, so all of it is decoded.
        val buffer = planes[0].buffer
        val bytes = ByteArray(buffer.remaining()).also(buffer::get)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("no se pudo decodificar la foto")

        // Pixels arrive in sensor orientation; rotating by rotationDegrees stores the photo
        // upright.
        val rotation = imageInfo.rotationDegrees
        val rotated = if (rotation == 0) decoded
        else {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        val longestSide = maxOf(rotated.width, rotated.height)
        val scaled = if (longestSide <= MAX_LADO) rotated
        else {
            // Example: 4000x3000 gives factor 0.32, so 1280x960; the aspect ratio is kept and
            // truncation may drop a pixel.
            val factor = MAX_LADO.toFloat() / longestSide
            Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * factor).toInt(),
                (rotated.height * factor).toInt(),
                true,
            )
        }

        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, CALIDAD, out)
            out.toByteArray()
        }
    }

    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({ cont.resumeWith(runCatching { future.get() }) }, ContextCompat.getMainExecutor(context))
        }

    companion object {
        const val MAX_LADO = 1280
        const val CALIDAD = 70
    }
}
