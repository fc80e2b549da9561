/*
 * Fills the tile service's manager and repository fields. injectMembers fetches one object from
 * each stored provider and hands it to a static helper that assigns the field directly, so those
 * fields must be visible within this package.
 */
package com.pelvorix.vpn.tile;

import com.pelvorix.vpn.core.VpnConnectionManager;
import com.pelvorix.vpn.data.repository.ServerRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MelissaTileService_MembersInjector implements MembersInjector<MelissaTileService> {
  private final Provider<VpnConnectionManager> managerProvider;

  private final Provider<ServerRepository> repositoryProvider;

  private MelissaTileService_MembersInjector(Provider<VpnConnectionManager> managerProvider,
      Provider<ServerRepository> repositoryProvider) {
    this.managerProvider = managerProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public void injectMembers(MelissaTileService instance) {
    // Manager is set before repository. Each provider's get() runs at injection time, not when
    // create() is called, so if the first get() throws, repository stays unset.
    injectManager(instance, managerProvider.get());
    injectRepository(instance, repositoryProvider.get());
  }

  public static MembersInjector<MelissaTileService> create(
      Provider<VpnConnectionManager> managerProvider,
      Provider<ServerRepository> repositoryProvider) {
    return new MelissaTileService_MembersInjector(managerProvider, repositoryProvider);
  }

  /**
   * Each static helper writes one field and nothing else, so it can set a single dependency on its
   * own.
   */
  public static void injectManager(MelissaTileService instance, VpnConnectionManager manager) {
    instance.manager = manager;
  }

  public static void injectRepository(MelissaTileService instance, ServerRepository repository) {
    instance.repository = repository;
  }
}
