/*
 * Builds ConnectionChecker instances for the dependency graph. get() resolves the Context straight
 * away but passes the ProxyEngineClient provider itself, so building a checker does not create a
 * proxy client.
 */
package com.pelvorix.vpn.connection;

import android.content.Context;

import com.pelvorix.vpn.core.ProxyEngineClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionChecker_Factory implements Factory<ConnectionChecker> {
  private final Provider<Context> contextProvider;

  private final Provider<ProxyEngineClient> proxyProvider;

  private ConnectionChecker_Factory(Provider<Context> contextProvider,
      Provider<ProxyEngineClient> proxyProvider) {
    this.contextProvider = contextProvider;
    this.proxyProvider = proxyProvider;
  }

  @Override
  public ConnectionChecker get() {
    // Only the context is resolved here. The checker receives proxyProvider unresolved, so a proxy
    // client is created only if the checker asks that provider for one.
    return newInstance(contextProvider.get(), proxyProvider);
  }

  public static ConnectionChecker_Factory create(Provider<Context> contextProvider,
      Provider<ProxyEngineClient> proxyProvider) {
    return new ConnectionChecker_Factory(contextProvider, proxyProvider);
  }

  public static ConnectionChecker newInstance(Context context,
      javax.inject.Provider<ProxyEngineClient> proxyProvider) {
    return new ConnectionChecker(context, proxyProvider);
  }
}
