/*
 * A Dagger binding that builds SdcardBrowserActivity and fills in its injected fields. attach must
 * run first. It asks the linker for the TrackerService and FolioOpenController bindings and for
 * the members binding of DpsActivity, and getDependencies then reports all three as
 * members-injection dependencies. get creates the activity with its no-argument constructor and
 * injects it. injectMembers sets the two fields and then hands the same object to the DpsActivity
 * binding so the inherited fields are filled too.
 */
package com.ey.performance.android.placeholder;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.library.FolioOpenController;
import com.ey.performance.android.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity>  implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {
  private Binding<TrackerService> _trackerService;
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<DpsActivity> supertype;

  public SdcardBrowserActivity$$InjectAdapter() {
    // The first key names the provided type, and the second, prefixed with "members/", names its
    // members injection. The false marks this binding as not a singleton.
    super("com.ey.performance.android.placeholder.SdcardBrowserActivity", "members/com.ey.performance.android.placeholder.SdcardBrowserActivity", false, com.ey.performance.android.placeholder.SdcardBrowserActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", com.ey.performance.android.placeholder.SdcardBrowserActivity.class);
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.ey.performance.android.library.FolioOpenController", com.ey.performance.android.placeholder.SdcardBrowserActivity.class);
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ey.performance.android.utils.DpsActivity", com.ey.performance.android.placeholder.SdcardBrowserActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SdcardBrowserActivity get() {
    SdcardBrowserActivity result = new SdcardBrowserActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SdcardBrowserActivity object) {
    // Direct assignment works because both fields are package-private and this class shares the
    // activity's package.
    object._trackerService = _trackerService.get();
    object._folioOpenController = _folioOpenController.get();
    // The supertype binding runs last, after the subclass fields are set.
    supertype.injectMembers(object);
  }

}
