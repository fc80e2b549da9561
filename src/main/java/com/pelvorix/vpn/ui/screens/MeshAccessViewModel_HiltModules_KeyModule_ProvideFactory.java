package com.pelvorix.vpn.ui.screens;

import dagger.internal.Factory;

public final class MeshAccessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MeshAccessViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MeshAccessViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder defers creating the single shared instance until create() first runs. The factory
   * has no state, so one instance serves every caller.
   */
  private static final class InstanceHolder {
    static final MeshAccessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MeshAccessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
