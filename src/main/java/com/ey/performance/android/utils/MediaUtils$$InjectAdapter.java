/*
 * Provides MediaUtils as a singleton binding with no linked dependencies. get calls the
 * constructor, which fetches the audio manager itself.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link MediaUtils}.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils>
{
    public MediaUtils$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.MediaUtils", "members/com.ey.performance.android.utils.MediaUtils", true, MediaUtils.class);
    }

    @Override
    public MediaUtils get()
    {
        return new MediaUtils();
    }
}
