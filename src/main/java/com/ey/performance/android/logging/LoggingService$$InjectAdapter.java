package com.ey.performance.android.logging;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of the fields and methods of LoggingService.
 * This binding uses two injection techniques for non-private injections. Field injections are
 * performed directly without calling any setter method that its superclass might have defined.
 * Applicable method injections are delegated to its superclass, which might itself have method
 * injections to perform.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on LoggingService, so
    // the graph reuses one instance.
    super("com.ey.performance.android.logging.LoggingService", "members/com.ey.performance.android.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * This method is invoked to initialize the Binding with the Linker. This ordinarily
   * involves in asking the linker to provide dependencies bindings that this binding depends on.
   */
  @Override
  public void attach(Linker linker) {
    // Dependencies are requested by fully qualified class name. The names must match the keys that
    // the providing module binds.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.ey.performance.android.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * This method is used to provide the list of bindings that will have injections performed.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field injections, so only injectMembersBindings is filled.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public LoggingService get() {
    // Uses the empty @Inject constructor. The service's fields stay null until injectMembers
    // returns.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * This method injects dependencies into the provided {@code object}.
   */
  @Override
  public void injectMembers(LoggingService object) {
    // Direct assignment requires these service fields to stay non-private.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
