package com.ey.performance.android.foliomodel;

/* Marker for the types of overlay binding for bindable overlays */
public interface IOverlayBinding { }
