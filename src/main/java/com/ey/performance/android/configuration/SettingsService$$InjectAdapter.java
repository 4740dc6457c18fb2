package com.ey.performance.android.configuration;

import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that uses javax.inject to create instances of
 * SettingsService. Contains an adapter for each
 * of the dependencies of SettingsService.
 */
public final class SettingsService$$InjectAdapter
    extends Binding<SettingsService>
    implements Provider<SettingsService> {

  /**
   * Filled in attach; get relies on attach having run first.
   */
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching @Singleton on SettingsService.
    super("com.ey.performance.android.configuration.SettingsService",
        "members/com.ey.performance.android.configuration.SettingsService", true,
        SettingsService.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>Each binding acquires its own dependent bindings here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified class name; SettingsService is passed as the
    // requester for error reporting.
    configService = (Binding<ConfigService>) linker.requestBinding("com.ey.performance.android.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.ey.performance.android.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked to retrieve the dependencies of the bound type.
   */
  @Override  
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies; there is no member injection, so injectMembersBindings is
    // left untouched.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>Creates a new SettingsService from the bound dependencies.
   */
  @Override  
  public SettingsService get() {
    // Argument order must match the SettingsService constructor's parameter order.
    SettingsService result = new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
    return result;
  }

}
