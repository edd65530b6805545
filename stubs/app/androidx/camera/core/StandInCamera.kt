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
