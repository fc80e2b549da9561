/*
 * Creates ClientAccessViewModel from two dependencies. get() asks the access and schedule
 * providers for values at call time and passes them, in that order, to newInstance, which calls
 * the constructor. Each get() therefore builds a separate view model, and the factory keeps only
 * the providers, never a view model.
 */
package com.pelvorix.vpn.ui.screens;

import com.pelvorix.vpn.access.AccessCoordinator;
import com.pelvorix.vpn.access.AccessRefreshStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientAccessViewModel_Factory implements Factory<ClientAccessViewModel> {
  private final Provider<AccessCoordinator> accessProvider;

  private final Provider<AccessRefreshStore> scheduleProvider;

  private ClientAccessViewModel_Factory(Provider<AccessCoordinator> accessProvider,
      Provider<AccessRefreshStore> scheduleProvider) {
    this.accessProvider = accessProvider;
    this.scheduleProvider = scheduleProvider;
  }

  @Override
  public ClientAccessViewModel get() {
    return newInstance(accessProvider.get(), scheduleProvider.get());
  }

  public static ClientAccessViewModel_Factory create(Provider<AccessCoordinator> accessProvider,
      Provider<AccessRefreshStore> scheduleProvider) {
    return new ClientAccessViewModel_Factory(accessProvider, scheduleProvider);
  }

  /**
   * The schedule argument is the AccessRefreshStore, passed second to match the constructor's
   * parameter order.
   */
  public static ClientAccessViewModel newInstance(AccessCoordinator access,
      AccessRefreshStore schedule) {
    return new ClientAccessViewModel(access, schedule);
  }
}
