/*
 * Registers ApplicationModule's provider methods with Dagger 1's linker as explicit binding
 * objects instead of having them found at runtime. The constructor passes the module annotation's
 * settings to ModuleAdapter, with the injected classes turned into graph keys. getBindings adds
 * one binding per provider method to the group. During linking, each binding's attach asks the
 * linker for the bindings of its parameter classes. Its get() then reads those bindings and calls
 * the matching method on the module instance. attach must therefore run before get(), because deps
 * is empty until then.
 */
package com.ey.performance.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.overlays.AnimatorSetFactory;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.library.operation.DownloadManager;
import com.ey.performance.android.library.operation.StackDownloadManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Keys;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Hand-written in the form Dagger's code generation gives a module adapter (Dagger 1 cannot load a module
 * without one). The injects, static injections and flags are read from ApplicationModule's @Module; each
 * binding below calls the @Provides method of the same name.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
	/**
	 * Read once when the class loads, then shared by the constructor and by every binding's
	 * setLibrary call.
	 */
	private static final Module MODULE = ApplicationModule.class.getAnnotation(Module.class);

	public ApplicationModule$$ModuleAdapter() {
		// Only injects is converted; static injections, overrides and includes go to ModuleAdapter
		// as the annotation gives them.
		super(ApplicationModule.class, injectableTypes(MODULE.injects()), MODULE.staticInjections(), MODULE.overrides(),
				MODULE.includes(), MODULE.complete(), MODULE.library());
	}

	/**
	 * Classes are injectable by their members key, interfaces by their provide key.
	 */
	private static String[] injectableTypes(Class<?>[] injects) {
		String[] keys = new String[injects.length];
		for (int i = 0; i < injects.length; i++) {
			// ObjectGraph.inject looks up a class's members key, and graph.get looks up a provide
			// key, so each listed type gets the key its callers will use.
			keys[i] = injects[i].isInterface() ? Keys.get(injects[i]) : Keys.getMembersKey(injects[i]);
		}
		return keys;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void getBindings(BindingsGroup bindings, final ApplicationModule module) {
		// Each anonymous binding captures the module instance and calls its method on every get().
		// The boolean matches @Singleton on that method: false here means no instance is kept by
		// this binding.
		add(bindings, new Provides<MainApplication>(MainApplication.class, false, "provideMainApplication") {
			@Override public MainApplication get() { return module.provideMainApplication(); }
		});
		add(bindings, new Provides<Application>(Application.class, false, "provideApplication") {
			@Override public Application get() { return module.provideApplication(); }
		});
		add(bindings, new Provides<Context>(Context.class, false, "provideContext") {
			@Override public Context get() { return module.provideContext(); }
		});
		add(bindings, new Provides<Resources>(Resources.class, false, "provideResources") {
			@Override public Resources get() { return module.provideResources(); }
		});
		add(bindings, new Provides<ConnectivityManager>(ConnectivityManager.class, false, "provideConnectivityManager") {
			@Override public ConnectivityManager get() { return module.provideConnectivityManager(); }
		});
		add(bindings, new Provides<ObjectGraph>(ObjectGraph.class, false, "provideObjectGraph") {
			@Override public ObjectGraph get() { return module.provideObjectGraph(); }
		});
		// The order of the classes after the method name fixes the indexes of deps used in get().
		// SettingsService is resolved at once. The two services are handed over as the Binding
		// objects themselves, which Dagger 1 makes Providers, so only the one the module picks is
		// ever created.
		add(bindings, new Provides<AuthenticationProvider>(AuthenticationProvider.class, true, "provideAuthenticationProvider",
				SettingsService.class, DistributionService.class, EntitlementService.class) {
			@Override public AuthenticationProvider get() {
				return module.provideAuthenticationProvider((SettingsService) deps[0].get(),
						(Provider<DistributionService>) deps[1], (Provider<EntitlementService>) deps[2]);
			}
		});
		// deps[0] is the binding for StackDownloadManager's key, so the interface is served by
		// whatever the graph builds for that class.
		add(bindings, new Provides<DownloadManager>(DownloadManager.class, true, "provideDownloadManager", StackDownloadManager.class) {
			@Override public DownloadManager get() { return module.provideDownloadManager((StackDownloadManager) deps[0].get()); }
		});
		add(bindings, new Provides<ScheduledExecutorService>(ScheduledExecutorService.class, true, "provideScheduledExecutorService") {
			@Override public ScheduledExecutorService get() { return module.provideScheduledExecutorService(); }
		});
		add(bindings, new Provides<ImageLoader>(ImageLoader.class, true, "provideImageLoader") {
			@Override public ImageLoader get() { return module.provideImageLoader(); }
		});
		add(bindings, new Provides<AnimatorSetFactory>(AnimatorSetFactory.class, false, "provideAnimatorSetFactory") {
			@Override public AnimatorSetFactory get() { return module.provideAnimatorSetFactory(); }
		});
	}

	private static void add(BindingsGroup bindings, ProvidesBinding<?> binding) {
		// Each binding is filed under its provide key, the key of the class given to Provides.
		bindings.contributeProvidesBinding(binding.provideKey, binding);
	}

	/**
	 * A @Provides binding keyed by the provided class, whose parameters are the bindings of the given classes.
	 */
	private abstract static class Provides<T> extends ProvidesBinding<T> {
		/**
		 * Same order as deps and as the casts in each get().
		 */
		private final Class<?>[] _parameters;
		final Binding<?>[] deps;

		Provides(Class<T> type, boolean singleton, String method, Class<?>... parameters) {
			super(Keys.get(type), singleton, ApplicationModule.class.getName(), method);
			_parameters = parameters;
			// The array is sized here but holds nulls until attach fills it; a parameterless
			// binding gets an empty array, and its attach and getDependencies do nothing.
			deps = new Binding<?>[parameters.length];
			// Gives each binding the module's library flag, so it follows the same library setting
			// as the module.
			setLibrary(MODULE.library());
		}

		@Override
		public void attach(Linker linker) {
			for (int i = 0; i < _parameters.length; i++) {
				// The module class is named as the requester, and this class's loader is used to
				// resolve the key. The returned binding may still be unlinked; the linker finishes
				// it before any get().
				deps[i] = linker.requestBinding(Keys.get(_parameters[i]), ApplicationModule.class, getClass().getClassLoader());
			}
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			// Reports the parameter bindings as get-dependencies for the graph's checks; nothing
			// is added to the members-injection set because these bindings inject no fields.
			Collections.addAll(getBindings, deps);
		}
	}
}
