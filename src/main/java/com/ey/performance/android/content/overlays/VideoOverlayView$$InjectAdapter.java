/*
 * Injects five dependencies into the package-visible fields of a VideoOverlayView through Dagger's
 * Binding mechanism. The linker calls attach first, which requests one binding per dependency by
 * its fully qualified type key and names VideoOverlayView as the requesting class. getDependencies
 * then reports those same five bindings as members-injection dependencies, and injectMembers reads
 * each binding's value into the matching field. attach must run before the other two methods,
 * because every binding field is null until then.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between the members of type {@link VideoOverlayView} and other bindings.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
        implements MembersInjector<VideoOverlayView>
{
    /**
     * Each of these five fields holds the binding for one injected field of VideoOverlayView, and
     * each stays null until attach runs.
     */
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ThreadUtils> _threadUtils;

    public VideoOverlayView$$InjectAdapter()
    {
        // The provide key is null and only a members key is given, so this binding injects fields
        // into an existing instance rather than creating one; false marks it as not a singleton.
        super(null, "members/com.ey.performance.android.content.overlays.VideoOverlayView", false,
                VideoOverlayView.class);
    }

    /**
     * Used internally to link bindings/providers together.
     */
    @Override
    public void attach(Linker linker)
    {
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureDetector",
                VideoOverlayView.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel",
                VideoOverlayView.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor",
                VideoOverlayView.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager",
                VideoOverlayView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils",
                VideoOverlayView.class);
    }

    /**
     * Used internally to get dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only the members-injection set is filled; nothing is added to getBindings.
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(VideoOverlayView object)
    {
        // Each get() runs once per injection, so the view receives whatever instance each binding
        // supplies at that moment.
        object._gestureDetector = _gestureDetector.get();
        object._folioViewModel = _folioViewModel.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._threadUtils = _threadUtils.get();
    }
}
