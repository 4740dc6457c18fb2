package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.content.delegates.IContentLifecycle;

/**
 * WindowLocations are where {@link ArticleContainer} instances and the {@link ArticleGroup} that they contain are located within a
 * {@link FolioViewController}'s WindowSize.
 *
 * <table>
 *
 *                     Lifecycle          Distance            Subpriority
 * IN_VIEW               IN_VIEW              0                   0
 * NEAR_RIGHT            NEAR                 1                   0
 * NEAR_DOWN             NEAR                 1                   1
 * NEAR_LEFT             NEAR                -1                   2
 * NEAR_UP               NEAR                -1                   3
 *
 * FAR_RIGHT             FAR                  2                   0
 * FAR_DOWN              FAR                  2                   1
 * FAR_LEFT              FAR                 -2                   2
 * FAR_UP                FAR                 -2                   3
 * </table>
 *
 */
public enum WindowLocation {

    /**
     * Declaration order matters: WindowSize indexes by ordinal, and when picking a side center it
     * takes the first enabled constant, so NEAR is preferred over FAR.
     */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),

    /**
     * Positive distances lie right of or below IN_VIEW, negative ones left of or above it.
     * WindowSize adds them to a view index, so NEAR_LEFT is one index below the center and
     * FAR_RIGHT two above.
     */
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),

    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    private final IContentLifecycle.LifecycleState _initialState;
    /**
     * This mutable state lives on an enum constant, so it is shared process-wide. A
     * setLifecycleState call is seen by every user until reset.
     */
    private IContentLifecycle.LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    /**
     * Every constant passes true, so setLocationsToInitialValues enables all nine locations.
     */
    private final boolean _enabled;

    /**
     * private constructor.
     *
     * @param state contentlifecycle state to set ArticleContainers in this location into.
     * @param distanceFromCenter distance of this location from the current in view location.
     * @param subPriorityWithinWindow priority of this location relative to the distance of its location from IN_VIEW.
     * @param enabled whether this location is enabled initially.
     */
    WindowLocation(final IContentLifecycle.LifecycleState state, final int distanceFromCenter,
                   final int subPriorityWithinWindow, final boolean enabled) {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(final IContentLifecycle.LifecycleState state) {
        _state = state;
    }
    /**
     * @return distance of this location from IN_VIEW.
     */
    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    /**
     * @return priority of this location among the locations at the same distance from IN_VIEW.
     */
    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    /**
     * @return true if this window location is enabled.
     */
    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * resets the lifecycle state to the value passed to the constructor.
     */
    public void reset() {
        // Only the lifecycle state is restored; the other fields are final.
        _state = _initialState;
    }
}
