package com.ey.performance.android.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * SlideshowAnimator is a wrapper around a {@link android.animation.AnimatorSet} that will be used to support
 * crossfades between two {@link com.ey.performance.android.content.overlays.StateView} objects. Internally, it
 * establishes a fade in Animator with the incoming StateView and a fade out Animator with the outgoing StateView.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {

    // Fields -----------------------------------------------------------------------------------------------------
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final boolean _needsSoftwareRendering;
    @Inject AnimatorSetFactory _animatorSetFactory;
    private final    AnimatorSet                _animatorSet;
    private final    Object                     _synchronizer;
    private          Signal.Handler<StateView>  _handler        = null;
    private          boolean                    _isCanceled     = false;
    /**
     * Set by either termination path; after that, start() does nothing and every later
     * terminate() returns early. _isCanceled is set only by cancel().
     */
    private          boolean                    _isTerminated   = false;
    // constructor --------------------------------------------------------------------------------------------
    /**
     * Constructor. Note that one or both of the given state views may be null.
     *
     * Usage
     * -----
     * start() removes the multi state overlay's visibility blocker from the fade in view before the animation
     * begins; once the animation terminates, the blocker is added to the fade out view.
     * @param stateOverlayView the parent multi state overlay view (for lifecycle delegate)
     * @param fadeInView the newly displayed view to be faded in during the transition
     * @param fadeOutView the last displayed view to be faded out during the transition
     * @param durationMilliseconds duration of the cross fade in milliseconds as a constant
     * @param signalFactory object used to create and destroy signals
     * @param synchronizer mutex object to provide synchronization with the owning multi state overlay
     * @throws java.security.InvalidParameterException if both states views are null
     */
    public SlideshowAnimator(
            MultiStateOverlayView stateOverlayView,
            StateView fadeInView,
            StateView fadeOutView,
            int durationMilliseconds,
            SignalFactory signalFactory,
            Object synchronizer) {

        //
        // Injection
        //
        MainApplication
            .getApplication()
            .getApplicationGraph()
            .inject(this);

        //
        // Input validation
        //
        if (fadeInView == null && fadeOutView == null) {
            // At least one side is required; with neither, the set would have no animators.
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        //
        // Init & assign
        //
        _msoView = stateOverlayView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        //
        // Transition animator set
        //

        // Initialize...
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        // Build details...
        Collection<Animator> builder = new ArrayList<Animator>();

        // Add the fade in animation if necessary
        if (fadeInView != null) {
            // Starts from fully transparent regardless of the view's current alpha, so the
            // incoming view first jumps to 0.
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0f, 1f);
            fadeIn.setDuration(durationMilliseconds);
            builder.add(fadeIn);
        }

        // Add the fade out animation
        if (fadeOutView != null) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1f, 0f);
            fadeOut.setDuration(durationMilliseconds);
            builder.add(fadeOut);
        }

        // Only onAnimationEnd acts. It drives the natural termination path that blocks the
        // outgoing view and notifies the handler.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(builder);

        //
        // Software rendering is only used on API level 15
        //
        _needsSoftwareRendering = Build.VERSION.SDK_INT == 15;
    }  // End constructor().

    // Public API ---------------------------------------------------------------------------------------------------
    /**
     * Register for the completion of animations on the way to being displayed.
     * @param handler the completion signal.
     */
    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }  // End setAnimationsCompleteHandler().

    /**
     * Call this on animation start.
     */
    public void start() {

        synchronized (_synchronizer) {
            // A crossfade that has already ended or been canceled cannot be restarted; the call is
            // ignored.
            if (_isTerminated == true) {
                return;
            }

            // Turn off hardware acceleration on ICS devices
            if (_fadeInView != null && _needsSoftwareRendering == true) {
                _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
            }

            if (_fadeInView != null) {
                // The fade in view is unblocked before the set starts, so its children are visible
                // while alpha rises from 0.
                _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
            }

            if (_fadeOutView != null && _needsSoftwareRendering == true) {
                _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
            }

            _animatorSet.start();
        }
    }  // End start().

    /**
     * Call this on animation cancel.
     */
    public void cancel() {
        terminate(false);
    }

    /**
     * @return true if the set was canceled
     */
    public boolean isCanceled() {
        // Read without the lock, so a concurrent cancel() may not be seen yet.
        return _isCanceled;
    }

    // Internals ----------------------------------------------------------------------------------------------------
    private void terminate(boolean naturalTermination) {
        synchronized (_synchronizer) {
            if (_isTerminated == true) {
                return;
            }

            _isTerminated = true;

            // Peel off existing animations if necessary
            if (naturalTermination == false) {
                // Set before end() because end() on a running set calls onAnimationEnd, and so
                // terminate(true), on this thread while the lock is held. The monitor is
                // reentrant, and with this flag already set that nested call returns at once, so
                // the complete handler never fires for a canceled crossfade.
                _isCanceled = true;
                if (_animatorSet.isRunning() == true) {
                    _animatorSet.end();
                }

                // Turn on hardware acceleration on ICS devices
                if (_fadeInView != null && _needsSoftwareRendering == true) {
                    // Layer types go back to hardware only on the cancel path. A natural end
                    // leaves them as start() set them.
                    _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }
                if (_fadeOutView != null && _needsSoftwareRendering == true) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                }
            }

            // Runs on both natural end and cancel, but only once, because of the early return
            // above. The blocker key is the owning overlay view, the same key removed from the
            // incoming view in start().
            if (_fadeOutView != null) {
                // Once we are finished, block the visibility of the fade out view
                _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
            }

            // The handler runs only on natural termination. It receives the fade in view, which is
            // null when only a fade out was built.
            if (naturalTermination == true && _handler != null) {
                _handler.onDispatch(_fadeInView);
            }
        }
    }  // End terminate().

    // Animator.AnimationListener ---------------------------------------------------------------------------------

    @Override
    public void onAnimationStart(Animator animator) {
        // Noop
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Noop
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        // Noop
    }
}  // End class SlideshowAnimator.
