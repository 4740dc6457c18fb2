package com.ey.performance.android.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<HttpUrlConnectionFactory>} for constructor injection. Creates a new HttpUrlConnectionFactory instance
 * each time Dagger needs one.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

    public HttpUrlConnectionFactory$$InjectAdapter() {
        super("com.ey.performance.android.net.HttpUrlConnectionFactory",
                "members/com.ey.performance.android.net.HttpUrlConnectionFactory", true,
                HttpUrlConnectionFactory.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#get()
     */
    @Override
    public HttpUrlConnectionFactory get() {
        // The class has no injected members, so the constructor alone builds a complete instance.
        HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
        return result;
    }

}
