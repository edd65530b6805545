package mx.syrora.checador.ui.home;

/**
 * Holds the class name used as the lazy map key for {@link HomeViewModel}.
 */
public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static HomeViewModel keepFieldType;

  /**
   * Must equal HomeViewModel's fully qualified name, so a rename or move must update it.
   */
  public static String lazyClassKeyName = "mx.syrora.checador.ui.home.HomeViewModel";
}
