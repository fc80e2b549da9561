/*
 * Binds the ProfileCipher interface to a KeystoreProfileCipher. get() resolves the concrete cipher
 * and passes it through AppModule.provideCipher, so consumers such as ServerRepository see only
 * the interface.
 */
package com.pelvorix.vpn.di;

import com.pelvorix.vpn.storage.KeystoreProfileCipher;
import com.pelvorix.vpn.storage.ProfileCipher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCipherFactory implements Factory<ProfileCipher> {
  private final Provider<KeystoreProfileCipher> cipherProvider;

  private AppModule_ProvideCipherFactory(Provider<KeystoreProfileCipher> cipherProvider) {
    this.cipherProvider = cipherProvider;
  }

  @Override
  public ProfileCipher get() {
    return provideCipher(cipherProvider.get());
  }

  public static AppModule_ProvideCipherFactory create(
      Provider<KeystoreProfileCipher> cipherProvider) {
    return new AppModule_ProvideCipherFactory(cipherProvider);
  }

  public static ProfileCipher provideCipher(KeystoreProfileCipher cipher) {
    // The result of the module method is checked, and checkNotNullFromProvides rejects a null
    // result with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCipher(cipher));
  }
}
