package mx.syrora.checador.data.reminders;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Registra el factory de {@link ReminderWorker} en un mapa multibinding, bajo la clave de
 * su nombre de clase.
 */
@dagger.Module
public interface ReminderWorker_HiltModule {

    /**
     * The key must equal ReminderWorker's fully qualified class name. Renaming or moving the class
     * without updating it breaks the worker lookup.
     */
    @Binds
    @IntoMap
    @StringKey("mx.syrora.checador.data.reminders.ReminderWorker")
    WorkerAssistedFactory<? extends ListenableWorker> bind(ReminderWorker_AssistedFactory factory);
}
