/*
 * Turns a camera frame or a JPEG into a unit-length 128-value face embedding by running a TFLite
 * model on the device. Both entry points first call ready(), which, holding the instance lock,
 * downloads the model once into app storage when its size is wrong and builds one shared
 * interpreter. Each image then goes through face detection, a margin crop around the largest face,
 * scaling to 160×160, per-image standardization, the model run and L2 normalization. Errors come
 * back as a failed Result, and a missing face surfaces as FaceNotFound.
 */
package mx.syrora.checador.data.biometric

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.syrora.checador.domain.model.FaceCapture
import mx.syrora.checador.domain.port.CameraFrame
import mx.syrora.checador.domain.port.FaceCapturePort
import org.tensorflow.lite.Interpreter
import kotlin.math.max
import kotlin.math.sqrt
import mx.syrora.checador.BuildConfig

/**
 * 100% local: extrae un embedding 128-D con un modelo Facenet TFLite (float32, input
 * 160×160×3, output 128). El modelo (~23 MB) se descarga UNA vez y se cachea en el
 * almacenamiento de la app.
 *
 * Recorte con margen a la cara detectada + pre-whitening a media/desviación propias.
 * Si el modelo no se puede preparar, `extract`/`extractFromJpeg` devuelven failure con
 * un mensaje claro (nunca crash).
 */
