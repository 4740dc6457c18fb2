/*
 * Binds HttpUtils as a singleton in the injection graph and wires in its HttpUrlConnectionFactory.
 * attach must run before get or injectMembers, because both read the factory binding that attach
 * resolves by key.
 */
package com.ey.performance.android.utils;

import com.ey.performance.android.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link HttpUtils}.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils>
{
    private Binding<HttpUrlConnectionFactory> _httpFactory;

    public HttpUtils$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.HttpUtils", "members/com.ey.performance.android.utils.HttpUtils", true, HttpUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.ey.performance.android.net.HttpUrlConnectionFactory", HttpUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_httpFactory);
    }

    @Override
    public HttpUtils get()
    {
        HttpUtils result = new HttpUtils();
        // The HttpUtils constructor is empty, so the connection factory is set only here. Every
        // connection HttpUtils builds goes through that factory.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HttpUtils object)
    {
        object._httpFactory = _httpFactory.get();
    }
}
