/*
 * Wires EntitlementService into the dependency graph. attach looks up one binding per dependency
 * through the Linker, and getDependencies reports three of them as constructor dependencies and
 * six as field dependencies. get builds an instance from the three constructor bindings, then
 * fills the six fields through injectMembers. attach must run before get or injectMembers, because
 * the binding fields stay null until it does.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.SharedPreferencesFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates {@link EntitlementService} instances and injects their fields.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
    /**
     * Each field holds the binding for one dependency of EntitlementService and stays null until
     * attach assigns it.
     */
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<DirectEntitlementService> directEntitlementServiceBinding;
    private Binding<BackgroundExecutor> backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
    private Binding<HttpUtils> httpUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<EntitlementXmlParser> xmlParserBinding;
    private Binding<LoggingService> loggingServiceBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public EntitlementService$$InjectAdapter() {
        // The keys are the provided type's name and its "members/" form. The true flag marks the
        // binding as a singleton, which matches the @Singleton annotation on EntitlementService.
        super("com.ey.performance.android.entitlement.EntitlementService", "members/com.ey.performance.android.entitlement.EntitlementService", true, EntitlementService.class);
    }

    /**
	 * Requests the bindings for the constructor parameters and injected fields.
	 */
	@Override
    @SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each lookup uses the dependency's fully qualified class name as its key and passes
		// EntitlementService.class as the requester.
		signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", EntitlementService.class);
        backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", EntitlementService.class);
        sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ey.performance.android.utils.SharedPreferencesFactory", EntitlementService.class);
        httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.ey.performance.android.utils.HttpUtils", EntitlementService.class);
        settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", EntitlementService.class);
        xmlParserBinding = (Binding<EntitlementXmlParser>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementXmlParser", EntitlementService.class);
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", EntitlementService.class);
        directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.DirectEntitlementService", EntitlementService.class);
        loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("com.ey.performance.android.logging.LoggingService", EntitlementService.class);
	}

	/**
	 * Adds the constructor and member bindings to the given sets.
	 */
	@Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The first three go into getBindings because they feed the constructor. The remaining six
        // go into injectMembersBindings because they are written to fields after construction.
        getBindings.add(signalFactoryBinding);
        getBindings.add(backgroundExecutorBinding);
        getBindings.add(sharedPreferencesFactoryBinding);
        injectMembersBindings.add(httpUtilsBinding);
        injectMembersBindings.add(settingsServiceBinding);
        injectMembersBindings.add(xmlParserBinding);
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(directEntitlementServiceBinding);
        injectMembersBindings.add(loggingServiceBinding);
	}

	@Override
    public EntitlementService get() {
		// The argument order must match the EntitlementService constructor: signal factory,
		// background executor, then preferences factory. That constructor already schedules
		// background work before any field below is set.
		EntitlementService result = new EntitlementService(signalFactoryBinding.get(), backgroundExecutorBinding.get(), sharedPreferencesFactoryBinding.get());
		// Fields are injected only after construction, so the constructor cannot use them.
		// injectMembers can also be called on its own for an instance that already exists.
		injectMembers(result);
		return result;
	}

	@Override
    public void injectMembers(EntitlementService target) {
        // Writes the package-private fields directly, which works only because this adapter is in
        // the same package as EntitlementService.
        target._httpUtils = httpUtilsBinding.get();
        target._settingsService = settingsServiceBinding.get();
        target._xmlParser = xmlParserBinding.get();
        target._deviceUtils = deviceUtilsBinding.get();
        target._directEntitlementService = directEntitlementServiceBinding.get();
        target._loggingService = loggingServiceBinding.get();
	}
}
