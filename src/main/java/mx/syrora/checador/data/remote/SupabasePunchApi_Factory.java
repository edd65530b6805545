/*
 * Supplies SupabasePunchApi instances from a SupabaseHttp and a TokenStore, each taken from its
 * own provider.
 */
package mx.syrora.checador.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.local.TokenStore;

public final class SupabasePunchApi_Factory implements Factory<SupabasePunchApi> {
  private final Provider<SupabaseHttp> httpProvider;

  private final Provider<TokenStore> tokensProvider;

  public SupabasePunchApi_Factory(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    this.httpProvider = httpProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public SupabasePunchApi get() {
    // Each call reads both providers again and the factory keeps no instance, so repeated get()
    // calls share objects only if the bindings behind the providers do.
    return newInstance(httpProvider.get(), tokensProvider.get());
  }

  public static SupabasePunchApi_Factory create(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    return new SupabasePunchApi_Factory(httpProvider, tokensProvider);
  }

  /**
   * Direct construction for callers that already hold both dependencies.
   */
  public static SupabasePunchApi newInstance(SupabaseHttp http, TokenStore tokens) {
    return new SupabasePunchApi(http, tokens);
  }
}
