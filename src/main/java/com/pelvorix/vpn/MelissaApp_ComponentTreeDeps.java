package com.pelvorix.vpn;

/** Marker class for the app's Hilt component tree. */
public final class MelissaApp_ComponentTreeDeps {
}
