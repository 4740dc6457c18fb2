package com.ey.performance.android.content;

import com.ey.performance.android.content.delegates.IPlayable;

/**
 * Content that can be played exposes a delegate to control playback.
 */
public interface IPlayableContent {
    /**
     * Handles playable specific toggling and cleanup for a piece of content.
     */
    IPlayable getPlayDelegate();
}
