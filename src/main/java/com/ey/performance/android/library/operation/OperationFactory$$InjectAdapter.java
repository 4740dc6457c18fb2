/*
 * Dagger binding that lets the object graph build and inject OperationFactory. attach looks up the
 * ObjectGraph binding, and getDependencies reports it as a members-injection dependency. get
 * constructs the factory and then fills its graph field through injectMembers. attach must run
 * before get or injectMembers, because _applicationGraph is null until then.
 */
package com.ey.performance.android.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory>
{
	private Binding<ObjectGraph>	_applicationGraph;
	
	public OperationFactory$$InjectAdapter()
	{
		// The true argument marks the binding as a singleton, matching the @Singleton annotation
		// on OperationFactory.
		super("com.ey.performance.android.library.operation.OperationFactory", "members/com.ey.performance.android.library.operation.OperationFactory", true, OperationFactory.class);

	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker)
	{
		_applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
	}


	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_applicationGraph);
	}

	@Override public OperationFactory get()
	{
		OperationFactory result = new OperationFactory();
		injectMembers(result);
		return result;
	}

	@Override public void injectMembers(OperationFactory object)
	{
		object._applicationGraph = _applicationGraph.get();
	}

}
