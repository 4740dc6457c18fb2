/*
 * Lets the Dagger 1 object graph build DirectEntitlementService through constructor injection.
 * attach looks up bindings for the five constructor argument types. getDependencies registers them
 * as provision dependencies. get asks each binding for an instance and passes the results to the
 * constructor in its parameter order. attach must run before get, because the binding fields are
 * null until it does.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementService$$InjectAdapter extends
        Binding<DirectEntitlementService> implements
        Provider<DirectEntitlementService> {

    private Binding<SignalFactory> signalFactory;
    private Binding<HttpUtils> httpUtils;
    private Binding<SettingsService> settingsService;
    private Binding<DeviceUtils> deviceUtils;
    private Binding<DirectEntitlementParser> xmlParser;

    public DirectEntitlementService$$InjectAdapter() {
        // true marks the binding as a singleton, which matches @Singleton on the service; there is
        // no member-injection step.
        super("com.ey.performance.android.entitlement.DirectEntitlementService",
                "members/com.ey.performance.android.entitlement.DirectEntitlementService",
                true, DirectEntitlementService.class);
    }

    @Override
    public void attach(final Linker linker) {
        // Each key is the fully qualified type name, and the service class is given as the
        // requester.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.ey.performance.android.signal.SignalFactory",
                DirectEntitlementService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.ey.performance.android.utils.HttpUtils",
                DirectEntitlementService.class);
        settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.ey.performance.android.configuration.SettingsService",
                DirectEntitlementService.class);
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.ey.performance.android.utils.DeviceUtils",
                DirectEntitlementService.class);
        xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding(
                "com.ey.performance.android.entitlement.DirectEntitlementParser",
                DirectEntitlementService.class);
    }

    /**
     * All five bindings are constructor arguments, so they go in the first set and the
     * member-injection set stays empty.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
            final Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactory);
        getBindings.add(httpUtils);
        getBindings.add(settingsService);
        getBindings.add(deviceUtils);
        getBindings.add(xmlParser);
    }

    @Override
    public DirectEntitlementService get() {
        // The argument order must match the constructor signature; if two of them are swapped, the
        // wrong instance ends up in a field or the code fails to compile.
        DirectEntitlementService result = new DirectEntitlementService(
                signalFactory.get(), httpUtils.get(), settingsService.get(),
                deviceUtils.get(), xmlParser.get());
        return result;
    }

}
