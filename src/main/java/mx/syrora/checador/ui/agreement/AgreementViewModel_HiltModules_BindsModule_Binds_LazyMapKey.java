package mx.syrora.checador.ui.agreement;

/**
 * Holds the class name used as the lazy map key for {@link AgreementViewModel}.
 */
public final class AgreementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AgreementViewModel keepFieldType;

  /**
   * Must equal AgreementViewModel's fully qualified name, so a rename or move must update it.
   */
  public static String lazyClassKeyName = "mx.syrora.checador.ui.agreement.AgreementViewModel";
}
