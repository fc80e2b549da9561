/*
 * Creates MeshAccessViewModel from the MeshAccessCoordinator that accessProvider supplies. get()
 * fetches the coordinator at call time and passes it to newInstance, which calls the constructor,
 * so every get() returns a new view model.
 */
package com.pelvorix.vpn.ui.screens;

import com.pelvorix.vpn.mesh.MeshAccessCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MeshAccessViewModel_Factory implements Factory<MeshAccessViewModel> {
  private final Provider<MeshAccessCoordinator> accessProvider;

  private MeshAccessViewModel_Factory(Provider<MeshAccessCoordinator> accessProvider) {
    this.accessProvider = accessProvider;
  }

  @Override
  public MeshAccessViewModel get() {
    return newInstance(accessProvider.get());
  }

  public static MeshAccessViewModel_Factory create(
      Provider<MeshAccessCoordinator> accessProvider) {
    return new MeshAccessViewModel_Factory(accessProvider);
  }

  /**
   * Lets a caller that already holds a coordinator build the view model directly.
   */
  public static MeshAccessViewModel newInstance(MeshAccessCoordinator access) {
    return new MeshAccessViewModel(access);
  }
}
