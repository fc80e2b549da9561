package com.pelvorix.vpn;

import com.pelvorix.vpn.core.MelissaVpnService_GeneratedInjector;
import com.pelvorix.vpn.di.AppModule;
import com.pelvorix.vpn.tile.MelissaTileService_GeneratedInjector;
import com.pelvorix.vpn.ui.MainActivity_GeneratedInjector;
import com.pelvorix.vpn.ui.screens.ClientAccessViewModel_HiltModules;
import com.pelvorix.vpn.ui.screens.MeshAccessViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/** A container of all Hilt generated components. */
public final class MelissaApp_HiltComponents {
  /**
   * Never instantiated; Dagger only reads the nested types. The tree runs like this: SingletonC
   * holds ActivityRetainedC and ServiceC. ActivityRetainedC holds ActivityC and ViewModelC.
   * ActivityC holds FragmentC and ViewC. FragmentC holds ViewWithFragmentC. A child can be built
   * only because its builder module is listed in its parent's modules.
   */
  private MelissaApp_HiltComponents() {
  }

  /** Generated subcomponent. */
  @Subcomponent
  public abstract static class ServiceC implements MelissaVpnService_GeneratedInjector, MelissaTileService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /** Generated subcomponent. */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /** Generated subcomponent. */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /** Generated subcomponent. */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /** Generated subcomponent. */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /** Generated subcomponent. */
  @Subcomponent(
      modules = {
          ClientAccessViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MeshAccessViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /** Generated component. */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements MelissaApp_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /** Generated module. */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Lets ViewComponentManager ask for the generic builder type. This module is installed only on
     * FragmentC, so this component can only be built under a fragment component.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    /**
     * Installed on ActivityC, which makes FragmentC a child of the activity component. The Binds
     * exposes its builder under Hilt's generic FragmentComponentBuilder type.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    /**
     * Installed on ActivityC, so plain view components hang off the activity, not a fragment.
     * Views tied to a fragment go through ViewWithFragmentC instead.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    /**
     * Installed on ActivityRetainedC, so each ViewModelC sits under the retained component rather
     * than under one activity instance. It lists the BindsModule of both access view models.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    /**
     * Installed on ActivityRetainedC. ActivityC implements MainActivity_GeneratedInjector, so
     * MainActivity gets its members from this component.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Installed on SingletonC, the root. The retained component it exposes is the parent of both
     * the activity and the view model components.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /** Generated module. */
  @Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * Installed on SingletonC, so services see application bindings such as AppModule's but
     * nothing from an activity. ServiceC is the injector for both MelissaVpnService and
     * MelissaTileService.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /** Generated subcomponent. */
  @Subcomponent(
      modules = {
          ClientAccessViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          MeshAccessViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    /** Generated builder. */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }
}
