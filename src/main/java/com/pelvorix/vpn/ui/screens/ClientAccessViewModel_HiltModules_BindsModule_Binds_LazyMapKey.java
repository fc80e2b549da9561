package com.pelvorix.vpn.ui.screens;

public final class ClientAccessViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ClientAccessViewModel keepFieldType;

  /**
   * Must equal ClientAccessViewModel's fully qualified name; moving or renaming the class requires
   * updating it.
   */
  public static String lazyClassKeyName = "com.pelvorix.vpn.ui.screens.ClientAccessViewModel";
}
