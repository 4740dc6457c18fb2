/*
 * Builds LibraryModel instances for the dependency injector. attach looks up one binding per
 * dependency from the linker by its type key. getDependencies reports the two constructor bindings
 * as get-bindings and the seven field bindings as members-injection bindings. get constructs the
 * model with the constructor pair, then fills its fields through injectMembers. attach must run
 * before get or injectMembers, because every binding field stays null until then.
 */
package com.ey.performance.android.library.model;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code LibraryModel}.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
        implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
    /**
     * These seven bindings feed injectMembers, while the last two fields below, the authentication
     * provider and the constructor signal factory, feed the constructor.
     */
    private Binding<AssetUtils> assetUtilsBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    /**
     * Kept apart from signalFactoryBinding even though both request the same SignalFactory key,
     * because this one is passed to the constructor while the other is assigned to the injected
     * field.
     */
    private Binding<SignalFactory> constructorSignalFactoryBinding;

    public LibraryModel$$InjectAdapter() {
        // The first key identifies the provided LibraryModel and the second its members injection;
        // true marks the binding as a singleton, matching the class's @Singleton annotation, and
        // the class is given as the requirer.
        super("com.ey.performance.android.library.model.LibraryModel", "members/com.ey.performance.android.library.model.LibraryModel", true, com.ey.performance.android.library.model.LibraryModel.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each request names LibraryModel.class as the requirer, so an unresolved key is reported
        // against this class; the casts back to typed bindings are unchecked.
        constructorSignalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", com.ey.performance.android.library.model.LibraryModel.class);
        authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.ey.performance.android.auth.AuthenticationProvider", com.ey.performance.android.library.model.LibraryModel.class);
        persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", com.ey.performance.android.library.model.LibraryModel.class);
        operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.ey.performance.android.library.operation.OperationFactory", com.ey.performance.android.library.model.LibraryModel.class);
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", com.ey.performance.android.library.model.LibraryModel.class);
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", com.ey.performance.android.library.model.LibraryModel.class);
        folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.ey.performance.android.model.FolioFactory", com.ey.performance.android.library.model.LibraryModel.class);
        assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.ey.performance.android.utils.AssetUtils", com.ey.performance.android.library.model.LibraryModel.class);
        settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", com.ey.performance.android.library.model.LibraryModel.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor dependencies go into getBindings and field dependencies into
        // injectMembersBindings, in the same split that get and injectMembers use.
        getBindings.add(constructorSignalFactoryBinding);
        getBindings.add(authenticationProviderBinding);
        injectMembersBindings.add(persistenceManagerBinding);
        injectMembersBindings.add(operationFactoryBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(signalFactoryBinding);
        injectMembersBindings.add(folioFactoryBinding);
        injectMembersBindings.add(assetUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
    }

    /**
     * Returns the fully provisioned instance satisfying this binding.
     */
    @Override
    public com.ey.performance.android.library.model.LibraryModel get() {
        // The constructor runs first and registers the model's authentication handler before any
        // injected field is set, so nothing reached from the constructor can rely on those fields;
        // the instance is complete only after injectMembers returns.
        com.ey.performance.android.library.model.LibraryModel result = new com.ey.performance.android.library.model.LibraryModel(constructorSignalFactoryBinding.get(), authenticationProviderBinding.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying their dependencies.
     */
    @Override
    public void injectMembers(com.ey.performance.android.library.model.LibraryModel object) {
        // Assigns the package-private @Inject fields directly, which this adapter can do because
        // it is declared in LibraryModel's package; each call takes whatever instance that binding
        // provides at this moment.
        object._persistenceManager = persistenceManagerBinding.get();
        object._operationFactory = operationFactoryBinding.get();
        object._executor = executorBinding.get();
        object._signalFactory = signalFactoryBinding.get();
        object._folioFactory = folioFactoryBinding.get();
        object._assetUtils = assetUtilsBinding.get();
        object._settingsService = settingsServiceBinding.get();
    }
}
