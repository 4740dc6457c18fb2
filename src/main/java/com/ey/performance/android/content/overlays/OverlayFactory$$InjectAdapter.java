/*
 * Wires OverlayFactory into the Dagger object graph, with one Binding per field that
 * OverlayFactory marks for injection. The linker first calls attach to look up each dependency by
 * its fully qualified class name, then getDependencies reports those bindings as members-injection
 * dependencies. After that, get builds an instance with the no-argument constructor and
 * injectMembers fills its package-private fields from the bindings. attach must therefore run
 * before get or injectMembers, or the binding fields are still null.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.MediaUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code OverlayFactory}
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory>
    implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * Each field holds the binding for one dependency, resolved in attach and read in injectMembers,
   * and each one has a matching field of the same name in OverlayFactory.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  /**
   * Creates a new binding to {@code com.ey.performance.android.content.overlays.OverlayFactory}.
   */
  public OverlayFactory$$InjectAdapter() {
    // The first key provides the instance and the "members/" key is used for field injection. The
    // true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // OverlayFactory, and OverlayFactory.class is recorded as the type that required these
    // bindings.
    super("com.ey.performance.android.content.overlays.OverlayFactory", "members/com.ey.performance.android.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Links to the injected fields.
   */
  @Override public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified class name as its key, with no qualifier,
    // and names OverlayFactory as the requester so that a missing binding can be traced back to
    // this class. The unchecked casts rely on the linker returning a binding of the type named by
    // each key.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ey.performance.android.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ey.performance.android.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.ey.performance.android.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ey.performance.android.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.ey.performance.android.utils.MediaUtils", OverlayFactory.class);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because
    // OverlayFactory takes all of its dependencies through fields and none through its
    // constructor.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns a fully-constructed instance of {@code OverlayFactory}.
   */
  @Override public OverlayFactory get() {
    // The instance is built first and injected afterwards, so OverlayFactory's constructor must
    // not use any injected field, since each one is still null at that point.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(OverlayFactory object) {
    // These are plain field writes to package-private fields, which works only because this
    // adapter is in the same package as OverlayFactory. Each get() returns whatever its binding
    // provides, so a singleton dependency is shared and any other kind may be a new object.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
