/*
 * Supplies the Backend binding by calling provideBackend on the AppModule singleton with the
 * resolved Context.
 */
package com.pelvorix.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.amnezia.awg.backend.Backend;

public final class AppModule_ProvideBackendFactory implements Factory<Backend> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideBackendFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Backend get() {
    return provideBackend(contextProvider.get());
  }

  public static AppModule_ProvideBackendFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideBackendFactory(contextProvider);
  }

  public static Backend provideBackend(Context context) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a null Backend never reaches a dependent.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBackend(context));
  }
}
