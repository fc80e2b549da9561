package com.pelvorix.vpn.ui.screens;

public final class MeshAccessViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MeshAccessViewModel keepFieldType;

  /**
   * Must equal MeshAccessViewModel's fully qualified name, like the binds-side key.
   */
  public static String lazyClassKeyName = "com.pelvorix.vpn.ui.screens.MeshAccessViewModel";
}
