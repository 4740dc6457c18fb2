/*
 * Fills in the five injected collaborators of an existing ContentImpl. attach asks the Linker for
 * each binding, getDependencies reports them as members-injection dependencies, and injectMembers
 * copies each binding's current value into the matching field. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  public ContentImpl$$InjectAdapter() {
    // The null provide key and the false flag mean this binding only injects fields into an
    // existing ContentImpl and is not a singleton. It never creates instances.
    super(null, "members/com.ey.performance.android.model.ContentImpl", false, ContentImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name, with ContentImpl given as
    // the class that requests it.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", ContentImpl.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ey.performance.android.utils.StorageUtils", ContentImpl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageUtils);
  }

  @Override
  public void injectMembers(ContentImpl object) {
    // The fields are assigned directly, which works because they are package-visible and this
    // adapter is in the same package.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }
}
