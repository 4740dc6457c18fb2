/*
 * Supplies a NativeLibraryFragment's sixteen injected fields from the dependency graph. The linker
 * first calls attach, which looks up one binding per field by its fully qualified type key.
 * getDependencies then reports those same bindings so the graph can check and link them before any
 * injection. injectMembers reads a value from each binding and writes it into the fragment's
 * package-visible fields, and get builds a fragment with the no-argument constructor and runs
 * injectMembers on it. The binding fields are the only state and stay null until attach has run,
 * so injectMembers and get depend on that call order.
 */
package com.ey.performance.android;

import com.ey.performance.android.analytics.TrackerServiceUtils;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.PreviewCachingStrategyFactory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.model.LibraryViewModel;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of the {@link NativeLibraryFragment} class to be used by the Dagger 
 * dependency injection framework.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> 
                      implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
	/**
	 * Each field holds the binding the linker returned for one dependency. attach fills them and
	 * injectMembers reads them, so a dependency added here must also be handled in attach,
	 * getDependencies and injectMembers.
	 */
	private Binding<NetworkUtils> _networkUtils;
	private Binding<LibraryModel> _libraryModel;
	private Binding<LibraryViewModel> _libraryViewModel;
	private Binding<BackgroundExecutor> _executor;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<SettingsService> _settingsService;
	private Binding<FolioPreviewProvider> _previewProvider;
	private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<PreferencesService> _preferencesService;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<TrackerServiceUtils> _trackerServiceUtils;
	private Binding<AlertUtils> 		 _alertUtils;


	/**
	 * The first key names the type as provided and the second is its members-injection key. false
	 * marks the binding as non-singleton, so each get builds a new fragment, and the class is
	 * recorded as the type that requires the binding.
	 */
	public NativeLibraryFragment$$InjectAdapter() {
		super("com.ey.performance.android.NativeLibraryFragment", "members/com.ey.performance.android.NativeLibraryFragment", false, NativeLibraryFragment.class);
	}
	
	/**
	 * Requests the bindings of all injected members from the linker.
	 *  
	 * @param linker The linker
	 */	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)  {
		// Keys are fully qualified class names and must match the keys the modules bind. They are
		// plain strings, not derived from the imports, so a renamed or moved type needs its string
		// updated here. Passing NativeLibraryFragment.class names the requester of each binding.
		_cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.ey.performance.android.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", NativeLibraryFragment.class);
		_libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryViewModel", NativeLibraryFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", NativeLibraryFragment.class);
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", NativeLibraryFragment.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", NativeLibraryFragment.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ey.performance.android.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
		_previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ey.performance.android.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
		_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.ey.performance.android.auth.AuthenticationProvider", NativeLibraryFragment.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", NativeLibraryFragment.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", NativeLibraryFragment.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", NativeLibraryFragment.class);
		_trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.ey.performance.android.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
		_alertUtils			 = (Binding<AlertUtils>) linker.requestBinding("com.ey.performance.android.utils.AlertUtils", NativeLibraryFragment.class);
	}
	
	/**
	 * Every binding goes into injectMembersBindings and none into getBindings, because the
	 * fragment is built with its no-argument constructor and only its fields are injected. The set
	 * lets the graph verify and link all sixteen bindings before injection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_cachingStrategyFactory);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_libraryViewModel);
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_previewProvider);
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_trackerServiceUtils);
		injectMembersBindings.add(_alertUtils);
	}
	
	/**
	 * @return A new instance of the NativeLibraryFragment class that has its members injected.
	 */	
	@Override
	public NativeLibraryFragment get() {
	  // The fragment is returned only after every field has been assigned by injectMembers.
	  NativeLibraryFragment result = new NativeLibraryFragment();
	  injectMembers(result);
	  return result;
	}
	
	/**
	 * @param object The object whose members we want injected
	 */	
	@Override
	public void injectMembers(NativeLibraryFragment object) {
		// Each binding is asked for a value at injection time, and whether that value is shared or
		// new depends on how the dependency is bound. The assignments reach the fragment's fields
		// directly, which works only because those fields are package-private and this class is in
		// their package.
		object._cachingStrategyFactory = _cachingStrategyFactory.get();
		object._libraryModel = _libraryModel.get();
		object._libraryViewModel = _libraryViewModel.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._deviceUtils = _deviceUtils.get();
		object._settingsService = _settingsService.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._previewProvider = _previewProvider.get();
		object._authenticationProvider = _authenticationProvider.get();
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._threadUtils = _threadUtils.get();
		object._preferencesService = _preferencesService.get();
		object._trackerServiceUtils = _trackerServiceUtils.get();
		object._alertUtils			= _alertUtils.get();
	}
}
