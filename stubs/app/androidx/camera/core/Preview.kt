// Stand-in for CameraX's androidx.camera.core.Preview (androidx.camera:camera-core), written for the
// JVM/Robolectric build. It is not the real library: only the members this app calls. Instead of a
// Surface, the preview hands each new scene picture to its SurfaceProvider as a Bitmap.
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class Preview private constructor() : UseCase() {

    /** Receives the camera picture on the main thread whenever it changes (e.g. PreviewView shows it). */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    @Volatile private var provider: SurfaceProvider? = null
    @Volatile private var shown: StandInCamera.Frame? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
        shown = null // the new provider gets the current picture with the next frame
    }

    override fun onFrame(frame: StandInCamera.Frame) {
        val target = provider ?: return
        if (frame === shown) return
        shown = frame
        Handler(Looper.getMainLooper()).post {
            if (provider === target) {
                target.onFrame(Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888))
            }
        }
    }

    override fun onUnbound() {
        shown = null
    }
}
