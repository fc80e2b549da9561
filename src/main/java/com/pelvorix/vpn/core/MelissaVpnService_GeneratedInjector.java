/*
 * Declares the hook through which a MelissaVpnService receives its injected fields.
 */
package com.pelvorix.vpn.core;

public interface MelissaVpnService_GeneratedInjector {
  void injectMelissaVpnService(MelissaVpnService vpnService);
}
