// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (androidx.camera:camera-core), written for
// the JVM/Robolectric build. It is not the real library: only the members this app calls. Frames
// come from StandInCamera.scene, one at a time (keep-only-latest: frames are dropped while the
// previous ImageProxy is still open).
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        /** Only STRATEGY_KEEP_ONLY_LATEST exists here. */
        fun setBackpressureStrategy(strategy: Int): Builder = apply {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "unknown backpressure strategy $strategy" }
        }

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    @Volatile private var target: Pair<Executor, Analyzer>? = null
    private val imageOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    override fun onFrame(frame: StandInCamera.Frame) {
        val (executor, analyzer) = target ?: return
        if (!imageOpen.compareAndSet(false, true)) return // previous frame not closed yet: drop this one
        val turn = StandInCamera.sensorRotationDegrees
        val sensor = StandInCamera.turned(frame, (360 - turn) % 360)
        val media = StandInMediaImage.fromArgb(sensor.width, sensor.height, sensor.argb)
        val proxy = StandInImageProxy(sensor.width, sensor.height, media.planes.map { it.buffer }, media, turn) {
            imageOpen.set(false)
        }
        try {
            executor.execute { analyzer.analyze(proxy) }
        } catch (e: RejectedExecutionException) {
            imageOpen.set(false)
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
