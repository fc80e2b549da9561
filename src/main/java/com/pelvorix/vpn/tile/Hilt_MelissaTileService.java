/*
 * Injects the quick-settings tile service through dependency injection before its own onCreate
 * work runs. onCreate calls inject, which takes the component from a ServiceComponentManager that
 * componentManager builds lazily, at most once. generatedComponent and inject share that one
 * manager.
 */
package com.pelvorix.vpn.tile;

import android.service.quicksettings.TileService;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of {@link MelissaTileService}: injects the service from a service component before
 * its own onCreate runs.
 */
public abstract class Hilt_MelissaTileService extends TileService implements GeneratedComponentManagerHolder {
  /**
   * Volatile, so a manager written inside the lock is seen by threads taking the unlocked null
   * check in componentManager.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so a subclass onCreate sees its fields set once this
    // call returns.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // The second check under the lock stops two threads that both saw null from creating two
        // managers.
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag makes repeat calls no-ops, so fields are injected only once per instance.
    if (!injected) {
      injected = true;
      ((MelissaTileService_GeneratedInjector) this.generatedComponent()).injectMelissaTileService(UnsafeCasts.<MelissaTileService>unsafeCast(this));
    }
  }
}
