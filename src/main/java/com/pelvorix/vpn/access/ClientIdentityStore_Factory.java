/*
 * Creates ClientIdentityStore objects from a Context and a ProfileCipher. create holds the two
 * providers, and each get resolves them and passes them to newInstance, which calls the
 * constructor.
 */
package com.pelvorix.vpn.access;

import android.content.Context;

import com.pelvorix.vpn.storage.ProfileCipher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClientIdentityStore_Factory implements Factory<ClientIdentityStore> {
  private final Provider<Context> contextProvider;

  private final Provider<ProfileCipher> cipherProvider;

  private ClientIdentityStore_Factory(Provider<Context> contextProvider,
      Provider<ProfileCipher> cipherProvider) {
    this.contextProvider = contextProvider;
    this.cipherProvider = cipherProvider;
  }

  @Override
  public ClientIdentityStore get() {
    // The Context goes first and the cipher second, matching newInstance, and each call yields a
    // new store.
    return newInstance(contextProvider.get(), cipherProvider.get());
  }

  public static ClientIdentityStore_Factory create(Provider<Context> contextProvider,
      Provider<ProfileCipher> cipherProvider) {
    return new ClientIdentityStore_Factory(contextProvider, cipherProvider);
  }

  /**
   * Lets callers build the store directly when both dependencies are already at hand.
   */
  public static ClientIdentityStore newInstance(Context context, ProfileCipher cipher) {
    return new ClientIdentityStore(context, cipher);
  }
}
