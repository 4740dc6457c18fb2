/*
 * Dagger 1 binding that both builds TransactionApi and fills its injected fields. The linker calls
 * attach to resolve one binding for each injected dependency plus a members-only binding for
 * JsApiService. getDependencies reports those bindings for graph checks. get creates an instance
 * with the no-argument constructor and then hands it to injectMembers, which assigns the five
 * fields and then injects the inherited members.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.library.operation.OperationManager;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    super("com.ey.performance.android.jsapi.TransactionApi", "members/com.ey.performance.android.jsapi.TransactionApi", true, TransactionApi.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ey.performance.android.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.ey.performance.android.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.ey.performance.android.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The superclass is requested by its "members/" key, so this binding is only ever used to
    // inject fields into an existing object, never to construct one.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> allDependencies) {
    // All six bindings go into allDependencies and none into injectedBindings, because
    // injectMembers reads each of them directly.
    allDependencies.add(_libraryOperationFactory);
    allDependencies.add(_authenticationProvider);
    allDependencies.add(_libraryModel);
    allDependencies.add(_operationManager);
    allDependencies.add(_executor);
    allDependencies.add(supertype);
  }

  @Override
  public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionApi object) {
    // Each get goes through a binding obtained in attach, so attach must have run first; the
    // supertype's members are injected last, after this class's own fields.
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    supertype.injectMembers(object);
  }
}
