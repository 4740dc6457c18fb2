package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.content.overlays.IOverlayView;
import com.ey.performance.android.foliomodel.MatchOverlayBinding;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.signal.Signal;

/**
 * An overlay view that takes part in bindings: it reports property changes and events through its
 * two signals and receives match results through handleMatch.
 */
public interface IBindableOverlayView extends IOverlayView {
    /**
     * Payload of getEventSignal(): which view fired and which binding event type occurred.
     */
    final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    /**
     * Payload of getPropertyChangeSignal(): the view whose property changed, with the property
     * name and its new value as a string.
     */
    final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    /**
     * Handles a match binding on this overlay view.
     *
     * @param match                 The MatchOverlayBinding describing the match criteria.
     * @param hasExecutedAutomation Indicates if this overlay view has been governed by automatic effects.
     */
    void handleMatch(MatchOverlayBinding match, boolean hasExecutedAutomation);

    void registerChildrenForBinding(OverlayBindingActionService bindingService);
    void unregisterChildrenForBinding(OverlayBindingActionService bindingService);

    Signal<PropertyChange> getPropertyChangeSignal();
    Signal<Event> getEventSignal();
}
