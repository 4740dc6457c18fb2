/*
 * Dagger members-injection binding that fills the injected fields of an already constructed
 * LibraryUpdate. attach looks up one binding per field, plus one for the Operation superclass, by
 * its key string. getDependencies reports these bindings to the graph. injectMembers copies an
 * instance from each binding into the matching field. attach must run before injectMembers,
 * because the binding fields stay null until then.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for members injection of {@link LibraryUpdate}.  Members injection
 * injects the dependencies of already-instantiated objects.  It is typically performed
 * in methods with {@code @Inject}-annotated methods and fields.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  /**
   * Each binding field is null until attach assigns it.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // The null provide key makes this binding able only to inject members into existing objects,
    // not to create them; false marks it as not a singleton.
    super(null, "members/com.ey.performance.android.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }
  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified type names and must match the keys the graph registers, or
    // linking fails for that dependency.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ey.performance.android.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.ey.performance.android.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.ey.performance.android.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ey.performance.android.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", LibraryUpdate.class);
    // The superclass is requested by its members key, so the fields Operation declares are
    // injected too. Passing false means Operation is allowed to have no injectable members.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All bindings go into the members-injection set and none into the get set, because this
    // adapter never constructs a LibraryUpdate.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    // The fields are package-private, which lets this adapter, in the same package, assign them
    // directly.
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // The superclass members are injected last, after all seven subclass fields are set.
    supertype.injectMembers(object);
  }

}