@Singleton
class FaceNetCapture @Inject constructor(
    @ApplicationContext private val context: Context
) : FaceCapturePort {

    /**
     * Created once with the singleton and reused by every embed call.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).build()
    )

    private val modelMissing =
        "no se pudo preparar el modelo de rostro; revisa tu conexion (solo la primera vez descarga ~23 MB)"

    /**
     * Null until ready() succeeds; it is written under the instance lock and read without it in
     * embed, hence volatile.
     */
    @Volatile private var interpreter: Interpreter? = null
    private val modelFile get() = File(context.filesDir, MODEL_FILE)

    /** Descarga el modelo (si hace falta) y crea el intérprete. Null si algo falla. */
    private suspend fun ready(): Interpreter? = withContext(Dispatchers.IO) {
        // One caller at a time prepares the model; the others then find the interpreter ready.
        synchronized(this@FaceNetCapture) {
            interpreter?.let { return@withContext it }
            // Any download or load failure becomes null and leaves interpreter unset, so the next
            // call tries again; a missing file reports length 0, which forces a download.
            runCatching {
                // Se descarga una sola vez; después se reutiliza el archivo cacheado.
                if (modelFile.length() != MODEL_BYTES) downloadModel(modelFile)
                Interpreter(modelFile, Interpreter.Options().setNumThreads(2)).also { interpreter = it }
            }.getOrNull()
        }
    }

    private fun downloadModel(dst: File) {
        // The body goes to a temporary file first, so an interrupted download does not land at the
        // model path; only an exact size match is renamed into place.
        val tmp = File(dst.parentFile, "$MODEL_FILE.tmp")
        val conn = (URL(BuildConfig.FACE_MODEL_URL).openConnection() as HttpURLConnection).apply {
            // Milliseconds: 20 s to connect and 2 min of silence between reads.
            connectTimeout = 20_000; readTimeout = 120_000
        }
        conn.inputStream.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
        if (tmp.length() != MODEL_BYTES) { tmp.delete(); throw IOException("descarga incompleta del modelo") }
        if (dst.exists()) dst.delete()
        if (!tmp.renameTo(dst)) throw IOException("no se pudo guardar el modelo")
    }

    /**
     * Calling this may trigger the one-time download.
     */
    override suspend fun isAvailable(): Boolean = ready() != null
    override fun embeddingVersion(): String = VERSION

    /**
     * runCatching turns every failure, including FaceNotFound, into a failed Result; ready()
     * switches to IO for its own work.
     */
    override suspend fun extract(frame: CameraFrame): Result<FaceCapture> = withContext(Dispatchers.Default) {
        runCatching {
            ready() ?: throw IllegalStateException(modelMissing)
            val bmp = frameToBitmap(frame)
            embed(bmp)
        }
    }

    override suspend fun extractFromJpeg(jpeg: ByteArray): Result<FaceCapture> = withContext(Dispatchers.Default) {
        runCatching {
            ready() ?: throw IllegalStateException(modelMissing)
            val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                ?: throw IllegalStateException("no se pudo leer la imagen")
            embed(bmp)
        }
    }

    private fun embed(bmp: Bitmap): FaceCapture {
        // Relies on the ready() call just before having set the field.
        val interp = interpreter ?: throw IllegalStateException("no se pudo cargar el modelo de rostro")
        // A failed detection is treated as an empty list, so it ends here too.
        val box = detectLargestFaceBlocking(bmp)
            ?: throw FaceNotFound("no se ve una cara clara; acerca el rostro y evita el contraluz")

        val crop = cropFace(bmp, box)
        // Stretches the crop to a square without keeping its aspect ratio, with filtering on.
        val resized = Bitmap.createScaledBitmap(crop, IMG, IMG, true)
        val input = prewhiten(resized)                    // ByteBuffer float32 NHWC 160×160×3

        // Shaped [1][128] for a batch of one.
        val out = arrayOf(FloatArray(DIM))
        // The interpreter is shared and not thread-safe, so runs take turns.
        synchronized(interp) { interp.run(input, out) }
        // With unit length, the dot product of two embeddings equals their cosine similarity.
        val vec = l2normalize(out[0])

        // Example: a 200×250 box in a 640×480 image gives 50000 / 307200 ≈ 0.16.
        val quality = ((box.width().toFloat() * box.height()) / (bmp.width.toFloat() * bmp.height)).coerceIn(0f, 1f)
        return FaceCapture(vec, VERSION, quality, 1f)
    }

    // ─── frame → bitmap ──────────────────────────────────────────
    private fun frameToBitmap(frame: CameraFrame): Bitmap {
        val yuv = YuvImage(frame.nv21, ImageFormat.NV21, frame.width, frame.height, null)
        val out = ByteArrayOutputStream()
        // YuvImage only converts to JPEG, so the NV21 data is compressed at quality 95 and decoded
        // back into a bitmap.
        yuv.compressToJpeg(Rect(0, 0, frame.width, frame.height), 95, out)
        var bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        // Rotating makes the face upright, which is why detection later passes rotation 0.
        if (frame.rotationDegrees != 0) {
            val m = Matrix().apply { postRotate(frame.rotationDegrees.toFloat()) }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        return bmp
    }

    // ─── detección (bloqueante, en background) ───────────────────
    private fun detectLargestFaceBlocking(bmp: Bitmap): Rect? {
        val faces: List<Face> = runCatching {
            Tasks.await(detector.process(InputImage.fromBitmap(bmp, 0)))
        }.getOrDefault(emptyList())
        return faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }?.boundingBox
    }

    private fun cropFace(bmp: Bitmap, box: Rect): Bitmap {
        // Example: a 100×120 box gains 20 px on the left and right and 24 px on the top and
        // bottom, clamped to the bitmap edges, so faces near a border get a smaller margin on that
        // side.
        val mw = (box.width() * MARGIN).toInt()
        val mh = (box.height() * MARGIN).toInt()
        val l = (box.left - mw).coerceAtLeast(0)
        val t = (box.top - mh).coerceAtLeast(0)
        val r = (box.right + mw).coerceAtMost(bmp.width)
        val b = (box.bottom + mh).coerceAtMost(bmp.height)
        return Bitmap.createBitmap(bmp, l, t, r - l, b - t)
    }

    // ─── pre-whitening (píxel − media) / desviación, por imagen ──
    private fun prewhiten(bmp: Bitmap): ByteBuffer {
        val pixels = IntArray(IMG * IMG)
        // The scaled bitmap is exactly 160×160, so this reads every pixel.
        bmp.getPixels(pixels, 0, IMG, 0, 0, IMG, IMG)
        val r = FloatArray(pixels.size); val g = FloatArray(pixels.size); val b = FloatArray(pixels.size)
        var sum = 0.0; var sumSq = 0.0
        for (i in pixels.indices) {
            val c = pixels[i]
            val rv = ((c shr 16) and 0xFF).toFloat()
            val gv = ((c shr 8) and 0xFF).toFloat()
            val bv = (c and 0xFF).toFloat()
            r[i] = rv; g[i] = gv; b[i] = bv
            sum += rv + gv + bv
            sumSq += rv * rv + gv * gv + bv * bv
        }
        // Mean and deviation span all three channels together: n = 160·160·3 = 76800 values.
        val n = pixels.size * 3.0
        val mean = sum / n
        val variance = (sumSq / n) - mean * mean
        // The floor 1/sqrt(n) ≈ 0.0036 keeps a flat image (variance 0) from dividing by zero.
        val std = max(sqrt(variance.coerceAtLeast(0.0)), 1.0 / sqrt(n)).toFloat()
        val meanF = mean.toFloat()

        // Four bytes per float, written pixel by pixel as R, G, B, which gives the NHWC layout.
        val buf = ByteBuffer.allocateDirect(4 * IMG * IMG * 3).order(ByteOrder.nativeOrder())
        for (i in pixels.indices) {
            buf.putFloat((r[i] - meanF) / std)
            buf.putFloat((g[i] - meanF) / std)
            buf.putFloat((b[i] - meanF) / std)
        }
        // Puts the position back to 0 so the interpreter reads from the first float.
        buf.rewind()
        return buf
    }

    private fun l2normalize(v: FloatArray): FloatArray {
        var norm = 0f
        for (x in v) norm += x * x
        norm = sqrt(norm)
        // An all-zero vector is returned unchanged to avoid dividing by zero.
        return if (norm == 0f) v else FloatArray(v.size) { i -> v[i] / norm }
    }

    /**
     * Lets callers tell a missing face apart from model or decoding failures inside the failed
     * Result.
     */
    class FaceNotFound(message: String) : Exception(message)

    private companion object {
        // Versión de la pipeline de embedding (modelo+preproceso).
        const val VERSION = "facenet-128d-v1"
        const val MODEL_FILE = "facenet.tflite"
        /**
         * Both the cache check in ready() and the check after a download compare against this
         * exact size.
         */
        const val MODEL_BYTES = 23_705_216L
        const val DIM = 128
        const val IMG = 160
        const val MARGIN = 0.20f
    }
}
