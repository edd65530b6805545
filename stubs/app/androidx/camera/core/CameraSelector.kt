// Stand-in for CameraX's androidx.camera.core.CameraSelector (androidx.camera:camera-core), written
// for the JVM/Robolectric build. It is not the real library: only the members this app calls.
package androidx.camera.core

/** Which lens to use. The stand-in camera shows the same [StandInCamera.scene] through both. */
class CameraSelector private constructor(private val front: Boolean) {
    override fun toString(): String = if (front) "CameraSelector(front)" else "CameraSelector(back)"

    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(front = true)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(front = false)
    }
}
