/*
 * Holds no state or methods, only an injectable constructor for singleton scope.
 */
package com.ey.performance.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils
{
    @Inject
    public JsonUtils()
    {
        //Empty constructor for Dagger
    }
}
