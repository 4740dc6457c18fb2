/*
 * Builds StorageUtils instances for the Dagger object graph. attach asks the Linker for one
 * binding per constructor parameter and per injected field. getDependencies reports those bindings
 * split into construction and member dependencies. get calls the constructor with the parameter
 * bindings' values and then fills the fields through injectMembers. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.ey.performance.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Inject}-annotated constructors and fields.
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
    implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  /**
   * Bindings for the constructor's arguments, set by attach and read by get, in the same order as
   * the constructor's parameters.
   */
  private Binding<com.ey.performance.android.utils.SharedPreferencesFactory> parameter_sharedPreferencesFactory;
  private Binding<com.ey.performance.android.utils.concurrent.BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<com.ey.performance.android.signal.SignalFactory> parameter_signalFactory;
  private Binding<com.ey.performance.android.utils.ActivityLifecycleService> parameter_activityLifecycleService;
  private Binding<com.ey.performance.android.utils.DeviceUtils> field__deviceUtils;
  private Binding<com.ey.performance.android.utils.FileUtils> field__fileUtils;
  private Binding<com.ey.performance.android.utils.StorageLocationFactory> field__storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // Passes the provide key, the members key with its members/ prefix, true to mark the binding
    // as a singleton to match @Singleton on StorageUtils, and the class on whose behalf the
    // binding is required.
    super("com.ey.performance.android.utils.StorageUtils", "members/com.ey.performance.android.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and StorageUtils.class is passed as
    // the requester so an unresolved key can be traced back to it.
    parameter_sharedPreferencesFactory = (Binding<com.ey.performance.android.utils.SharedPreferencesFactory>) linker.requestBinding("com.ey.performance.android.utils.SharedPreferencesFactory", StorageUtils.class);
    parameter_backgroundExecutor = (Binding<com.ey.performance.android.utils.concurrent.BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    parameter_signalFactory = (Binding<com.ey.performance.android.signal.SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", StorageUtils.class);
    parameter_activityLifecycleService = (Binding<com.ey.performance.android.utils.ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", StorageUtils.class);
    field__deviceUtils = (Binding<com.ey.performance.android.utils.DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", StorageUtils.class);
    field__fileUtils = (Binding<com.ey.performance.android.utils.FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", StorageUtils.class);
    field__storageLocationFactory = (Binding<com.ey.performance.android.utils.StorageLocationFactory>) linker.requestBinding("com.ey.performance.android.utils.StorageLocationFactory", StorageUtils.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_sharedPreferencesFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_activityLifecycleService);
    // Field bindings go in the members set because they are needed for member injection, not for
    // calling the constructor.
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__fileUtils);
    injectMembersBindings.add(field__storageLocationFactory);
  }

  /**
   * Returns the fully-initialized instance, with dependencies and
   * members injected.
   */
  @Override
  public StorageUtils get() {
    // The argument order must match the StorageUtils constructor: preferences factory, background
    // executor, signal factory, lifecycle service.
    StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
    // Fields are filled only after the constructor returns, so the constructor body sees
    // _deviceUtils, _fileUtils and _storageLocationFactory as null.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * using the dependencies that were returned from {@link
   * #getDependencies(java.util.Set, java.util.Set)}.
   */
  @Override
  public void injectMembers(StorageUtils object) {
    // Direct assignment works because the fields are package-private and this adapter is in the
    // same package.
    object._deviceUtils = field__deviceUtils.get();
    object._fileUtils = field__fileUtils.get();
    object._storageLocationFactory = field__storageLocationFactory.get();
  }
}
