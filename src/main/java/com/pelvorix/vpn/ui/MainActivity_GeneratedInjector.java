/*
 * Declares the component hook that injects fields into MainActivity.
 */
package com.pelvorix.vpn.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
