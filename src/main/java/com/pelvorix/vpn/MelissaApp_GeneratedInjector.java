package com.pelvorix.vpn;

/**
 * Injects {@link MelissaApp}.
 */
public interface MelissaApp_GeneratedInjector {
  /**
   * Fills the injected members of the given application instance.
   */
  void injectMelissaApp(MelissaApp melissaApp);
}
