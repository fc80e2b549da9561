/*
 * Builds VpnConnectionManager instances without resolving any dependency; the Backend and
 * ProxyEngineClient providers are handed to the manager unchanged.
 */
package com.pelvorix.vpn.core;

import dagger.internal.Factory;
import dagger.internal.Provider;

import org.amnezia.awg.backend.Backend;

public final class VpnConnectionManager_Factory implements Factory<VpnConnectionManager> {
  private final Provider<Backend> backendProvider;

  private final Provider<ProxyEngineClient> proxyProvider;

  private VpnConnectionManager_Factory(Provider<Backend> backendProvider,
      Provider<ProxyEngineClient> proxyProvider) {
    this.backendProvider = backendProvider;
    this.proxyProvider = proxyProvider;
  }

  @Override
  public VpnConnectionManager get() {
    // Neither provider's get is called here, so building the manager never creates a backend or a
    // proxy client. Those are created only when the manager asks its providers for them.
    return newInstance(backendProvider, proxyProvider);
  }

  public static VpnConnectionManager_Factory create(Provider<Backend> backendProvider,
      Provider<ProxyEngineClient> proxyProvider) {
    return new VpnConnectionManager_Factory(backendProvider, proxyProvider);
  }

  public static VpnConnectionManager newInstance(javax.inject.Provider<Backend> backendProvider,
      javax.inject.Provider<ProxyEngineClient> proxyProvider) {
    return new VpnConnectionManager(backendProvider, proxyProvider);
  }
}
