/*
 * Creates FleetStateStore instances, wiring in a Context, a Gson, a ClientIdentityStore and an
 * AccessClient. get() resolves all four providers before the store's constructor runs.
 * MeshAccessCoordinator uses the same Gson, ClientIdentityStore and AccessClient types, and
 * whether the two share one instance depends on how those providers are scoped.
 */
package com.pelvorix.vpn.mesh;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvorix.vpn.access.AccessClient;
import com.pelvorix.vpn.access.ClientIdentityStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FleetStateStore_Factory implements Factory<FleetStateStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<ClientIdentityStore> identitiesProvider;

  private final Provider<AccessClient> apiProvider;

  private FleetStateStore_Factory(Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<ClientIdentityStore> identitiesProvider, Provider<AccessClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.identitiesProvider = identitiesProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public FleetStateStore get() {
    // Providers are called left to right, and an exception from any of them stops construction
    // before a store is created.
    return newInstance(contextProvider.get(), gsonProvider.get(), identitiesProvider.get(), apiProvider.get());
  }

  public static FleetStateStore_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider, Provider<ClientIdentityStore> identitiesProvider,
      Provider<AccessClient> apiProvider) {
    return new FleetStateStore_Factory(contextProvider, gsonProvider, identitiesProvider, apiProvider);
  }

  public static FleetStateStore newInstance(Context context, Gson gson,
      ClientIdentityStore identities, AccessClient api) {
    return new FleetStateStore(context, gson, identities, api);
  }
}
