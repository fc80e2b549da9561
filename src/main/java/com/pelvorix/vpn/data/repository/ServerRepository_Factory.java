/*
 * Creates ServerRepository instances from a ServerDao, a Gson and a ProfileCipher, all resolved
 * when get() runs rather than on demand.
 */
package com.pelvorix.vpn.data.repository;

import com.google.gson.Gson;
import com.pelvorix.vpn.data.local.ServerDao;
import com.pelvorix.vpn.storage.ProfileCipher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ServerRepository_Factory implements Factory<ServerRepository> {
  private final Provider<ServerDao> daoProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<ProfileCipher> cipherProvider;

  private ServerRepository_Factory(Provider<ServerDao> daoProvider, Provider<Gson> gsonProvider,
      Provider<ProfileCipher> cipherProvider) {
    this.daoProvider = daoProvider;
    this.gsonProvider = gsonProvider;
    this.cipherProvider = cipherProvider;
  }

  @Override
  public ServerRepository get() {
    // The providers are asked in argument order: dao, then gson, then cipher. If an earlier one
    // throws, the later ones are never asked and no repository is built.
    return newInstance(daoProvider.get(), gsonProvider.get(), cipherProvider.get());
  }

  public static ServerRepository_Factory create(Provider<ServerDao> daoProvider,
      Provider<Gson> gsonProvider, Provider<ProfileCipher> cipherProvider) {
    return new ServerRepository_Factory(daoProvider, gsonProvider, cipherProvider);
  }

  public static ServerRepository newInstance(ServerDao dao, Gson gson, ProfileCipher cipher) {
    return new ServerRepository(dao, gson, cipher);
  }
}
