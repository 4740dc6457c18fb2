/*
 * Dagger members-injection binding for Subscribe. attach asks the linker for the entitlement
 * service, the folio factory and the members binding of Operation. getDependencies reports all
 * three as member-injection dependencies. injectMembers fills the two injected fields of a
 * Subscribe and then hands the object to the Operation binding. attach must run before
 * injectMembers, because the three binding fields stay null until then.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link Subscribe}.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // The key has the members/ prefix and the provide key is null, so this binding only injects an
    // instance built elsewhere.
    super(null, "members/com.ey.performance.android.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ey.performance.android.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Supertype injection runs after this class's own fields and fills the fields Operation
    // declares on the same object.
    supertype.injectMembers(object);
  }

}
