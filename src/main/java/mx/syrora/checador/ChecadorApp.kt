package mx.syrora.checador

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import mx.syrora.checador.data.reminders.ReminderWorker

/**
 * Punto de entrada Hilt + proveedor de WorkManager (con Hilt para inyectar
 * dependencias en los Workers, p.ej. ReminderWorker).
 *
 * El canal y el recordatorio diario se preparan en cada arranque del proceso.
 */
@HiltAndroidApp(Application::class)
class ChecadorApp : Hilt_ChecadorApp(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    /**
     * WorkManager builds its workers through this factory, so ReminderWorker can receive injected
     * dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        // Hilt injects workerFactory here, so it must run before anything reads it.
        super.onCreate()
        // Sin la anon key de build-time la app no arranca.
        require(BuildConfig.SUPABASE_ANON_KEY.isNotBlank()) {
            "Falta SUPABASE_ANON_KEY. Definila en local.properties o en el entorno."
        }
        // The channel is created on every start, before the daily reminder is scheduled.
        ReminderWorker.ensureChannel(this)
        ReminderWorker.scheduleDaily(this)
    }
}
