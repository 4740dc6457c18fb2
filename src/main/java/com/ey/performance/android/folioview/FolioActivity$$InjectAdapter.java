/*
 * Supplies Dagger 1 with a binding that creates FolioActivity instances and fills their injected
 * fields. attach() looks up one binding for each injected dependency, plus a members-only binding
 * for the DpsActivity superclass. getDependencies() reports all of them as members-injection
 * dependencies. injectMembers() copies each binding's get() result into the matching activity
 * field and then hands off to the superclass binding. get() builds the activity with its
 * no-argument constructor and runs injectMembers(), so attach() must run before either, or the
 * binding fields are still null.
 */
package com.ey.performance.android.folioview;

import com.ey.performance.android.content.ContentFactory;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.controller.ViewControllerFactory;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.gesture.FolioViewGestureListener;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.BitmapPool;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.DpsActivity;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as three things at once: the Binding the linker resolves, the MembersInjector that fills an
 * existing activity, and the Provider that builds a new one.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  /**
   * Each of these fields holds the linked binding for one injected FolioActivity field, not the
   * dependency itself; the values are read through get() only inside injectMembers().
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Binding for DpsActivity's own injected fields, looked up by its members key, so the superclass
   * fields are filled without providing a separate DpsActivity instance.
   */
  private Binding<DpsActivity> supertype;

  /**
   * Registers FolioActivity under two keys: the bare class name as the provide key and the
   * "members/" form as the members key. The false flag marks the binding as not a singleton, so
   * each get() builds a fresh activity.
   */
  public FolioActivity$$InjectAdapter() {
    super("com.ey.performance.android.folioview.FolioActivity", "members/com.ey.performance.android.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Resolves every dependency by its fully qualified class name and names FolioActivity as the
   * class requiring it, so linking problems are reported against this activity.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.ey.performance.android.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.ey.performance.android.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ey.performance.android.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ey.performance.android.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ey.performance.android.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ey.performance.android.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ey.performance.android.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ey.performance.android.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // Unlike the other fields, the superclass is requested by its "members/" key because only its
    // fields are injected, never an instance of it.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ey.performance.android.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Every dependency goes into injectMembersBindings and none into getBindings, because
   * FolioActivity is built with a no-argument constructor and only its fields take injected
   * values.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creation and injection are two separate steps: the constructor runs first, then every field,
   * including the superclass ones, is assigned by injectMembers().
   */
  @Override
  public FolioActivity get() {
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    supertype.injectMembers(object);
  }

}
