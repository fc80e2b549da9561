/*
 * Creates AccessRefreshStore objects whose only dependency is a Context. The Context is taken from
 * the stored provider on each get and passed to the constructor via newInstance.
 */
package com.pelvorix.vpn.access;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccessRefreshStore_Factory implements Factory<AccessRefreshStore> {
  private final Provider<Context> contextProvider;

  private AccessRefreshStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AccessRefreshStore get() {
    // A new store is constructed on every call.
    return newInstance(contextProvider.get());
  }

  public static AccessRefreshStore_Factory create(Provider<Context> contextProvider) {
    return new AccessRefreshStore_Factory(contextProvider);
  }

  public static AccessRefreshStore newInstance(Context context) {
    return new AccessRefreshStore(context);
  }
}
