/*
 * Builds a BiometricGate for Dagger from three providers: a Context, a DeviceSigningKey and a
 * DeviceIdProvider. Each get() call asks every provider for a value and passes the values, in
 * constructor order, to newInstance. Whether gates share those objects depends on how the
 * providers are scoped.
 */
package mx.syrora.checador.data.biometric;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.device.DeviceIdProvider;
import mx.syrora.checador.data.local.DeviceSigningKey;

public final class BiometricGate_Factory implements Factory<BiometricGate> {
  private final Provider<Context> contextProvider;

  private final Provider<DeviceSigningKey> keysProvider;

  private final Provider<DeviceIdProvider> idsProvider;

  public BiometricGate_Factory(Provider<Context> contextProvider,
      Provider<DeviceSigningKey> keysProvider, Provider<DeviceIdProvider> idsProvider) {
    this.contextProvider = contextProvider;
    this.keysProvider = keysProvider;
    this.idsProvider = idsProvider;
  }

  @Override
  public BiometricGate get() {
    return newInstance(contextProvider.get(), keysProvider.get(), idsProvider.get());
  }

  public static BiometricGate_Factory create(Provider<Context> contextProvider,
      Provider<DeviceSigningKey> keysProvider, Provider<DeviceIdProvider> idsProvider) {
    return new BiometricGate_Factory(contextProvider, keysProvider, idsProvider);
  }

  /**
   * Skips the providers entirely, so code that already holds all three dependencies can build a
   * gate directly.
   */
  public static BiometricGate newInstance(Context context, DeviceSigningKey keys,
      DeviceIdProvider ids) {
    return new BiometricGate(context, keys, ids);
  }
}
