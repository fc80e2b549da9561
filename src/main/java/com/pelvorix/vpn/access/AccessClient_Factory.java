/*
 * Builds AccessClient objects for Dagger. create stores three providers. Each get pulls a Gson, a
 * ConnectionChecker and a Context from them and passes the three to newInstance, which calls the
 * constructor.
 */
package com.pelvorix.vpn.access;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvorix.vpn.connection.ConnectionChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccessClient_Factory implements Factory<AccessClient> {
  private final Provider<Gson> gsonProvider;

  private final Provider<ConnectionChecker> checkerProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor is private, so instances come only from create. The providers are kept
   * unresolved until get runs.
   */
  private AccessClient_Factory(Provider<Gson> gsonProvider,
      Provider<ConnectionChecker> checkerProvider, Provider<Context> contextProvider) {
    this.gsonProvider = gsonProvider;
    this.checkerProvider = checkerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AccessClient get() {
    // The providers are queried on every call and newInstance always constructs, so each get
    // returns a new AccessClient.
    return newInstance(gsonProvider.get(), checkerProvider.get(), contextProvider.get());
  }

  public static AccessClient_Factory create(Provider<Gson> gsonProvider,
      Provider<ConnectionChecker> checkerProvider, Provider<Context> contextProvider) {
    return new AccessClient_Factory(gsonProvider, checkerProvider, contextProvider);
  }

  public static AccessClient newInstance(Gson gson, ConnectionChecker checker, Context context) {
    return new AccessClient(gson, checker, context);
  }
}
