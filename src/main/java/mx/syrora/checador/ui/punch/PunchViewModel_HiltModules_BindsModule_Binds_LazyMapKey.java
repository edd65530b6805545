/*
 * Holds the class name under which PunchViewModel is keyed in the bound view-model map.
 */
package mx.syrora.checador.ui.punch;

public final class PunchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PunchViewModel keepFieldType;

  public static String lazyClassKeyName = "mx.syrora.checador.ui.punch.PunchViewModel";
}
