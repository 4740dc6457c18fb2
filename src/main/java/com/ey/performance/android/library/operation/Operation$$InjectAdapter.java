package com.ey.performance.android.library.operation;

import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Operation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new instances via the member injected constructor (noarg or
 * otherwise).
 * <li>Injecting the members marked with {@link @Inject}.
 * </ul>
 * This class is an internal implementation detail of the
 * <a href="../Operation.html">Operation</a>
 * class, ignore it if you're just trying to use the public API.
 * 
 */
public final class Operation$$InjectAdapter extends
		Binding<Operation> implements MembersInjector<Operation>,
		Provider<Operation>  {
	private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;

	public Operation$$InjectAdapter() {
		// The first key lets this adapter act as a provider of plain Operation instances, and the
		// second serves member injection for subclasses.
		super(
				"com.ey.performance.android.library.operation.Operation<T>",
				"members/com.ey.performance.android.library.operation.Operation",
				false, Operation.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationManager = (Binding<OperationManager>) linker
				.requestBinding(
						"com.ey.performance.android.library.operation.OperationManager",
						Operation.class);
		_signalFactory = (Binding<SignalFactory>) linker
				.requestBinding(
						"com.ey.performance.android.signal.SignalFactory",
						Operation.class);
		_executor = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.ey.performance.android.utils.concurrent.BackgroundExecutor",
						Operation.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// Every dependency is a field, since the no-arg constructor needs none.
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
	}

	@Override
	public Operation get() {
		// Built with the no-arg constructor, so isStateChanging stays false. postConstruct is not
		// called here, so the signals stay null until it is.
		Operation result = new Operation();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(Operation object) {
		object._operationManager = _operationManager.get();
		object._signalFactory = _signalFactory.get();
		object._executor = _executor.get();
	}
}
