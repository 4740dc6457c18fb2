package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OverlayAction;

/**
 * Defines the capabilities for an object that can be the target of an {@link com.ey.performance.android.foliomodel.OverlayAction}.
 * Targets are typically {@link com.ey.performance.android.content.overlays.IOverlayView} implementations, either the
 * sender of the action itself or an overlay resolved through an {@link OverlayBindingActionService}.
 */
public interface IOverlayActionTarget {

    /**
     * An implementation must call exactly one of done() or cancel(). Inside a group, a
     * BlockingDelegate waits on this call, so a target that never calls either leaves the group's
     * worker thread blocked.
     */
    interface ExecutionDelegate {
        /**
         * Invoke this method when the requested action has completed successfully.
         */
        public void done();

        /**
         * Invoke this method if for whatever reason executing the action could not be completed.
         */
        public void cancel();
    }

    /**
     * Invoke the requested {@link com.ey.performance.android.foliomodel.OverlayAction}.
     *
     * @param action The action to apply.
     * @param delegate A delegate to notify of completion or failure
     * @param event The type of event that caused this action to be executed.
     */
    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);
}
