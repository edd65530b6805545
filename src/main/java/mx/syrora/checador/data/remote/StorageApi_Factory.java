/*
 * Builds StorageApi objects. Each get() call takes a SupabaseHttp from its provider and passes it
 * to the constructor, while create and newInstance let callers build either the factory or the
 * object directly.
 */
package mx.syrora.checador.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StorageApi_Factory implements Factory<StorageApi> {
  private final Provider<SupabaseHttp> httpProvider;

  public StorageApi_Factory(Provider<SupabaseHttp> httpProvider) {
    this.httpProvider = httpProvider;
  }

  @Override
  public StorageApi get() {
    return newInstance(httpProvider.get());
  }

  public static StorageApi_Factory create(Provider<SupabaseHttp> httpProvider) {
    return new StorageApi_Factory(httpProvider);
  }

  public static StorageApi newInstance(SupabaseHttp http) {
    return new StorageApi(http);
  }
}
