package com.ey.performance.android.content.overlays;

import com.ey.performance.android.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding which creates {@link BackgroundAudioService} instances and installs
 * the fields annotated with {@link javax.inject.Inject}.
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
    implements Provider<BackgroundAudioService>, MembersInjector<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // Arguments are the provide key, the members key, and false for not a singleton, so each get()
    // builds a new service.
    super("com.ey.performance.android.content.overlays.BackgroundAudioService", "members/com.ey.performance.android.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys must be the fully qualified class names of the bound types.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.ey.performance.android.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member dependencies; the service is built with its no-argument constructor.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    // Writes the fields directly, so they cannot be private in BackgroundAudioService.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
