/*
 * Members-only Dagger binding for RegisterReceipt. The null provide key means the graph cannot
 * construct it and only injects into an instance built elsewhere, as OperationFactory does. attach
 * resolves the EntitlementService binding and the members binding of the Operation superclass.
 * injectMembers sets _entitlementService and then hands the same object to the superclass binding,
 * so Operation's injected fields are filled as well.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt>
{
	private Binding<EntitlementService>	_entitlementService;
	private Binding<Operation>	supertype;

	public RegisterReceipt$$InjectAdapter()
	{
		super(null, "members/com.ey.performance.android.library.operation.RegisterReceipt", false, RegisterReceipt.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker)
	{
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", RegisterReceipt.class);
		supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", RegisterReceipt.class, false, true);

	}


	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override public void injectMembers(RegisterReceipt object)
	{
		object._entitlementService = _entitlementService.get();
		supertype.injectMembers(object);
	}

}
