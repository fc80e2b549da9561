package com.pelvorix.vpn.ui.screens;

import dagger.internal.Factory;

public final class ClientAccessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ClientAccessViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ClientAccessViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder defers creating the single shared instance until create() first runs. The factory
   * has no state, so one instance serves every caller.
   */
  private static final class InstanceHolder {
    static final ClientAccessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClientAccessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
