/*
 * Registers the PunchSyncWorker assisted factory in a string-keyed map of worker factories, so it
 * can be found under the worker's fully qualified class name.
 */
package mx.syrora.checador.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PunchSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("mx.syrora.checador.data.sync.PunchSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
    PunchSyncWorker_AssistedFactory factory
  );
}
