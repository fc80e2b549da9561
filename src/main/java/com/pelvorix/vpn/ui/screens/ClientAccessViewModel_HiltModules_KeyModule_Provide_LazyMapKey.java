package com.pelvorix.vpn.ui.screens;

public final class ClientAccessViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ClientAccessViewModel keepFieldType;

  /**
   * Must equal ClientAccessViewModel's fully qualified name, like the binds-side key.
   */
  public static String lazyClassKeyName = "com.pelvorix.vpn.ui.screens.ClientAccessViewModel";
}
