package com.ey.performance.android.content;

import android.view.View;

import com.ey.performance.android.content.delegates.IContentLifecycle;

public interface IContent {
   /**
    * Delegate for handling the lifecycle for this content.
    */
   IContentLifecycle getLifecycleDelegate();
   
   /**
    * Returns the view for this content.
    */
   View getView();
   
   /**
    * Implementations may decline; CrossfadeView always returns false.
    */
   boolean setLayerType(int layerType);
   
   /**
    * Expose how much memory this content is estimated to use
    * in the given lifecycle state.
    */
   int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
