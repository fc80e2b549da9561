/*
 * Creates AccessEndpointStore objects from a Context provider and a Gson provider. get resolves
 * both and passes them through newInstance to the constructor, producing a new store on each call.
 */
package com.pelvorix.vpn.access;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccessEndpointStore_Factory implements Factory<AccessEndpointStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private AccessEndpointStore_Factory(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AccessEndpointStore get() {
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static AccessEndpointStore_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new AccessEndpointStore_Factory(contextProvider, gsonProvider);
  }

  /**
   * Because this method is static, callers that already hold a Context and a Gson can build the
   * store directly, without providers.
   */
  public static AccessEndpointStore newInstance(Context context, Gson gson) {
    return new AccessEndpointStore(context, gson);
  }
}
