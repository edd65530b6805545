// Stand-in for the camera hardware behind CameraX (androidx.camera:camera-core), written for the
// JVM/Robolectric build. It is not part of the real library. A run, or a test, names the picture
// the camera "sees" here; ProcessCameraProvider turns it into preview, analysis and still frames.
package androidx.camera.core

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object StandInCamera {
    /**
     * The image file (PNG or JPEG) in front of the camera, for the front and back lens alike.
     * Null means the lens sees nothing: no frames are delivered and takePicture fails. Setting a
     * different file (or rewriting this one) changes the following frames.
     */
    @Volatile @JvmStatic var scene: File? = null

    /** Time between two frames while a use case is bound and its lifecycle is started. */
    @Volatile @JvmStatic var frameIntervalMs: Long = 100

    /** When set, the camera can't be opened: ProcessCameraProvider.getInstance's future fails with it. */
    @Volatile @JvmStatic var openFailure: Exception? = null

    /**
     * How the sensor is mounted (0, 90, 180 or 270): analysis frames arrive turned back by this much
     * from upright and give it as their rotationDegrees, as on a phone held upright. Stills stay upright.
     */
    @Volatile @JvmStatic var sensorRotationDegrees: Int = 0

    /** One decoded scene: upright ARGB pixels, row by row. */
    internal class Frame(val width: Int, val height: Int, val argb: IntArray)

    private var cachedKey: Any? = null
    private var cached: Frame? = null

    /** The current scene, decoded once per file version; null with no scene or an unreadable one. */
    @Synchronized internal fun frame(): Frame? {
        val file = scene ?: return null
        val key = Triple(file.absolutePath, file.lastModified(), file.length())
        if (key != cachedKey) {
            // javax.imageio keeps the camera thread off Robolectric's graphics shadows.
            cached = runCatching { ImageIO.read(file) }.getOrNull()?.let { img ->
                val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
                Frame(img.width, img.height, px)
            }
            cachedKey = key
        }
        return cached
    }

    /** [frame] turned clockwise by [degrees] (0, 90, 180 or 270). */
    internal fun turned(frame: Frame, degrees: Int): Frame {
        val w = frame.width
        val h = frame.height
        val px = frame.argb
        return when (degrees) {
            0 -> frame
            90 -> Frame(h, w, IntArray(w * h) { i -> px[(h - 1 - i % h) * w + i / h] })
            180 -> Frame(w, h, IntArray(w * h) { i -> px[w * h - 1 - i] })
            270 -> Frame(h, w, IntArray(w * h) { i -> px[(i % h) * w + (w - 1 - i / h)] })
            else -> throw IllegalArgumentException("rotation must be 0, 90, 180 or 270, not $degrees")
        }
    }

    /** JPEG bytes of [frame]: the scene file itself when it is a JPEG, else an encoding of it. */
    internal fun jpeg(frame: Frame): ByteArray {
        val raw = scene?.let { runCatching { it.readBytes() }.getOrNull() }
        if (raw != null && raw.size > 2 && raw[0] == 0xFF.toByte() && raw[1] == 0xD8.toByte()) return raw
        val img = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, frame.width, frame.height, frame.argb, 0, frame.width)
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = 0.95f
        }
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            writer.write(null, IIOImage(img, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }
}
