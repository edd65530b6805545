/*
 * Supplies the boxed true value for AgreementViewModel's key-set entry by delegating to
 * KeyModule.provide.
 */
package mx.syrora.checador.ui.agreement;

import dagger.internal.Factory;

public final class AgreementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public AgreementViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static AgreementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgreementViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazy holder: the JVM initializes this nested class once, on the first create call, so every
   * create call returns the same object.
   */
  private static final class InstanceHolder {
    static final AgreementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgreementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
