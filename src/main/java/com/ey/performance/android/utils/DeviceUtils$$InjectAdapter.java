/*
 * Builds DeviceUtils for Dagger and fills its two injected fields. The linker calls attach first
 * to resolve the SharedPreferencesFactory and Resources bindings. get and injectMembers then read
 * values from those bindings, so both must run only after attach.
 */
package com.ey.performance.android.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Binding Adapter.
 * 
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils>
{
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<Resources> _resources;

	public DeviceUtils$$InjectAdapter()
	{
		super("com.ey.performance.android.utils.DeviceUtils", "members/com.ey.performance.android.utils.DeviceUtils", true, DeviceUtils.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Bindings are looked up by fully qualified type name, with DeviceUtils.class given as the
		// class that requires them.
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ey.performance.android.utils.SharedPreferencesFactory", DeviceUtils.class);
		_resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both are listed as members-injection dependencies rather than get dependencies, because
		// their values go into fields after the no-argument constructor has run.
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_resources);
	}

	@Override
	public DeviceUtils get()
	{
		DeviceUtils result = new DeviceUtils();
		// get hands off to injectMembers, so new instances and instances injected from outside are
		// filled the same way.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DeviceUtils object)
	{
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._resources = _resources.get();
	}

}
