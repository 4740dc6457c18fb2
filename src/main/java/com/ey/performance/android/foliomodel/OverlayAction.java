/*
 * Base for single overlay actions, adding a target string to the inherited loop count.
 */
package com.ey.performance.android.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
    public String target;
}
