/*
 * Dagger binding that creates LibraryActivity objects and injects their eight fields together with
 * those that PurchasingActivity declares. attach resolves each field's binding by class-name key,
 * plus the members-only binding of the superclass. getDependencies lists all nine as
 * members-injection dependencies so the linker resolves them first. injectMembers assigns this
 * class's fields and then hands the same object to the superclass binding. attach must run before
 * getDependencies, get or injectMembers, since until then every binding field is null.
 */
package com.ey.performance.android;

import com.ey.performance.android.auth.AuthProgressDialogFactory;
import com.ey.performance.android.auth.AuthenticationHandlerFactory;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.purchasing.PurchasingActivity;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Holds the field injector for PurchasingActivity, so inherited fields are filled without this
   * adapter having to name them.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The first key provides the activity and the members/ key injects fields only. false means
    // this is not a singleton, so each get creates a new activity.
    super("com.ey.performance.android.LibraryActivity", "members/com.ey.performance.android.LibraryActivity", false, LibraryActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.ey.performance.android.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.ey.performance.android.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.ey.performance.android.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix requests only the superclass's field injection, not a way to construct a
    // PurchasingActivity.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.ey.performance.android.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings, because the activity is built with its no-arg constructor,
    // which takes no injected parameters.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryActivity get() {
    // The LibraryActivity constructor already injects itself through the application graph, so its
    // fields are assigned there and again by injectMembers below.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryActivity object) {
    // Each get asks the linked binding for a value, and whether that value is shared or new
    // depends on how that binding is scoped.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass fields are injected last, after this class's own fields, by PurchasingActivity's
    // own binding.
    supertype.injectMembers(object);
  }
}
