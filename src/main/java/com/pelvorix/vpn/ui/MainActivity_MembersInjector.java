/*
 * Injects MainActivity's five dependencies. create() stores one provider per dependency, and
 * injectMembers asks each provider for an object and hands it to a static helper that writes the
 * matching field directly. Because the helpers assign the activity's fields, those fields must be
 * reachable from this package. The fields stay unassigned until injectMembers runs for that
 * instance.
 */
package com.pelvorix.vpn.ui;

import com.pelvorix.vpn.connection.ConnectionPreferences;
import com.pelvorix.vpn.core.VpnConnectionManager;
import com.pelvorix.vpn.data.repository.ServerRepository;
import com.pelvorix.vpn.mesh.FleetStateStore;
import com.pelvorix.vpn.mesh.MeshAccessCoordinator;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<VpnConnectionManager> vpnManagerProvider;

  private final Provider<ServerRepository> repositoryProvider;

  private final Provider<ConnectionPreferences> preferencesProvider;

  private final Provider<MeshAccessCoordinator> meshAccessProvider;

  private final Provider<FleetStateStore> fleetStateProvider;

  /**
   * Private, so instances come only through create(). create() passes its arguments in this same
   * order, and each one is stored in the field of matching type.
   */
  private MainActivity_MembersInjector(Provider<VpnConnectionManager> vpnManagerProvider,
      Provider<ServerRepository> repositoryProvider,
      Provider<ConnectionPreferences> preferencesProvider,
      Provider<MeshAccessCoordinator> meshAccessProvider,
      Provider<FleetStateStore> fleetStateProvider) {
    this.vpnManagerProvider = vpnManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.meshAccessProvider = meshAccessProvider;
    this.fleetStateProvider = fleetStateProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are filled in a fixed order: VPN manager, repository, preferences, mesh access, then
    // fleet state. Each get() is evaluated as injection runs, so a provider that throws leaves
    // every later field unset.
    injectVpnManager(instance, vpnManagerProvider.get());
    injectRepository(instance, repositoryProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectMeshAccess(instance, meshAccessProvider.get());
    injectFleetState(instance, fleetStateProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<VpnConnectionManager> vpnManagerProvider,
      Provider<ServerRepository> repositoryProvider,
      Provider<ConnectionPreferences> preferencesProvider,
      Provider<MeshAccessCoordinator> meshAccessProvider,
      Provider<FleetStateStore> fleetStateProvider) {
    return new MainActivity_MembersInjector(vpnManagerProvider, repositoryProvider, preferencesProvider, meshAccessProvider, fleetStateProvider);
  }

  /**
   * Each helper performs one plain assignment with no checks, so a null argument is stored as
   * null.
   */
  public static void injectVpnManager(MainActivity instance, VpnConnectionManager vpnManager) {
    instance.vpnManager = vpnManager;
  }

  public static void injectRepository(MainActivity instance, ServerRepository repository) {
    instance.repository = repository;
  }

  public static void injectPreferences(MainActivity instance, ConnectionPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectMeshAccess(MainActivity instance, MeshAccessCoordinator meshAccess) {
    instance.meshAccess = meshAccess;
  }

  public static void injectFleetState(MainActivity instance, FleetStateStore fleetState) {
    instance.fleetState = fleetState;
  }
}
