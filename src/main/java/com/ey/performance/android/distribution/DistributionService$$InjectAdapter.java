/*
 * Lets Dagger build and fill a DistributionService. attach asks the Linker for one binding per
 * dependency, and getDependencies reports those bindings. get constructs an instance and
 * injectMembers fills its fields. The SignalFactory binding feeds the constructor and is reported
 * as a get-binding. The other eight bindings fill fields and are reported as members-injection
 * dependencies. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package com.ey.performance.android.distribution;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.SharedPreferencesFactory;
import com.ey.performance.android.utils.TimeUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger injection binding.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements MembersInjector<DistributionService>, Provider<DistributionService> {
    /**
     * Bindings for the eight injected fields; each one stays null until attach resolves it through
     * the Linker.
     */
    private Binding<SettingsService> _settingsServiceBinding;
    private Binding<BitmapFactory> _bitmapFactoryBinding;
    private Binding<DeviceUtils> _deviceUtilsBinding;
    private Binding<HttpUtils> _httpUtilsBinding;
    private Binding<EntitlementService> _entitlementServiceBinding;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactoryBinding;
    private Binding<TimeUtils> _timeUtilsBinding;
    private Binding<LoggingService> _loggingServiceBinding;
    /**
     * Binding for the single constructor argument rather than for a field of the target.
     */
    private Binding<SignalFactory> _signalFactoryBinding;

    public DistributionService$$InjectAdapter() {
        // The first key is used to provide the type and the second to inject its members. The true
        // flag marks the binding as a singleton, matching the @Singleton annotation on
        // DistributionService.
        super("com.ey.performance.android.distribution.DistributionService", "members/com.ey.performance.android.distribution.DistributionService", true, DistributionService.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each request names its dependency by its fully qualified class key and passes
        // DistributionService as the type that requires it.
        _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", DistributionService.class);
        _settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", DistributionService.class);
        _bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", DistributionService.class);
        _deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", DistributionService.class);
        _httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.ey.performance.android.utils.HttpUtils", DistributionService.class);
        _entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", DistributionService.class);
        _sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ey.performance.android.utils.SharedPreferencesFactory", DistributionService.class);
        _timeUtilsBinding = (Binding<TimeUtils>) linker.requestBinding("com.ey.performance.android.utils.TimeUtils", DistributionService.class);
        _loggingServiceBinding = (Binding<LoggingService>) linker.requestBinding("com.ey.performance.android.logging.LoggingService", DistributionService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the constructor dependency goes into getBindings, while the eight field bindings go
        // into injectMembersBindings. This split mirrors the one between get and injectMembers.
        getBindings.add(_signalFactoryBinding);
        injectMembersBindings.add(_settingsServiceBinding);
        injectMembersBindings.add(_bitmapFactoryBinding);
        injectMembersBindings.add(_deviceUtilsBinding);
        injectMembersBindings.add(_httpUtilsBinding);
        injectMembersBindings.add(_entitlementServiceBinding);
        injectMembersBindings.add(_sharedPreferencesFactoryBinding);
        injectMembersBindings.add(_timeUtilsBinding);
        injectMembersBindings.add(_loggingServiceBinding);
    }

    @Override
    public DistributionService get() {
        // Constructs the object with the signal factory and then fills its fields, so get always
        // hands back a fully injected instance.
        DistributionService result = new DistributionService(_signalFactoryBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DistributionService object) {
        // Assigns package-visible fields directly, which only works because this adapter is in the
        // same package as DistributionService.
        object._settingsService = _settingsServiceBinding.get();
        object._bitmapFactory = _bitmapFactoryBinding.get();
        object._deviceUtils = _deviceUtilsBinding.get();
        object._httpUtils = _httpUtilsBinding.get();
        object._entitlementService = _entitlementServiceBinding.get();
        object._sharedPreferencesFactory = _sharedPreferencesFactoryBinding.get();
        object._timeUtils = _timeUtilsBinding.get();
        object._loggingService = _loggingServiceBinding.get();
    }
}
