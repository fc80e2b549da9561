/*
 * Declares the component hook that injects fields into the tile service.
 */
package com.pelvorix.vpn.tile;

public interface MelissaTileService_GeneratedInjector {
  void injectMelissaTileService(MelissaTileService melissaTileService);
}
