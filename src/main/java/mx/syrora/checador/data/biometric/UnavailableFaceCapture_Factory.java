/*
 * Supplies UnavailableFaceCapture objects, which take no arguments; create() returns one shared
 * factory, while get() builds a new capture each call.
 */
package mx.syrora.checador.data.biometric;

import dagger.internal.Factory;

public final class UnavailableFaceCapture_Factory implements Factory<UnavailableFaceCapture> {
  @Override
  public UnavailableFaceCapture get() {
    return newInstance();
  }

  public static UnavailableFaceCapture_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UnavailableFaceCapture newInstance() {
    return new UnavailableFaceCapture();
  }

  /**
   * Initialized once, when create() first loads this holder.
   */
  private static final class InstanceHolder {
    static final UnavailableFaceCapture_Factory INSTANCE = new UnavailableFaceCapture_Factory();
  }
}
