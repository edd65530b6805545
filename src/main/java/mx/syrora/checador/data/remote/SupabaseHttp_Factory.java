/*
 * Produces SupabaseHttp clients, each built around the TokenStore that its provider returns when
 * get() is called.
 */
package mx.syrora.checador.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.local.TokenStore;

public final class SupabaseHttp_Factory implements Factory<SupabaseHttp> {
  private final Provider<TokenStore> tokensProvider;

  public SupabaseHttp_Factory(Provider<TokenStore> tokensProvider) {
    this.tokensProvider = tokensProvider;
  }

  @Override
  public SupabaseHttp get() {
    return newInstance(tokensProvider.get());
  }

  public static SupabaseHttp_Factory create(Provider<TokenStore> tokensProvider) {
    return new SupabaseHttp_Factory(tokensProvider);
  }

  /**
   * Static path that skips the provider, for callers that already hold a TokenStore.
   */
  public static SupabaseHttp newInstance(TokenStore tokens) {
    return new SupabaseHttp(tokens);
  }
}
