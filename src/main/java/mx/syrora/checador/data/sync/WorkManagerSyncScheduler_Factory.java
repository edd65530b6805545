/*
 * Produces WorkManagerSyncScheduler objects from the Context that its provider returns on each
 * get() call.
 */
package mx.syrora.checador.data.sync;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WorkManagerSyncScheduler_Factory implements Factory<WorkManagerSyncScheduler> {
  private final Provider<Context> contextProvider;

  public WorkManagerSyncScheduler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManagerSyncScheduler get() {
    return newInstance(contextProvider.get());
  }

  public static WorkManagerSyncScheduler_Factory create(Provider<Context> contextProvider) {
    return new WorkManagerSyncScheduler_Factory(contextProvider);
  }

  /**
   * The Context goes straight to the constructor, so which kind of Context the scheduler holds
   * depends on the binding behind the provider.
   */
  public static WorkManagerSyncScheduler newInstance(Context context) {
    return new WorkManagerSyncScheduler(context);
  }
}
