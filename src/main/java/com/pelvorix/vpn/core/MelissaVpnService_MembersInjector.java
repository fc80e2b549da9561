/*
 * Fills the dependency fields of a MelissaVpnService that already exists, because these fields are
 * assigned from outside rather than passed to a constructor. injectMembers takes one value from
 * each of six providers and writes it through the matching static inject helper. Each helper
 * assigns the field directly, so those fields must stay visible to this package. The helpers are
 * public and static, so code that already holds a value can set a single field without going
 * through a provider.
 */
package com.pelvorix.vpn.core;

import com.pelvorix.vpn.connection.ConnectionChecker;
import com.pelvorix.vpn.connection.ConnectionPreferences;
import com.pelvorix.vpn.data.repository.ServerRepository;
import com.pelvorix.vpn.mesh.FleetStateStore;
import com.pelvorix.vpn.mesh.MeshAccessCoordinator;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MelissaVpnService_MembersInjector implements MembersInjector<MelissaVpnService> {
  private final Provider<VpnConnectionManager> managerProvider;

  private final Provider<ServerRepository> repositoryProvider;

  private final Provider<ConnectionPreferences> preferencesProvider;

  private final Provider<ConnectionChecker> checkerProvider;

  private final Provider<MeshAccessCoordinator> meshAccessProvider;

  private final Provider<FleetStateStore> fleetStateProvider;

  private MelissaVpnService_MembersInjector(Provider<VpnConnectionManager> managerProvider,
      Provider<ServerRepository> repositoryProvider,
      Provider<ConnectionPreferences> preferencesProvider,
      Provider<ConnectionChecker> checkerProvider,
      Provider<MeshAccessCoordinator> meshAccessProvider,
      Provider<FleetStateStore> fleetStateProvider) {
    this.managerProvider = managerProvider;
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.checkerProvider = checkerProvider;
    this.meshAccessProvider = meshAccessProvider;
    this.fleetStateProvider = fleetStateProvider;
  }

  /**
   * Values are fetched in field order, from manager to fleet state. If one provider throws, the
   * fields before it are already set and the fields after it keep their previous values.
   */
  @Override
  public void injectMembers(MelissaVpnService instance) {
    injectManager(instance, managerProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectChecker(instance, checkerProvider.get());
    injectMeshAccess(instance, meshAccessProvider.get());
    injectFleetState(instance, fleetStateProvider.get());
  }

  /**
   * Returns the injector as a MembersInjector, so callers depend only on injectMembers. Each
   * injectMembers call asks the providers again, so whether the service shares instances with
   * other objects depends on how those providers are scoped.
   */
  public static MembersInjector<MelissaVpnService> create(
      Provider<VpnConnectionManager> managerProvider,
      Provider<ServerRepository> repositoryProvider,
      Provider<ConnectionPreferences> preferencesProvider,
      Provider<ConnectionChecker> checkerProvider,
      Provider<MeshAccessCoordinator> meshAccessProvider,
      Provider<FleetStateStore> fleetStateProvider) {
    return new MelissaVpnService_MembersInjector(managerProvider, repositoryProvider, preferencesProvider, checkerProvider, meshAccessProvider, fleetStateProvider);
  }

  /**
   * Plain field write with no null check, so passing null leaves the service's manager null.
   */
  public static void injectManager(MelissaVpnService instance, VpnConnectionManager manager)
      {
    instance.manager = manager;
  }

  public static void injectRepository(MelissaVpnService instance, ServerRepository repository)
      {
    instance.repository = repository;
  }

  public static void injectPreferences(MelissaVpnService instance,
      ConnectionPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectChecker(MelissaVpnService instance, ConnectionChecker checker) {
    instance.checker = checker;
  }

  public static void injectMeshAccess(MelissaVpnService instance,
      MeshAccessCoordinator meshAccess) {
    instance.meshAccess = meshAccess;
  }

  public static void injectFleetState(MelissaVpnService instance, FleetStateStore fleetState) {
    instance.fleetState = fleetState;
  }
}
