/*
 * Records which WindowLocations are enabled, plus a chosen center location, and turns that set
 * into a range of view indices. It starts with every location disabled and keeps no copy of the
 * enum's lifecycle state. The copy methods build one window from another, and the right and left
 * variants also choose a center. The slice methods then narrow the enabled set to one axis through
 * the center. The center must be set by setCenterLocation or a right or left copy before any slice
 * method is called, because switching on a null center throws NullPointerException.
 */
package com.ey.performance.android.folioview.controller;

public class WindowSize {

    private WindowLocation _centerLocation;
    /**
     * There is one flag per enum constant, and every access indexes by ordinal(), so the array
     * always stays aligned with the enum's declaration order.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];

    public WindowSize() {
        // Nothing is enabled until setLocationsToInitialValues or one of the copy methods is
        // called.
        setLocationsToDisabled();
    }

    public void setCenterLocation(final WindowLocation centerLocation) {
        _centerLocation = centerLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            _locations[windowLocation.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            // Every constant is declared with enabled true, so this currently enables all nine
            // locations.
            _locations[windowLocation.ordinal()] = windowLocation.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation() {
        boolean ret = false;
        for (boolean location : _locations) {
            if (location) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        // Only the near and far side flags are checked; IN_VIEW and the up and down locations are
        // ignored.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    public void copyEnabledWindowLocations(final WindowSize windowSize) {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            // Only the flags are copied; this window's center location is left as it was.
            _locations[windowLocation.ordinal()] = windowSize.get(windowLocation);
        }
    }

    public void copyEnabledRightWindowLocations(final WindowSize windowSize) {
        // Clearing the center first means it ends up null when the source has neither right
        // location enabled. NEAR_RIGHT is declared before FAR_RIGHT, so it wins when both are
        // enabled. For example, if the source has only FAR_RIGHT on, the center becomes FAR_RIGHT
        // and every other flag is cleared.
        _centerLocation = null;
        for (WindowLocation windowLocation : WindowLocation.values()) {
            switch (windowLocation) {
                case NEAR_RIGHT:
                case FAR_RIGHT: {
                    final boolean enabled = windowSize.get(windowLocation);
                    if (enabled && _centerLocation == null) {
                        // the first enabled right-side location becomes the center.
                        _centerLocation = windowLocation;
                    }
                    _locations[windowLocation.ordinal()] = enabled;
                    break;
                }
                default: {
                    _locations[windowLocation.ordinal()] = false;
                    break;
                }
            }
        }
    }

    public void copyEnabledLeftWindowLocations(final WindowSize windowSize) {
        // This mirrors the right-side copy: NEAR_LEFT takes precedence over FAR_LEFT, and the
        // center stays null when neither is enabled.
        _centerLocation = null;
        for (WindowLocation windowLocation : WindowLocation.values()) {
            switch (windowLocation) {
                case NEAR_LEFT:
                case FAR_LEFT: {
                    final boolean enabled = windowSize.get(windowLocation);
                    if (enabled && _centerLocation == null) {
                        // the first enabled left-side location becomes the center.
                        _centerLocation = windowLocation;
                    }
                    _locations[windowLocation.ordinal()] = enabled;
                    break;
                }
                default: {
                    _locations[windowLocation.ordinal()] = false;
                    break;
                }
            }
        }
    }

    /**
     * Restricts the window to the vertical slice through the center location: for IN_VIEW, enables IN_VIEW and
     * the up/down locations; for a side location, disables every location except the center location.
     */
    public void consumeVerticalSlice() {
        // With a side center, the center's own flag is kept unchanged rather than forced on. Up
        // and down centers fall through to the exception.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                // disable all window locations except center location.
                final int centerLocationIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i != centerLocationIndex) {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW: {
                // The IN_VIEW case turns IN_VIEW and all four up and down locations on regardless
                // of their previous state, and turns the left and right locations off.
                for (int i = 0; i < _locations.length; i++) {
                    WindowLocation windowLocation = WindowLocation.values()[i];
                    switch (windowLocation) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP: {
                            _locations[i] = true;
                            break;
                        }
                        default: {
                            _locations[i] = false;
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * fills in the range with the minimum index and the maximum index of the window.
     * @param range - [0] is filled in with the minimum index, [1] is filled in with the maximum index.
     * @param centerViewIndex index of the center location.
     * @param minIndex lowest allowed index.
     * @param maxIndex highest allowed index.
     */
    public void unconsumeAroundVerticalSlice(final int[] range, final int centerViewIndex, final int minIndex,
                                             final int maxIndex) {
        // This call writes range[0] and range[1], so the array must hold at least two elements.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                // disable all window locations except center location.
                final int centerLocationIndex = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    // A side center produces a one-index range, or -1 for both ends if the center
                    // is disabled; minIndex and maxIndex are not checked in this case.
                    if (i == centerLocationIndex) {
                        if (_locations[i]) {
                            range[0] = centerViewIndex;
                            range[1] = centerViewIndex;
                        } else {
                            range[0] = -1;
                            range[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }
                break;
            }
            case IN_VIEW: {
                // The range starts at the center index even if IN_VIEW itself is disabled or out
                // of bounds, so the center is always inside the reported range.
                range[0] = centerViewIndex;
                range[1] = centerViewIndex;
                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation windowLocation = WindowLocation.values()[i];
                        switch (windowLocation) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP: {
                                // Down locations lie at higher indices and up locations at lower
                                // ones. For example, with center 5, min 0 and max 6: NEAR_DOWN
                                // gives 6 and widens range[1] to 6, NEAR_UP gives 4, FAR_DOWN
                                // gives 7 and is disabled as out of bounds, and FAR_UP gives 3.
                                // The result is [3, 6].
                                final int index = centerViewIndex + windowLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && (index >= minIndex && index <= maxIndex);
                                if (_locations[i]) {
                                    // The else-if is enough because range[0] never exceeds
                                    // range[1], so no index can be both below the minimum and
                                    // above the maximum.
                                    if (index < range[0]) {
                                        range[0] = index;
                                    } else if (index > range[1]) {
                                            range[1] = index;
                                    }
                                }
                                break;
                            }
                            default: {
                                // Any enabled left or right location is switched off, which leaves
                                // only the vertical slice.
                                _locations[i] = false;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
            }
        }
    }

    /**
     * Works like the vertical version but along left and right, with indices measured from the
     * center's own distance. Any enabled up or down location is cleared, and an up or down center
     * throws.
     */
    public void unconsumeAroundHorizontalSlice(final int[] range, final int centerViewIndex, final int minIndex,
                                               final int maxIndex) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW: {
                range[0] = centerViewIndex;
                range[1] = centerViewIndex;
                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation windowLocation = WindowLocation.values()[i];
                        switch (windowLocation) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW: {
                                // Offsets are relative to the center rather than to IN_VIEW. For
                                // example, with center NEAR_RIGHT (1) at index 10: FAR_RIGHT maps
                                // to 11, IN_VIEW to 9, NEAR_LEFT to 8 and FAR_LEFT to 7. With
                                // minIndex 8, FAR_LEFT is disabled and the range becomes [8, 11].
                                int viewIndexDiff = windowLocation.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                                final int index = centerViewIndex + viewIndexDiff;
                                _locations[i] = _locations[i] && (index >= minIndex && index <= maxIndex);
                                if (_locations[i]) {
                                    if (index < range[0]) {
                                        range[0] = index;
                                    } else if (index > range[1]) {
                                        range[1] = index;
                                    }
                                }
                                break;
                            }
                            default: {
                                _locations[i] = false;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
            }
        }
    }

    /**
     * Removes every location that is enabled in the other window and leaves the rest, including
     * the center, untouched.
     */
    public void disableFrom(final WindowSize windowSize) {
        for (WindowLocation windowLocation : WindowLocation.values()) {
            if (windowSize.get(windowLocation)) {
                _locations[windowLocation.ordinal()] = false;
            }
        }
    }

    public boolean get(final WindowLocation windowLocation) {
        return _locations[windowLocation.ordinal()];
    }
}
