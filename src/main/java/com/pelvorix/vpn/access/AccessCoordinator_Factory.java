/*
 * Supplies AccessCoordinator instances from four providers: the endpoint store, the client
 * identity store, the AccessClient and the ServerRepository. create wraps the providers, and get
 * resolves them in that order and hands the results to newInstance, which calls the constructor.
 */
package com.pelvorix.vpn.access;

import com.pelvorix.vpn.data.repository.ServerRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccessCoordinator_Factory implements Factory<AccessCoordinator> {
  private final Provider<AccessEndpointStore> endpointsProvider;

  private final Provider<ClientIdentityStore> identitiesProvider;

  private final Provider<AccessClient> apiProvider;

  private final Provider<ServerRepository> repositoryProvider;

  /**
   * Only create reaches this constructor. It stores the providers without calling them, so
   * dependencies are resolved when get runs, not here.
   */
  private AccessCoordinator_Factory(Provider<AccessEndpointStore> endpointsProvider,
      Provider<ClientIdentityStore> identitiesProvider, Provider<AccessClient> apiProvider,
      Provider<ServerRepository> repositoryProvider) {
    this.endpointsProvider = endpointsProvider;
    this.identitiesProvider = identitiesProvider;
    this.apiProvider = apiProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AccessCoordinator get() {
    // Each call builds a new coordinator. The argument order here matches newInstance and the
    // AccessCoordinator constructor parameter by parameter.
    return newInstance(endpointsProvider.get(), identitiesProvider.get(), apiProvider.get(), repositoryProvider.get());
  }

  public static AccessCoordinator_Factory create(
      Provider<AccessEndpointStore> endpointsProvider,
      Provider<ClientIdentityStore> identitiesProvider, Provider<AccessClient> apiProvider,
      Provider<ServerRepository> repositoryProvider) {
    return new AccessCoordinator_Factory(endpointsProvider, identitiesProvider, apiProvider, repositoryProvider);
  }

  public static AccessCoordinator newInstance(AccessEndpointStore endpoints,
      ClientIdentityStore identities, AccessClient api, ServerRepository repository) {
    return new AccessCoordinator(endpoints, identities, api, repository);
  }
}
