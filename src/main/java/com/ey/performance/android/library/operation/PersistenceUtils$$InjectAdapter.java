/*
 * Dagger binding that creates PersistenceUtils with its no-argument constructor; it declares no
 * dependencies, so it has no attach step and injects no fields.
 */
package com.ey.performance.android.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils>
{

	public PersistenceUtils$$InjectAdapter()
	{
		super("com.ey.performance.android.library.operation.PersistenceUtils", "members/com.ey.performance.android.library.operation.PersistenceUtils", true, PersistenceUtils.class);

	}

	@Override public PersistenceUtils get()
	{
		PersistenceUtils result = new PersistenceUtils();
		return result;
	}

}
