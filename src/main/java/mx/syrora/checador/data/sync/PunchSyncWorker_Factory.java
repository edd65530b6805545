/*
 * Builds PunchSyncWorker instances by combining the Context and WorkerParameters given at run time
 * with a PendingPunchStore, a PunchApiPort and a DevicePort drawn from providers. Unlike the other
 * factories here it does not implement Factory, because its get() needs the two run-time
 * arguments.
 */
package mx.syrora.checador.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

import mx.syrora.checador.data.local.PendingPunchStore;
import mx.syrora.checador.domain.port.DevicePort;
import mx.syrora.checador.domain.port.PunchApiPort;

public final class PunchSyncWorker_Factory {
  private final Provider<PendingPunchStore> storeProvider;

  private final Provider<PunchApiPort> apiProvider;

  private final Provider<DevicePort> deviceProvider;

  public PunchSyncWorker_Factory(Provider<PendingPunchStore> storeProvider,
      Provider<PunchApiPort> apiProvider, Provider<DevicePort> deviceProvider) {
    this.storeProvider = storeProvider;
    this.apiProvider = apiProvider;
    this.deviceProvider = deviceProvider;
  }

  /**
   * The providers are read on every call, so each worker receives whatever objects its bindings
   * yield at that moment, and nothing is cached between workers.
   */
  public PunchSyncWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, storeProvider.get(), apiProvider.get(), deviceProvider.get());
  }

  public static PunchSyncWorker_Factory create(Provider<PendingPunchStore> storeProvider,
      Provider<PunchApiPort> apiProvider, Provider<DevicePort> deviceProvider) {
    return new PunchSyncWorker_Factory(storeProvider, apiProvider, deviceProvider);
  }

  public static PunchSyncWorker newInstance(Context context, WorkerParameters workerParams,
      PendingPunchStore store, PunchApiPort api, DevicePort device) {
    return new PunchSyncWorker(context, workerParams, store, api, device);
  }
}
