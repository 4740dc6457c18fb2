/*
 * Provides FileUtils as a singleton binding. get simply constructs an instance, because FileUtils
 * has no injected fields to fill.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link FileUtils}.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils>
{
    public FileUtils$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.FileUtils", "members/com.ey.performance.android.utils.FileUtils", true, FileUtils.class);
    }

    @Override
    public FileUtils get()
    {
        return new FileUtils();
    }
}
