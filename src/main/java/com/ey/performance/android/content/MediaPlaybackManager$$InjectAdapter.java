/*
 * Lets Dagger create and field-inject MediaPlaybackManager. attach looks up the bindings for its
 * two injected services, getDependencies reports both as member-injection dependencies, and get
 * builds the manager with its no-argument constructor before filling the fields through
 * injectMembers. attach has to run before get or injectMembers, since the binding fields stay null
 * until then.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton, in line with the class's @Singleton
    // scope. The two strings are its provide key and its members-injection key.
    super("com.ey.performance.android.content.MediaPlaybackManager", "members/com.ey.performance.android.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.ey.performance.android.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    // Both fields have package access in the manager, so they are assigned directly from the
    // linked bindings.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
