package com.ey.performance.android.foliomodel;

/* Marker for containers of overlay actions */
public interface IOverlayActionContainer { }
