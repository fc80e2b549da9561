/*
 * Builds the app-wide singleton Dagger component on first use and injects the application's fields
 * exactly once. The component manager holds a supplier that creates the component, with an
 * ApplicationContextModule wrapping this application as its Context. onCreate injects before
 * calling super.onCreate, so fields are set before any later startup code runs.
 */
package com.pelvorix.vpn;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of {@link MelissaApp}: builds the singleton component on first use and injects the
 * application before its own onCreate runs.
 */
public abstract class Hilt_MelissaApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // Runs only when the component is first requested through componentManager or
      // generatedComponent.
      return DaggerMelissaApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_MelissaApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag is set before injecting, so a call made again during injection returns without
    // injecting twice.
    if (!injected) {
      injected = true;
      // Safe because MelissaApp is the only subclass.
      ((MelissaApp_GeneratedInjector) generatedComponent()).injectMelissaApp(UnsafeCasts.<MelissaApp>unsafeCast(this));
    }
  }
}
