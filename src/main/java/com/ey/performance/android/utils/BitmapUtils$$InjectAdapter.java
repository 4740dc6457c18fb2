/*
 * Supplies BitmapUtils to the Dagger object graph: the constructor registers its keys as a
 * singleton binding, and get simply calls the no-argument constructor, since BitmapUtils has no
 * injected fields.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Binding Adapter.
 * 
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils>
{

	public BitmapUtils$$InjectAdapter()
	{
		// The arguments are the provider key, the members-injection key, the singleton flag set to
		// true, and the class requiring the binding.
		super("com.ey.performance.android.utils.BitmapUtils", "members/com.ey.performance.android.utils.BitmapUtils", true, BitmapUtils.class);
	}

	@Override
	public BitmapUtils get()
	{
		BitmapUtils result = new BitmapUtils();

		return result;
	}

}
