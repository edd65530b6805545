/*
 * Fulfils the assisted worker contract by forwarding the Context and WorkerParameters to a
 * PunchSyncWorker_Factory, which adds the injected store, API and device dependencies.
 */
package mx.syrora.checador.data.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PunchSyncWorker_AssistedFactory_Impl implements PunchSyncWorker_AssistedFactory {
  private final PunchSyncWorker_Factory delegateFactory;

  PunchSyncWorker_AssistedFactory_Impl(PunchSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PunchSyncWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  /**
   * Both static methods wrap a new Impl in an InstanceFactory, whose get() returns that one
   * instance. They differ only in which Provider interface the result is typed as.
   */
  public static Provider<PunchSyncWorker_AssistedFactory> create(PunchSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PunchSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<PunchSyncWorker_AssistedFactory> createFactoryProvider(
      PunchSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PunchSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
