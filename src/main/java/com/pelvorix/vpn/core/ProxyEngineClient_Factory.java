/*
 * Produces a ProxyEngineClient from the resolved Context on every get() call. newInstance is
 * static, so code that already has a Context can build the client without a provider.
 */
package com.pelvorix.vpn.core;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProxyEngineClient_Factory implements Factory<ProxyEngineClient> {
  private final Provider<Context> contextProvider;

  private ProxyEngineClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProxyEngineClient get() {
    return newInstance(contextProvider.get());
  }

  public static ProxyEngineClient_Factory create(Provider<Context> contextProvider) {
    return new ProxyEngineClient_Factory(contextProvider);
  }

  public static ProxyEngineClient newInstance(Context context) {
    return new ProxyEngineClient(context);
  }
}
