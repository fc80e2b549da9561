package com.pelvorix.vpn.ui.screens;

public final class MeshAccessViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MeshAccessViewModel keepFieldType;

  /**
   * Must equal MeshAccessViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.pelvorix.vpn.ui.screens.MeshAccessViewModel";
}
