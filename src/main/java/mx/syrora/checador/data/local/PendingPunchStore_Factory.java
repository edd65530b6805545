/*
 * Builds PendingPunchStore instances from a Context and a DatabaseKeyProvider, both fetched from
 * their providers at each get() call.
 */
package mx.syrora.checador.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PendingPunchStore_Factory implements Factory<PendingPunchStore> {
  private final Provider<Context> contextProvider;

  private final Provider<DatabaseKeyProvider> keysProvider;

  public PendingPunchStore_Factory(Provider<Context> contextProvider,
      Provider<DatabaseKeyProvider> keysProvider) {
    this.contextProvider = contextProvider;
    this.keysProvider = keysProvider;
  }

  @Override
  public PendingPunchStore get() {
    // The Context is requested before the key provider, matching the constructor's parameter
    // order; a new store is returned every time.
    return newInstance(contextProvider.get(), keysProvider.get());
  }

  public static PendingPunchStore_Factory create(Provider<Context> contextProvider,
      Provider<DatabaseKeyProvider> keysProvider) {
    return new PendingPunchStore_Factory(contextProvider, keysProvider);
  }

  /**
   * Direct construction path for callers that already hold both dependencies.
   */
  public static PendingPunchStore newInstance(Context context, DatabaseKeyProvider keys) {
    return new PendingPunchStore(context, keys);
  }
}
