package mx.syrora.checador.ui.enroll;

/**
 * Holds the class name used as the lazy map key for {@link EnrollViewModel}.
 */
public final class EnrollViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EnrollViewModel keepFieldType;

  /**
   * Must equal EnrollViewModel's fully qualified name, so a rename or move must update it.
   */
  public static String lazyClassKeyName = "mx.syrora.checador.ui.enroll.EnrollViewModel";
}
