/*
 * Creates a new ConnectionPreferences from the resolved Context on each get() call; the
 * constructor is private, so create() is the only way to obtain this factory.
 */
package com.pelvorix.vpn.connection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionPreferences_Factory implements Factory<ConnectionPreferences> {
  private final Provider<Context> contextProvider;

  private ConnectionPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectionPreferences get() {
    return newInstance(contextProvider.get());
  }

  public static ConnectionPreferences_Factory create(Provider<Context> contextProvider) {
    return new ConnectionPreferences_Factory(contextProvider);
  }

  public static ConnectionPreferences newInstance(Context context) {
    return new ConnectionPreferences(context);
  }
}
