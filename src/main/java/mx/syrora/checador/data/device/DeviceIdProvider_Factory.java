/*
 * Builds DeviceIdProvider objects from an injected Context; BiometricGate_Factory and
 * DeviceProvider_Factory both take a provider of this type.
 */
package mx.syrora.checador.data.device;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceIdProvider_Factory implements Factory<DeviceIdProvider> {
  private final Provider<Context> contextProvider;

  public DeviceIdProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceIdProvider get() {
    // The Context is read at call time, so every get() creates a separate DeviceIdProvider.
    return newInstance(contextProvider.get());
  }

  public static DeviceIdProvider_Factory create(Provider<Context> contextProvider) {
    return new DeviceIdProvider_Factory(contextProvider);
  }

  public static DeviceIdProvider newInstance(Context context) {
    return new DeviceIdProvider(context);
  }
}
