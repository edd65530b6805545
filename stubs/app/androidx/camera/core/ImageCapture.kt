// Stand-in for CameraX's androidx.camera.core.ImageCapture (androidx.camera:camera-core), written for
// the JVM/Robolectric build. It is not the real library: only the members this app calls. A still
// is the current StandInCamera.scene as JPEG bytes in planes[0] (rotationDegrees 0).
package androidx.camera.core

import androidx.lifecycle.Lifecycle
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {

    class Builder {
        /** Only CAPTURE_MODE_MINIMIZE_LATENCY exists here; the stand-in has no slower, better mode. */
        fun setCaptureMode(captureMode: Int): Builder = apply {
            require(captureMode == CAPTURE_MODE_MINIMIZE_LATENCY) { "unknown capture mode $captureMode" }
        }

        fun build(): ImageCapture = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        /** The receiver must close [image]. */
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) {}
    }

    /**
     * Takes the still on the calling thread and reports on [executor]. Fails with
     * ImageCaptureException when the use case is not bound, its lifecycle is not started, or the
     * camera has no (readable) scene.
     */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val result: Any = try {
            val bound = owner ?: throw ImageCaptureException("ImageCapture is not bound to a camera")
            if (!bound.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                throw ImageCaptureException("the camera is not open: its lifecycle is not started")
            }
            val frame = StandInCamera.frame()
                ?: throw ImageCaptureException("the camera sees nothing: no readable StandInCamera.scene")
            val jpeg = StandInCamera.jpeg(frame)
            StandInImageProxy(frame.width, frame.height, listOf(ByteBuffer.wrap(jpeg)), null, 0) {}
        } catch (e: ImageCaptureException) {
            e
        } catch (e: Exception) {
            ImageCaptureException("capture failed: ${e.message}", e)
        }
        executor.execute {
            if (result is ImageProxy) callback.onCaptureSuccess(result)
            else callback.onError(result as ImageCaptureException)
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
