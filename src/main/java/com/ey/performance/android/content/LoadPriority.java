package com.ey.performance.android.content;

import com.ey.performance.android.content.delegates.IContentLifecycle;

/**
 * The load priority ranking of content
 */
public class LoadPriority implements Comparable<LoadPriority> {
    /**
     * The disparate types of content such that if both their lifecycle states and sub-priorities are equal the
     * comparison will use enum ordinality to decide which item has priority.
     */
    public enum ContentType {
        /**
         * Lower ordinal wins the final tie-break in compareTo, so OVERLAY_VIEWPORT ranks highest.
         * TILE_BACKGROUND is ranked last by a separate earlier check, not by this ordering.
         */
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    /**
     * Constructor
     *
     * @param contentType    The type of content defines the relative priority if the lifecycle state and subPriority can not be used to
     *                       deterministically prioritize the content.
     * @param lifecycleState The lifecycle state of which this content is part
     * @param subPriority    The priority of this content relative to its peers in this state
     */
    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * A positive result means this item loads before another. The checks run in order: tile
     * background, then lifecycle state (lower ordinal wins), then sub-priority (higher value
     * wins), then content type (lower ordinal wins).
     */
    @Override
    public int compareTo(LoadPriority another) {
        int priorityDiff;
        if (another != null) {
            // Tile backgrounds rank below everything else, whatever their state or sub-priority.
            // Two tile backgrounds fall through to the normal ordering.
            if (_contentType == ContentType.TILE_BACKGROUND
                    && another._contentType != ContentType.TILE_BACKGROUND) {
                // Tile backgrounds should always be last. Another is not a tile background and is always higher in priority.
                priorityDiff = -1;
            } else if (_contentType != ContentType.TILE_BACKGROUND
                    && another._contentType == ContentType.TILE_BACKGROUND) {
                // Another is a tile background and we are not. We are always higher in priority.
                priorityDiff = 1;
            } else {
                // Order by lifecycle state
                if (_lifecycleState.ordinal() > another._lifecycleState.ordinal()) {
                    // Another is a higher priority, in earlier state
                    priorityDiff = -1;
                } else if (another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
                    // We are a higher priority, in an earlier state
                    priorityDiff = 1;
                } else {
                    // Both have the same lifecycle state. Order by sub-priority
                    priorityDiff = _subPriority - another._subPriority;
                    // The difference is reduced to its sign here. The content type tie-break below
                    // returns the ordinal gap instead. For example, this OVERLAY (2) against
                    // TILE_VIEWPORT (1) gives 1 - 2 = -1.
                    if (priorityDiff < 0) {
                        // Another has a higher priority value. Another is a higher load priority
                        priorityDiff = -1;
                    } else if (priorityDiff > 0) {
                        // We have a higher priority value. We are a higher load priority
                        priorityDiff = 1;
                    } else {
                        // Order by the content type
                        priorityDiff = another._contentType.ordinal() - _contentType.ordinal();
                    }
                }
            }
        } else {
            // A null comparison is treated as a higher load priority
            priorityDiff = -1;
        }

        return priorityDiff;
    }

    /**
     * @return The content type of this load priority
     */
    public ContentType getContentType() {
        return _contentType;
    }

    /**
     * @return The lifecycle state of this load priority
     */
    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    /**
     * @return The sub-priority of this load priority
     */
    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
