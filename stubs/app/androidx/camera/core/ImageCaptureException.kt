// Stand-in for CameraX's androidx.camera.core.ImageCaptureException (androidx.camera:camera-core),
// written for the JVM/Robolectric build. It is not the real library: a plain exception.
package androidx.camera.core

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
