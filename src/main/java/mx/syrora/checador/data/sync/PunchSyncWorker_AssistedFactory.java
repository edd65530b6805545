/*
 * Declares the contract that builds a PunchSyncWorker from a Context and WorkerParameters supplied
 * at run time.
 */
package mx.syrora.checador.data.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PunchSyncWorker_AssistedFactory extends WorkerAssistedFactory<PunchSyncWorker> {
}
