/*
 * Supplies the key-set entry for PunchViewModel by delegating to KeyModule.provide. The factory
 * keeps no state, so create always hands back one shared instance.
 */
package mx.syrora.checador.ui.punch;

import dagger.internal.Factory;

public final class PunchViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PunchViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PunchViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder only on its first use, so the shared instance is built lazily.
   */
  private static final class InstanceHolder {
    static final PunchViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PunchViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
