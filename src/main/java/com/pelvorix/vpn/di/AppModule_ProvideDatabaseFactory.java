/*
 * Supplies MelissaDatabase to the dependency graph by passing the Context from its provider to
 * AppModule.provideDatabase. Each get() calls the module again, so reusing one database depends on
 * how the component scopes this binding. checkNotNullFromProvides throws if the module returns
 * null.
 */
package com.pelvorix.vpn.di;

import android.content.Context;

import com.pelvorix.vpn.data.local.MelissaDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Delegates to AppModule.provideDatabase with the resolved Context.
 */
public final class AppModule_ProvideDatabaseFactory implements Factory<MelissaDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MelissaDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static MelissaDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
