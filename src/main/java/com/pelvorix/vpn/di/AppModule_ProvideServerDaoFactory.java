/*
 * Supplies ServerDao by taking the MelissaDatabase from its provider and passing it to
 * AppModule.provideServerDao; a null result throws. The static provideServerDao lets a caller that
 * already holds a database get the DAO without a factory instance.
 */
package com.pelvorix.vpn.di;

import com.pelvorix.vpn.data.local.MelissaDatabase;
import com.pelvorix.vpn.data.local.ServerDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Delegates to AppModule.provideServerDao; unscoped, so each get() asks the database again.
 */
public final class AppModule_ProvideServerDaoFactory implements Factory<ServerDao> {
  private final Provider<MelissaDatabase> dbProvider;

  private AppModule_ProvideServerDaoFactory(Provider<MelissaDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ServerDao get() {
    return provideServerDao(dbProvider.get());
  }

  public static AppModule_ProvideServerDaoFactory create(Provider<MelissaDatabase> dbProvider) {
    return new AppModule_ProvideServerDaoFactory(dbProvider);
  }

  public static ServerDao provideServerDao(MelissaDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServerDao(db));
  }
}
