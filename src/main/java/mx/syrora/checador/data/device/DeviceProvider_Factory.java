/*
 * Assembles a DeviceProvider from six dependencies: a Context, the SupabaseHttp client, the device
 * signing key, the biometric gate, the device id source and the token store. get() resolves all
 * six providers on each call and forwards them to newInstance in constructor order. Two of them,
 * DeviceSigningKey and DeviceIdProvider, also feed BiometricGate_Factory, so the gate and this
 * provider can share those objects when their bindings are scoped.
 */
package mx.syrora.checador.data.device;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.biometric.BiometricGate;
import mx.syrora.checador.data.local.DeviceSigningKey;
import mx.syrora.checador.data.local.TokenStore;
import mx.syrora.checador.data.remote.SupabaseHttp;

public final class DeviceProvider_Factory implements Factory<DeviceProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseHttp> httpProvider;

  private final Provider<DeviceSigningKey> keysProvider;

  private final Provider<BiometricGate> biometricsProvider;

  private final Provider<DeviceIdProvider> idsProvider;

  private final Provider<TokenStore> tokensProvider;

  public DeviceProvider_Factory(Provider<Context> contextProvider, Provider<SupabaseHttp> httpProvider,
      Provider<DeviceSigningKey> keysProvider, Provider<BiometricGate> biometricsProvider,
      Provider<DeviceIdProvider> idsProvider, Provider<TokenStore> tokensProvider) {
    this.contextProvider = contextProvider;
    this.httpProvider = httpProvider;
    this.keysProvider = keysProvider;
    this.biometricsProvider = biometricsProvider;
    this.idsProvider = idsProvider;
    this.tokensProvider = tokensProvider;
  }

  @Override
  public DeviceProvider get() {
    // The providers are asked in argument order; if one throws, the later ones are not requested
    // and no DeviceProvider is built.
    return newInstance(contextProvider.get(), httpProvider.get(), keysProvider.get(), biometricsProvider.get(), idsProvider.get(), tokensProvider.get());
  }

  public static DeviceProvider_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseHttp> httpProvider, Provider<DeviceSigningKey> keysProvider,
      Provider<BiometricGate> biometricsProvider, Provider<DeviceIdProvider> idsProvider,
      Provider<TokenStore> tokensProvider) {
    return new DeviceProvider_Factory(contextProvider, httpProvider, keysProvider, biometricsProvider, idsProvider, tokensProvider);
  }

  /**
   * Parameter order must match the DeviceProvider constructor, since the arguments are passed
   * through unchanged.
   */
  public static DeviceProvider newInstance(Context context, SupabaseHttp http,
      DeviceSigningKey keys, BiometricGate biometrics, DeviceIdProvider ids, TokenStore tokens) {
    return new DeviceProvider(context, http, keys, biometrics, ids, tokens);
  }
}
