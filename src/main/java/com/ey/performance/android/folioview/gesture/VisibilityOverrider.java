/*
 * Lets an object say whether it should be treated as visible.
 */
package com.ey.performance.android.folioview.gesture;

public interface VisibilityOverrider {
  boolean actingVisible();
}
