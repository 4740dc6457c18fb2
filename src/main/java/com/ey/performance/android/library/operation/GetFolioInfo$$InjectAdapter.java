/*
 * Fills the injected service fields of a GetFolioInfo instance through Dagger's Binding and Linker
 * API. attach asks the linker for one binding per service type by its class-name key, plus a
 * members binding for the Operation supertype. getDependencies hands those same bindings to Dagger
 * so it can link them. injectMembers copies one instance from each binding into the object's
 * package-private fields and then lets the supertype binding inject the inherited members. attach
 * must run before injectMembers, because every binding field stays null until then.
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
 * A {@code dagger.internal.Binding<GetFolioInfo>} implementation which injects the
 * {@literal @}Inject-annotated fields of GetFolioInfo and the members of its supertype.
 *
 * @see dagger.internal.Binding
 * @see dagger.internal.Linker#requestBinding
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo>
{
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public GetFolioInfo$$InjectAdapter()
    {
        // Only a members key is passed, with no provide key, so this binding injects into a
        // GetFolioInfo that already exists rather than constructing one; the false flag marks it
        // as not a singleton.
        super(null, "members/com.ey.performance.android.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * Used internally by Dagger to fetch dependencies or super properties
     * from the current {@link Linker}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // requestBinding returns a wildcard binding, so each result is cast to its concrete type.
        // GetFolioInfo.class is passed as the class that requires the binding.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ey.performance.android.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.ey.performance.android.utils.RenditionUtils", GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding("com.ey.performance.android.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ey.performance.android.model.FolioFactory", GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", GetFolioInfo.class);
        // The "members/" key asks for injection of Operation's own fields rather than for an
        // Operation instance.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", GetFolioInfo.class, false, true);
    }

    /**
     * Used internally by Dagger to collect the bindings this adapter depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies)
    {
        // All eight bindings requested in attach are reported here, the supertype binding
        // included.
        dependencies.add(_persistenceManager);
        dependencies.add(_purchasingServiceFactory);
        dependencies.add(_entitlementService);
        dependencies.add(_renditionUtils);
        dependencies.add(_distributionService);
        dependencies.add(_folioFactory);
        dependencies.add(_settingsService);
        dependencies.add(supertype);

    }

    /**
     * Used internally by Dagger to inject members on injected instances.
     */
    @Override
    public void injectMembers(GetFolioInfo object)
    {
        // Each get() asks the binding for an instance at injection time, so the bindings must
        // already have been attached and linked.
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // The supertype members are injected last, after the fields declared by GetFolioInfo have
        // been set.
        supertype.injectMembers(object);

    }
}
