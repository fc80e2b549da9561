/*
 * Registers ClientAccessViewModel with Hilt's view model lookup through two map entries keyed by
 * its class. BindsModule maps that class to the view model, and KeyModule adds the class to the
 * key set.
 */
package com.pelvorix.vpn.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ClientAccessViewModel_HiltModules {
  private ClientAccessViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ClientAccessViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ClientAccessViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ClientAccessViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is only a presence marker, because the class key carries the meaning.
      return true;
    }
  }
}
