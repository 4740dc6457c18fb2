/*
 * Dagger binding that injects the three dependency fields of ImagePanOverlayView. attach looks
 * each field's binding up by key from the linker. getDependencies reports those bindings as
 * members-injection dependencies. injectMembers then copies each binding's value into the view's
 * package-visible fields. attach must run before injectMembers, because the binding fields stay
 * null until then.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key and false singleton flag make this binding only inject members; it does
    // not itself provide ImagePanOverlayView.
    super(null, "members/com.ey.performance.android.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ey.performance.android.content.RendererFactory", ImagePanOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // Each value comes from the binding that attach linked, so this fails if attach has not run.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
