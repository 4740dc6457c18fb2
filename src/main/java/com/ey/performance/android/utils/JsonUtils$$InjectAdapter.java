/*
 * Provides JsonUtils as a singleton binding with no dependencies, so get just calls the
 * constructor and nothing needs attaching.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link JsonUtils}.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils>
{
    public JsonUtils$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.JsonUtils", "members/com.ey.performance.android.utils.JsonUtils", true, JsonUtils.class);
    }

    @Override
    public JsonUtils get()
    {
        return new JsonUtils();
    }

}
