// Stand-in for CameraX's androidx.camera.core.ImageProxy and ImageInfo (androidx.camera:camera-core),
// written for the JVM/Robolectric build. It is not the real library: only the members this app
// calls, plus the stand-in camera's frame types (a YUV_420_888 android.media.Image and a JPEG still).
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/** A camera image that must be closed before the camera hands out the next analysis frame. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    /** The frame as an android.media.Image (YUV_420_888) for analysis frames; null for stills. */
    val image: Image?
    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    /** Clockwise turn that makes the image upright (see StandInCamera.sensorRotationDegrees). */
    val rotationDegrees: Int
}

internal class StandInImageProxy(
    override val width: Int,
    override val height: Int,
    buffers: List<ByteBuffer>,
    override val image: Image?,
    rotation: Int,
    private val onClose: () -> Unit,
) : ImageProxy {
    override val planes: Array<ImageProxy.PlaneProxy> = buffers.map { b ->
        object : ImageProxy.PlaneProxy { override val buffer: ByteBuffer = b }
    }.toTypedArray()
    override val imageInfo: ImageInfo = object : ImageInfo { override val rotationDegrees = rotation }
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            image?.close()
            onClose()
        }
    }
}

/** A YUV_420_888 frame with three planar (pixel stride 1) planes, chroma halved both ways. */
internal class StandInMediaImage(
    private val w: Int,
    private val h: Int,
    private val planeArray: Array<Plane>,
    private val timestampNs: Long,
) : Image() {
    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getWidth(): Int = w
    override fun getHeight(): Int = h
    override fun getTimestamp(): Long = timestampNs
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Plane> = planeArray
    override fun close() {}

    private class StandInPlane(private val buf: ByteBuffer, private val row: Int) : Plane() {
        override fun getRowStride(): Int = row
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = buf
    }

    companion object {
        /** Converts ARGB pixels with the JPEG (full-range BT.601) formulas; chroma averages 2x2 blocks. */
        fun fromArgb(width: Int, height: Int, argb: IntArray): StandInMediaImage {
            val cw = (width + 1) / 2
            val ch = (height + 1) / 2
            val y = ByteArray(width * height)
            val u = ByteArray(cw * ch)
            val v = ByteArray(cw * ch)
            for (i in argb.indices) {
                val c = argb[i]
                y[i] = byte(0.299 * r(c) + 0.587 * g(c) + 0.114 * b(c))
            }
            for (cy in 0 until ch) for (cx in 0 until cw) {
                var rs = 0.0; var gs = 0.0; var bs = 0.0; var n = 0
                for (py in 2 * cy until minOf(2 * cy + 2, height)) for (px in 2 * cx until minOf(2 * cx + 2, width)) {
                    val c = argb[py * width + px]
                    rs += r(c); gs += g(c); bs += b(c); n++
                }
                rs /= n; gs /= n; bs /= n
                u[cy * cw + cx] = byte(128 - 0.168736 * rs - 0.331264 * gs + 0.5 * bs)
                v[cy * cw + cx] = byte(128 + 0.5 * rs - 0.418688 * gs - 0.081312 * bs)
            }
            val planes = arrayOf<Plane>(
                StandInPlane(ByteBuffer.wrap(y), width),
                StandInPlane(ByteBuffer.wrap(u), cw),
                StandInPlane(ByteBuffer.wrap(v), cw),
            )
            return StandInMediaImage(width, height, planes, System.nanoTime())
        }

        private fun r(c: Int) = (c shr 16) and 0xFF
        private fun g(c: Int) = (c shr 8) and 0xFF
        private fun b(c: Int) = c and 0xFF
        private fun byte(x: Double): Byte = Math.round(x).toInt().coerceIn(0, 255).toByte()
    }
}
