// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:vision-common),
// written for the JVM/Robolectric build. It is not the real library: only the members this app
// calls. It copies the pixels at creation, turned upright, as full-resolution Y/Cb/Cr.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(
    internal val width: Int,
    internal val height: Int,
    /** Upright pixels, row by row, packed as Y shl 16 or Cb shl 8 or Cr (0..255 each). */
    internal val ycc: IntArray,
) {
    companion object {
        /** [rotationDegrees] is the clockwise turn (0, 90, 180, 270) that makes [bitmap] upright. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            for (i in px.indices) {
                val c = px[i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                px[i] = pack(
                    0.299 * r + 0.587 * g + 0.114 * b,
                    128 - 0.168736 * r - 0.331264 * g + 0.5 * b,
                    128 + 0.5 * r - 0.418688 * g - 0.081312 * b,
                )
            }
            return upright(w, h, px, rotationDegrees)
        }

        /** Reads a YUV_420_888 [image] (any row and pixel strides). */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "unsupported image format ${image.format}" }
            val w = image.width
            val h = image.height
            val (yp, up, vp) = image.planes
            val yb = yp.buffer
            val ub = up.buffer
            val vb = vp.buffer
            val px = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val luma = yb.get(y * yp.rowStride + x * yp.pixelStride).toInt() and 0xFF
                val ci = y / 2
                val cj = x / 2
                val cb = ub.get(ci * up.rowStride + cj * up.pixelStride).toInt() and 0xFF
                val cr = vb.get(ci * vp.rowStride + cj * vp.pixelStride).toInt() and 0xFF
                px[y * w + x] = (luma shl 16) or (cb shl 8) or cr
            }
            return upright(w, h, px, rotationDegrees)
        }

        private fun pack(y: Double, cb: Double, cr: Double): Int =
            (clamp(y) shl 16) or (clamp(cb) shl 8) or clamp(cr)

        private fun clamp(v: Double): Int = Math.round(v).toInt().coerceIn(0, 255)

        private fun upright(w: Int, h: Int, px: IntArray, degrees: Int): InputImage = when (degrees) {
            0 -> InputImage(w, h, px)
            90 -> InputImage(h, w, IntArray(w * h) { i -> px[(h - 1 - i % h) * w + i / h] })
            180 -> InputImage(w, h, IntArray(w * h) { i -> px[w * h - 1 - i] })
            270 -> InputImage(h, w, IntArray(w * h) { i -> px[(i % h) * w + (w - 1 - i / h)] })
            else -> throw IllegalArgumentException("rotation must be 0, 90, 180 or 270, not $degrees")
        }
    }
}
