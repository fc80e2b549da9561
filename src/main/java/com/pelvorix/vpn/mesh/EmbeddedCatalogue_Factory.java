/*
 * Builds an EmbeddedCatalogue from the resolved Context on each get() call. The private
 * constructor leaves create() as the only way to obtain this factory, and newInstance serves
 * callers that already hold a Context.
 */
package com.pelvorix.vpn.mesh;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EmbeddedCatalogue_Factory implements Factory<EmbeddedCatalogue> {
  private final Provider<Context> contextProvider;

  private EmbeddedCatalogue_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EmbeddedCatalogue get() {
    return newInstance(contextProvider.get());
  }

  public static EmbeddedCatalogue_Factory create(Provider<Context> contextProvider) {
    return new EmbeddedCatalogue_Factory(contextProvider);
  }

  public static EmbeddedCatalogue newInstance(Context context) {
    return new EmbeddedCatalogue(context);
  }
}
