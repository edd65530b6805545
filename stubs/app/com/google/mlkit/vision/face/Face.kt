// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (com.google.mlkit:face-detection), written
// for the JVM/Robolectric build. It is not the real library: only the members this app calls. The
// stand-in FaceDetector fills it in from the pixels (see FaceDetector.kt).
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(
    /** The face in upright image coordinates. */
    val boundingBox: Rect,
    /** Same id for the same face across frames when tracking is enabled, else null. */
    val trackingId: Int?,
    /** Degrees; positive when the face turns towards the right side of the image. */
    val headEulerAngleY: Float,
    /** Null unless classification is enabled. The left eye is the face's own, on the image's right. */
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?,
)
