/*
 * Supplies SupabaseSession objects, each wired to the SupabaseHttp and TokenStore that its
 * providers return when get() runs.
 */
package mx.syrora.checador.data.remote;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.local.TokenStore;

public final class SupabaseSession_Factory implements Factory<SupabaseSession> {
  private final Provider<SupabaseHttp> httpProvider;

  private final Provider<TokenStore> tokensProvider;

  public SupabaseSession_Factory(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    this.httpProvider = httpProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public SupabaseSession get() {
    // The factory stores only providers and never a built session, so any sharing of sessions
    // comes from how those providers are bound.
    return newInstance(httpProvider.get(), tokensProvider.get());
  }

  public static SupabaseSession_Factory create(Provider<SupabaseHttp> httpProvider,
      Provider<TokenStore> tokensProvider) {
    return new SupabaseSession_Factory(httpProvider, tokensProvider);
  }

  /**
   * Builds a session straight from dependencies the caller already has.
   */
  public static SupabaseSession newInstance(SupabaseHttp http, TokenStore tokens) {
    return new SupabaseSession(http, tokens);
  }
}
