/*
 * Supplies KeystoreProfileCipher objects to Dagger. get() takes a Context from the stored provider
 * and passes it to newInstance, which calls the constructor, so each get() call builds a new
 * cipher instead of reusing one.
 */
package com.pelvorix.vpn.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KeystoreProfileCipher_Factory implements Factory<KeystoreProfileCipher> {
  private final Provider<Context> contextProvider;

  private KeystoreProfileCipher_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public KeystoreProfileCipher get() {
    return newInstance(contextProvider.get());
  }

  public static KeystoreProfileCipher_Factory create(Provider<Context> contextProvider) {
    return new KeystoreProfileCipher_Factory(contextProvider);
  }

  public static KeystoreProfileCipher newInstance(Context context) {
    return new KeystoreProfileCipher(context);
  }
}
