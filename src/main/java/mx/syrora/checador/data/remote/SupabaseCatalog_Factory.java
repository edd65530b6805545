/*
 * Supplies SupabaseCatalog instances built from a SupabaseHttp and a TokenStore, each taken from
 * its own provider at the moment get() runs.
 */
package mx.syrora.checador.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.local.TokenStore;

public final class SupabaseCatalog_Factory implements Factory<SupabaseCatalog> {
  private final Provider<SupabaseHttp> httpProvider;

  private final Provider<TokenStore> tokensProvider;

  public SupabaseCatalog_Factory(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    this.httpProvider = httpProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public SupabaseCatalog get() {
    // Both providers are read on every call, HTTP client first. Whether callers share objects
    // depends on how the providers are bound, since this factory stores none.
    return newInstance(httpProvider.get(), tokensProvider.get());
  }

  public static SupabaseCatalog_Factory create(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    return new SupabaseCatalog_Factory(httpProvider, tokensProvider);
  }

  public static SupabaseCatalog newInstance(SupabaseHttp http, TokenStore tokens) {
    return new SupabaseCatalog(http, tokens);
  }
}
