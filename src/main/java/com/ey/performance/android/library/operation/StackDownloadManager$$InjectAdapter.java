/*
 * Dagger binding that builds StackDownloadManager. attach() asks the Linker for one binding per
 * dependency, and getDependencies() reports those bindings to the graph. get() then constructs the
 * object from the Context binding and fills the six field dependencies through injectMembers().
 * attach() must run before get() or injectMembers(), because every binding field stays null until
 * it does.
 */
package com.ey.performance.android.library.operation;

import android.content.Context;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.FolioOpenController;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.utils.NotificationHelper;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link StackDownloadManager}.
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key (the same name prefixed with
    // "members/"), false so the binding is not flagged as a singleton, and the class recorded as
    // the requester.
    super("com.ey.performance.android.library.operation.StackDownloadManager", "members/com.ey.performance.android.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      // Keys are plain fully qualified type names with no qualifier, and the second argument names
      // StackDownloadManager as the type that needs each binding.
      contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.ey.performance.android.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.ey.performance.android.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ey.performance.android.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * Used internally gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes into getBindings because it is a constructor argument read through get(). The
    // rest go into injectMembersBindings because they are assigned to fields.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public StackDownloadManager get() {
    // Construction must come before injectMembers(), which needs the instance. The
    // StackDownloadManager constructor also calls inject(this) on the application graph, so these
    // fields are assigned there and again just after.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(StackDownloadManager object) {
    // Writes the package-private fields directly, which works because this adapter is declared in
    // StackDownloadManager's package.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }

}
