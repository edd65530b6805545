/*
 * Produces DeviceSigningKey objects, which take no dependencies; create() returns one lazily built
 * shared factory, and get() makes a new DeviceSigningKey through newInstance on each call.
 */
package mx.syrora.checador.data.local;

import dagger.internal.Factory;

public final class DeviceSigningKey_Factory implements Factory<DeviceSigningKey> {
  @Override
  public DeviceSigningKey get() {
    return newInstance();
  }

  public static DeviceSigningKey_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceSigningKey newInstance() {
    return new DeviceSigningKey();
  }

  private static final class InstanceHolder {
    static final DeviceSigningKey_Factory INSTANCE = new DeviceSigningKey_Factory();
  }
}
