package com.ey.performance.android.content;

import android.graphics.Rect;

/**
 * CrossfadeView requires its viewport child to implement this and casts its other children to it
 * as well.
 */
public interface IScalableContent {
   /** 
    * Sets the scale of the content.
    * 
    * @param pivotValue - the pivot point for the content along the axis of scaling
    * @param scale - the scale to apply
    * @param viewportRect - if not null, the viewport the content is constrained to
    * @param forceRefresh - when true, the action is performed even if the scale
    *    is unchanged.
    */
   void setScalingFactor(float pivotValue, float scale, Rect viewportRect, boolean forceRefresh);
   
   /**
    * This operation allows the caller to set a new viewport when
    * a scale factor is unchanged.
    */
   void setViewportWhenScaled(Rect viewportRect, boolean forceRefresh);
}
