/*
 * Creates MeshAccessCoordinator instances from a Context, a Gson, a ClientIdentityStore, an
 * AccessClient, a ServerRepository and an EmbeddedCatalogue. Every dependency is resolved in get()
 * before the coordinator's constructor runs. Building a coordinator therefore also builds whatever
 * the repository and catalogue providers need to produce their values.
 */
package com.pelvorix.vpn.mesh;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvorix.vpn.access.AccessClient;
import com.pelvorix.vpn.access.ClientIdentityStore;
import com.pelvorix.vpn.data.repository.ServerRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MeshAccessCoordinator_Factory implements Factory<MeshAccessCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<ClientIdentityStore> identitiesProvider;

  private final Provider<AccessClient> apiProvider;

  private final Provider<ServerRepository> repositoryProvider;

  /**
   * Source of the EmbeddedCatalogue dependency, resolved together with the others rather than on
   * demand.
   */
  private final Provider<EmbeddedCatalogue> embeddedProvider;

  private MeshAccessCoordinator_Factory(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider, Provider<ClientIdentityStore> identitiesProvider,
      Provider<AccessClient> apiProvider, Provider<ServerRepository> repositoryProvider,
      Provider<EmbeddedCatalogue> embeddedProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.identitiesProvider = identitiesProvider;
    this.apiProvider = apiProvider;
    this.repositoryProvider = repositoryProvider;
    this.embeddedProvider = embeddedProvider;
  }

  @Override
  public MeshAccessCoordinator get() {
    // Resolution follows the argument list, from context first to catalogue last. If the
    // repository provider throws, the catalogue provider is never asked and no coordinator is
    // returned.
    return newInstance(contextProvider.get(), gsonProvider.get(), identitiesProvider.get(), apiProvider.get(), repositoryProvider.get(), embeddedProvider.get());
  }

  public static MeshAccessCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider, Provider<ClientIdentityStore> identitiesProvider,
      Provider<AccessClient> apiProvider, Provider<ServerRepository> repositoryProvider,
      Provider<EmbeddedCatalogue> embeddedProvider) {
    return new MeshAccessCoordinator_Factory(contextProvider, gsonProvider, identitiesProvider, apiProvider, repositoryProvider, embeddedProvider);
  }

  public static MeshAccessCoordinator newInstance(Context context, Gson gson,
      ClientIdentityStore identities, AccessClient api, ServerRepository repository,
      EmbeddedCatalogue embedded) {
    // newInstance is public and static, so code that holds all six values can build a coordinator
    // directly without the providers.
    return new MeshAccessCoordinator(context, gson, identities, api, repository, embedded);
  }
}
