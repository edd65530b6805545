// Stand-in for CameraX's androidx.camera.core.UseCase (androidx.camera:camera-core), written for
// the JVM/Robolectric build. It is not the real library: the common type of Preview, ImageCapture
// and ImageAnalysis that ProcessCameraProvider binds, with no public members.
package androidx.camera.core

import androidx.lifecycle.LifecycleOwner

abstract class UseCase internal constructor() {
    /** Set by ProcessCameraProvider while this use case is bound; null when unbound. */
    @Volatile internal var owner: LifecycleOwner? = null

    /** Called on the stand-in camera thread with each frame while bound and started. */
    internal open fun onFrame(frame: StandInCamera.Frame) {}

    /** Called when the use case is unbound. */
    internal open fun onUnbound() {}
}
