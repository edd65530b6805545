// Stand-in for CameraX's androidx.camera.core.ExperimentalGetImage (androidx.camera:camera-core),
// written for the JVM/Robolectric build. It is not the real library: a plain marker annotation,
// so that the app's @OptIn(ExperimentalGetImage::class) compiles. Nothing checks it.
package androidx.camera.core

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class ExperimentalGetImage
