/*
 * Root of overlay actions and action groups, carrying a loop count that defaults to one.
 */
package com.ey.performance.android.foliomodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
