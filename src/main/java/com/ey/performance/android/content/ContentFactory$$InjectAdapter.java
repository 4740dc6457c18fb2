/*
 * Dagger 1 binding adapter that builds ContentFactory instances and fills their injected fields.
 * Dagger's linker first calls attach, which looks up one binding for each of the seven
 * dependencies by its class-name key. getDependencies then reports those bindings as
 * member-injection dependencies. get() creates a ContentFactory with its no-argument constructor
 * and hands it to injectMembers, which copies each binding's current value into the matching
 * package-private field.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type dependency injector for {@link ContentFactory}.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each binding field is null until attach runs, so getDependencies, injectMembers and get must
   * not be called before linking.
   */
  private Binding<RendererFactory> _rendererFactory ;
  private Binding<FolioViewUtils> _folioViewUtils ;
  private Binding<BitmapFactory> _bitmapFactory ;
  private Binding<PdfManager> _pdfManager ;
  private Binding<FolioViewModel> _folioViewModel ;
  private Binding<SignalFactory> _signalFactory ;
  private Binding<ActivityLifecycleService> _activityLifecycleService ;

  public ContentFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag and the class that
    // requires the binding; true matches the @Singleton on ContentFactory, so the linker keeps one
    // instance.
    super("com.ey.performance.android.content.ContentFactory", "members/com.ey.performance.android.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name with no qualifier annotation, and
    // ContentFactory.class identifies who asked for the binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ey.performance.android.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ey.performance.android.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Used internally to obtain the dependencies of the injected members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the member-injection set because every dependency is a field; getBindings
    // stays empty because the constructor takes no arguments.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  /**
   * Injects the member fields of an existing instance from their bindings.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // These are direct writes to package-private fields, so this adapter only compiles while it
    // stays in the same package as ContentFactory.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }

  /**
   * Returns an instance of the injectable type, with its member fields
   * injected by Dagger.
   */
  @Override
  public ContentFactory get() {
    // The fields are still null between construction and injectMembers, so ContentFactory's
    // constructor cannot use any of them.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

}
