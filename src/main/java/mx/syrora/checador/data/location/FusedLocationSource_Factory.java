/*
 * Creates FusedLocationSource objects for injection, each built from the Context that the provider
 * returns when get() runs.
 */
package mx.syrora.checador.data.location;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FusedLocationSource_Factory implements Factory<FusedLocationSource> {
  private final Provider<Context> contextProvider;

  public FusedLocationSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FusedLocationSource get() {
    return newInstance(contextProvider.get());
  }

  public static FusedLocationSource_Factory create(Provider<Context> contextProvider) {
    return new FusedLocationSource_Factory(contextProvider);
  }

  /**
   * Static helper that skips the provider and constructs the source straight from a supplied
   * Context.
   */
  public static FusedLocationSource newInstance(Context context) {
    return new FusedLocationSource(context);
  }
}
