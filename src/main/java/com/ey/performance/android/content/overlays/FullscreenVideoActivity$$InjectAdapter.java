/*
 * Dagger binding that creates and injects FullscreenVideoActivity. The Linker calls attach first,
 * which fills the three binding fields; until then get and injectMembers would hit null bindings.
 * getDependencies reports all three as member-injection dependencies, and FullscreenVideoActivity
 * has no injected constructor, so there are none for get. get builds the activity with its
 * no-argument constructor and then runs injectMembers. injectMembers sets the two fields and then
 * hands the object to the DpsActivity members binding.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides the activity and the "members/" key injects an existing instance;
    // false marks the binding as not a singleton.
    super("com.ey.performance.android.content.overlays.FullscreenVideoActivity", "members/com.ey.performance.android.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", FullscreenVideoActivity.class);
    // Requested by its "members/" key so it injects DpsActivity's own fields into this object
    // rather than providing a separate DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ey.performance.android.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }
  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    // Runs after the subclass fields are set, so any superclass injection sees them already
    // assigned.
    supertype.injectMembers(object);
  }
}
