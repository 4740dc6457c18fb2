/*
 * Performs Dagger members injection for BaseSectionDownload. attach asks the Linker for one
 * binding per injected field, plus the members binding of Operation. getDependencies reports all
 * six bindings so the graph can check and link them. injectMembers copies each binding's value
 * into the matching field and then hands the object to the Operation binding. attach must run
 * before the other two methods, because every binding field is null until it does.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing members injected into {@link com.ey.performance.android.library.operation.BaseSectionDownload}.
 */
public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload>
    implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // The key starts with members/ because this binding fills fields of an existing object rather
    // than providing a new one, and it is not a singleton.
    super(null, "members/com.ey.performance.android.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  /**
   * Requests the bindings for the injected fields of {@link com.ey.performance.android.library.operation.BaseSectionDownload}.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.ey.performance.android.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ey.performance.android.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // Unlike the field lookups, this one fetches the members binding of the Operation superclass,
    // with two extra flags, so the inherited fields can be injected as well.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  /**
   * Collects the bindings needed to inject the members of
   * {@link com.ey.performance.android.library.operation.BaseSectionDownload}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // The superclass fields are filled last, after every field declared in BaseSectionDownload has
    // been set.
    supertype.injectMembers(object);
  }

}
