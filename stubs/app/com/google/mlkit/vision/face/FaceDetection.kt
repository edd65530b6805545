// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (com.google.mlkit:face-detection),
// written for the JVM/Robolectric build. It is not the real library: only the members this app calls.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
