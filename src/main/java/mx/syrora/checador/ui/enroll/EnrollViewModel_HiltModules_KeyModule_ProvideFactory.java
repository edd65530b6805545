/*
 * Supplies the boxed true value for EnrollViewModel's key-set entry by forwarding to
 * KeyModule.provide.
 */
package mx.syrora.checador.ui.enroll;

import dagger.internal.Factory;

public final class EnrollViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public EnrollViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static EnrollViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EnrollViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the JVM initializes this class once, on the first create call, so all create
   * calls share one instance.
   */
  private static final class InstanceHolder {
    static final EnrollViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnrollViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
