// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (com.google.mlkit:face-detection),
// written for the JVM/Robolectric build. It is not the real library: only the members this app calls.
// Performance mode is accepted but both modes detect the same way; landmarks and contours do not exist.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    internal val classify: Boolean,
    internal val minFaceSize: Float,
    internal val tracking: Boolean,
) {
    class Builder {
        private var classify = false
        private var minFaceSize = 0.1f
        private var tracking = false

        fun setPerformanceMode(mode: Int): Builder = apply {
            require(mode == PERFORMANCE_MODE_FAST || mode == PERFORMANCE_MODE_ACCURATE) { "unknown performance mode $mode" }
        }

        fun setLandmarkMode(mode: Int): Builder = apply {
            require(mode == LANDMARK_MODE_NONE) { "the stand-in finds no landmarks" }
        }

        fun setContourMode(mode: Int): Builder = apply {
            require(mode == CONTOUR_MODE_NONE) { "the stand-in finds no contours" }
        }

        /** CLASSIFICATION_MODE_ALL fills the eye-open and smiling probabilities. */
        fun setClassificationMode(mode: Int): Builder = apply {
            require(mode == CLASSIFICATION_MODE_ALL) { "unknown classification mode $mode" }
            classify = true
        }

        /** Smallest face reported, as face width over image width (default 0.1). */
        fun setMinFaceSize(minFaceSize: Float): Builder = apply {
            require(minFaceSize in 0f..1f) { "min face size must be between 0 and 1" }
            this.minFaceSize = minFaceSize
        }

        fun enableTracking(): Builder = apply { tracking = true }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(classify, minFaceSize, tracking)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
