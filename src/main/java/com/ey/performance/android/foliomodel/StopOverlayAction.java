/*
 * Action with no fields beyond the inherited target and loop count.
 */
package com.ey.performance.android.foliomodel;

public final class StopOverlayAction extends OverlayAction {

}
