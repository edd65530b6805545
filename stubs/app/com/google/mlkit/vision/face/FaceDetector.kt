// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (com.google.mlkit:face-detection),
// written for the JVM/Robolectric build. It is not the real library: only the members this app calls.
//
// How it finds faces: a pixel is skin when 77 <= Cb <= 127, 133 <= Cr <= 173 and Y >= 40 (JPEG
// Y/Cb/Cr). Each 4-connected skin blob is one face if it is at least minFaceSize of the image wide
// (and 8 px), between 0.6 and 2.5 times as tall as wide, and fills at least 40% of its box.
// Inside the face (between the blob's leftmost and rightmost pixel of each row), "dark" pixels
// (not of the blob, Y below 60% of the blob's mean Y) are the eyes in the band 20-55% down the box
// and the mouth in the band 60-92% down:
//  - eye-open probability, per half of the box: (dark share of that half-band - 0.005) / 0.015, clamped;
//  - smiling probability: (mouth width / face width - 0.30) / 0.20, clamped (0 with no mouth);
//  - yaw: asin of the eyes' horizontal offset from the box centre over half the box width.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {

    private var previous: List<Face> = emptyList() // for tracking; guarded by this
    private var nextTrackingId = 0

    /** Detects on the calling thread; the returned task is already complete. */
    fun process(image: InputImage): Task<List<Face>> =
        try {
            Tasks.forResult(detect(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private class Found(val box: Rect, val yaw: Float, val leftEye: Float, val rightEye: Float, val smile: Float)

    private fun detect(img: InputImage): List<Face> {
        val w = img.width
        val h = img.height
        val n = w * h
        val skin = BooleanArray(n) { isSkin(img.ycc[it]) }
        val label = IntArray(n)
        val stack = IntArray(n)
        val found = ArrayList<Found>()
        var id = 0
        for (start in 0 until n) {
            if (!skin[start] || label[start] != 0) continue
            id++
            var sp = 0
            stack[sp++] = start
            label[start] = id
            var minX = w; var maxX = -1; var minY = h; var maxY = -1
            var count = 0
            var sumY = 0L
            while (sp > 0) {
                val p = stack[--sp]
                val x = p % w
                val y = p / w
                count++
                sumY += luma(img.ycc[p])
                minX = min(minX, x); maxX = max(maxX, x); minY = min(minY, y); maxY = max(maxY, y)
                if (x > 0 && skin[p - 1] && label[p - 1] == 0) { label[p - 1] = id; stack[sp++] = p - 1 }
                if (x < w - 1 && skin[p + 1] && label[p + 1] == 0) { label[p + 1] = id; stack[sp++] = p + 1 }
                if (y > 0 && skin[p - w] && label[p - w] == 0) { label[p - w] = id; stack[sp++] = p - w }
                if (y < h - 1 && skin[p + w] && label[p + w] == 0) { label[p + w] = id; stack[sp++] = p + w }
            }
            val bw = maxX - minX + 1
            val bh = maxY - minY + 1
            if (bw < max(8f, options.minFaceSize * w)) continue
            if (bh < 0.6 * bw || bh > 2.5 * bw) continue
            if (count < 0.4 * bw * bh) continue
            found += describe(img, label, id, Rect(minX, minY, maxX + 1, maxY + 1), sumY.toDouble() / count)
        }
        return track(found)
    }

    private fun describe(img: InputImage, label: IntArray, id: Int, box: Rect, meanY: Double): Found {
        val w = img.width
        val bw = box.width()
        val bh = box.height()
        val centre = (box.left + box.right) / 2.0
        val darkBelow = 0.6 * meanY
        var left = 0; var right = 0; var eyeSumX = 0L
        var mouthMin = Int.MAX_VALUE; var mouthMax = -1
        val eyeTop = box.top + (0.20 * bh).toInt()
        val eyeEnd = box.top + (0.55 * bh).toInt()
        val mouthTop = box.top + (0.60 * bh).toInt()
        val mouthEnd = box.top + (0.92 * bh).toInt()
        for (y in eyeTop until mouthEnd) {
            if (y in eyeEnd until mouthTop) continue
            val row = y * w
            var first = -1; var last = -1
            for (x in box.left until box.right) if (label[row + x] == id) { if (first < 0) first = x; last = x }
            if (first < 0) continue
            for (x in first..last) {
                val p = row + x
                if (label[p] == id || luma(img.ycc[p]) >= darkBelow) continue
                if (y < eyeEnd) {
                    if (x >= centre) left++ else right++
                    eyeSumX += x
                } else {
                    mouthMin = min(mouthMin, x); mouthMax = max(mouthMax, x)
                }
            }
        }
        val halfBand = (bw / 2.0) * (eyeEnd - eyeTop).coerceAtLeast(1)
        fun open(dark: Int) = ((dark / halfBand - 0.005) / 0.015).coerceIn(0.0, 1.0).toFloat()
        val eyes = left + right
        val yaw = if (eyes == 0) 0.0 else {
            Math.toDegrees(asin(((eyeSumX.toDouble() / eyes - centre) / (bw / 2.0)).coerceIn(-1.0, 1.0)))
        }
        val smile = if (mouthMax < 0) 0.0 else (((mouthMax - mouthMin + 1).toDouble() / bw - 0.30) / 0.20).coerceIn(0.0, 1.0)
        return Found(box, yaw.toFloat(), open(left), open(right), smile.toFloat())
    }

    /** Gives each face the id of the previous frame's face it overlaps most (IoU > 0.3), or a new one. */
    @Synchronized
    private fun track(found: List<Found>): List<Face> {
        val taken = HashSet<Int>()
        val faces = found.map { f ->
            val trackingId = if (!options.tracking) null else {
                val match = previous.filter { it.trackingId !in taken && iou(it.boundingBox, f.box) > 0.3 }
                    .maxByOrNull { iou(it.boundingBox, f.box) }?.trackingId
                (match ?: nextTrackingId++).also { taken += it }
            }
            Face(
                boundingBox = f.box,
                trackingId = trackingId,
                headEulerAngleY = f.yaw,
                leftEyeOpenProbability = if (options.classify) f.leftEye else null,
                rightEyeOpenProbability = if (options.classify) f.rightEye else null,
                smilingProbability = if (options.classify) f.smile else null,
            )
        }
        if (options.tracking) previous = faces
        return faces
    }

    private fun iou(a: Rect, b: Rect): Double {
        val iw = min(a.right, b.right) - max(a.left, b.left)
        val ih = min(a.bottom, b.bottom) - max(a.top, b.top)
        if (iw <= 0 || ih <= 0) return 0.0
        val inter = iw.toDouble() * ih
        return inter / (a.width().toDouble() * a.height() + b.width().toDouble() * b.height() - inter)
    }

    private fun luma(ycc: Int) = (ycc shr 16) and 0xFF

    private fun isSkin(ycc: Int): Boolean {
        val cb = (ycc shr 8) and 0xFF
        val cr = ycc and 0xFF
        return luma(ycc) >= 40 && cb in 77..127 && cr in 133..173
    }
}
