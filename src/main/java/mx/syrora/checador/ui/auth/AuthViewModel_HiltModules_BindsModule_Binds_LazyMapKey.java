package mx.syrora.checador.ui.auth;

/**
 * Holds the class name used as the lazy map key for {@link AuthViewModel}.
 */
public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AuthViewModel keepFieldType;

  /**
   * Must equal AuthViewModel's fully qualified name, so a rename or move must update it.
   */
  public static String lazyClassKeyName = "mx.syrora.checador.ui.auth.AuthViewModel";
}
