// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (androidx.camera:camera-lifecycle),
// written for the JVM/Robolectric build. It is not the real library: only the members this app calls.
// While anything is bound, a daemon thread "StandInCamera" shows androidx.camera.core.StandInCamera.scene
// to the bound use cases every StandInCamera.frameIntervalMs, for owners at least STARTED; owners that
// reach DESTROYED are unbound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {

    private class Binding(val owner: LifecycleOwner, val useCases: List<UseCase>)

    private val bindings = ArrayList<Binding>() // guarded by this
    private var loop: Thread? = null // guarded by this

    /** Binds [useCases] to [lifecycleOwner]; a use case already bound to the same owner is left as is. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            "cannot bind $cameraSelector to a destroyed lifecycle"
        }
        synchronized(this) {
            for (useCase in useCases) {
                val other = useCase.owner
                require(other == null || other === lifecycleOwner) { "use case is already bound to another lifecycle" }
            }
            val fresh = useCases.filter { it.owner == null }.distinct()
            fresh.forEach { it.owner = lifecycleOwner }
            bindings += Binding(lifecycleOwner, fresh)
            if (loop == null) loop = thread(isDaemon = true, name = "StandInCamera") { run() }
        }
    }

    fun unbindAll() {
        synchronized(this) {
            bindings.forEach { unbind(it) }
            bindings.clear()
        }
    }

    private fun unbind(binding: Binding) = binding.useCases.forEach {
        it.owner = null
        it.onUnbound()
    }

    private fun run() {
        while (true) {
            val active = synchronized(this) {
                bindings.removeAll { b ->
                    (b.owner.lifecycle.currentState == Lifecycle.State.DESTROYED).also { gone -> if (gone) unbind(b) }
                }
                if (bindings.isEmpty()) {
                    loop = null
                    return
                }
                bindings.filter { it.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                    .flatMap { it.useCases }
            }
            if (active.isNotEmpty()) {
                val frame = runCatching { StandInCamera.frame() }.getOrNull()
                if (frame != null) active.forEach { useCase -> runCatching { useCase.onFrame(frame) } }
            }
            Thread.sleep(StandInCamera.frameIntervalMs)
        }
    }

    /** A future that is already done, with [result]'s value or its failure. */
    private class Done<T>(private val result: Result<T>) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get(): T = result.getOrElse { throw ExecutionException(it) }
        override fun get(timeout: Long, unit: TimeUnit): T = get()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        /** The one provider of the process, ready at once; failed while StandInCamera.openFailure is set. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Done(StandInCamera.openFailure?.let { Result.failure(it) } ?: Result.success(instance))
    }
}
