/*
 * Injects FolioPurchase's four service fields. attach looks up each binding by type-name key
 * through the Linker, and getDependencies reports them so the graph can be linked. injectMembers
 * then reads each binding's value into the matching field and delegates to Operation's members
 * binding. attach has to run before injectMembers, since every binding field starts null.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code FolioPurchase}'s dependencies.
 *
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // Registered only under the members key, with no provide key, so it fills the fields of an
    // existing FolioPurchase rather than creating one.
    super(null, "members/com.ey.performance.android.library.operation.FolioPurchase", NOT_SINGLETON, FolioPurchase.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ey.performance.android.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", FolioPurchase.class);
    // The supertype lookup uses Operation's members key, so the inherited fields are filled by
    // that binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, matching an adapter
    // that only does field injection.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // Subclass fields are set first, then the supertype's.
    supertype.injectMembers(object);
  }
}
