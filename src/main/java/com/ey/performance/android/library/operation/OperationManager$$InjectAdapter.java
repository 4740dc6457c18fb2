/*
 * Dagger binding that constructs OperationManager by constructor injection. attach resolves the
 * BackgroundExecutor binding, getDependencies lists it among the get-time dependencies, and get
 * passes the executor straight to the constructor. No members injector is provided, since no
 * fields are injected after construction.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager>
{
	private Binding<BackgroundExecutor>	executor;

	public OperationManager$$InjectAdapter()
	{
		super("com.ey.performance.android.library.operation.OperationManager", "members/com.ey.performance.android.library.operation.OperationManager", true, OperationManager.class);

	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker)
	{
		executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", OperationManager.class);
	}


	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		getBindings.add(executor);
	}

	@Override public OperationManager get()
	{
		// The executor binding is read on every get call, so attach must have run first.
		OperationManager result = new OperationManager(executor.get());
		return result;
	}

}
