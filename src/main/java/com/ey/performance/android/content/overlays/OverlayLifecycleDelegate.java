/*
 * Adds overlay behaviour on top of the page content lifecycle: registration with the binding
 * service and an optional automatic start. The in-view, near and far callbacks register the
 * overlay with the binding service, and exit-far unregisters it. Auto start is attempted on
 * entering view, on gaining focus and on removing a visibility blocker. It is carried out by a
 * DelayedStarter that runs on the executor or inline, and it is cancelled on near, far, exit-far
 * and FolioActivity pauses. The superclass fields _state, _isFocused, _visibilityBlockers and
 * _content are read both here and from the starter's thread.
 */
package com.ey.performance.android.content.overlays;

import android.app.Activity;

import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * Defines overlay specific behaviour that extends page content behaviour
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    /**
     * _autoStartDelay is in milliseconds, because it is passed to Object.wait. A value of zero or
     * less means the start should happen at once.
     */
    private boolean _autoStart;
    private int     _autoStartDelay;
    private Executor _executor;
    private OverlayBindingActionService _bindingService;
    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;
    /**
     * While this is non-null, a start is pending or has already run, and autoStart will not
     * schedule another one. Only resetAutoStart, or cancelAutoStart before the start has run,
     * clears it.
     */
    private DelayedStarter _starter;

    /**
     * The content must be an IOverlayView because the binding-service methods cast _content to
     * that type to read its article and overlay.
     */
    public OverlayLifecycleDelegate(final IOverlayView content,
                                    final OverlayBindingActionService bindingService,
                                    final boolean autoStart,
                                    final int autoStartDelay,
                                    final Executor executor,
                                    final ActivityLifecycleService activityLifeCycleService,
                                    final SignalFactory signalFactory)
    {
        super(content,
              LoadPriority.ContentType.OVERLAY,
              signalFactory);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        // The pause handler is created and subscribed only when a lifecycle service is supplied.
        // Otherwise both final fields are set to null, and onExitFar skips removing the handler.
        if (activityLifeCycleService != null)
        {
            _activityLifecycleService = activityLifeCycleService;

            _activityPausedHandler = new Signal.Handler<Activity>()
            {
                @Override
                public void onDispatch(Activity activity)
                {
                    // Only pauses of a FolioActivity cancel a pending auto start. Pauses of any
                    // other activity are ignored.
                    if (activity instanceof FolioActivity)
                    {
                        cancelAutoStart();
                    }
                }
            };

            activityLifeCycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
        else
        {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    /**
     * This variant has no binding service, so registration and unregistration do nothing.
     */
    public OverlayLifecycleDelegate(final IOverlayView content,
                                    final boolean autoStart,
                                    final int autoStartDelay,
                                    final Executor executor,
                                    final ActivityLifecycleService activityLifeCycleService,
                                    final SignalFactory signalFactory)
    {
        this(content, null, autoStart, autoStartDelay, executor, activityLifeCycleService, signalFactory);
    }

     /**
      * This variant never auto-starts and has no executor or lifecycle service, so it only does
      * the binding-service registration on top of the base lifecycle.
      */
     public OverlayLifecycleDelegate(final IOverlayView content,
                                    final OverlayBindingActionService bindingService,
                                    final SignalFactory signalFactory)
    {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    /**
     * Registration happens before the superclass handling and auto start after it, so canAutoStart
     * sees the lifecycle state as the superclass leaves it.
     */
    @Override
    public void onInView()
    {
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    /**
     * This is a hook for subclasses and does nothing here. It may be called on the executor's
     * thread, or synchronously inside autoStart when there is no executor and no delay.
     */
    public void onAutoStart()
    {
    }

    /**
     * This does not start anything itself. When the overlay is in view it only stops a pending
     * auto start so that the manual start is not repeated by the timer. In any other state it logs
     * an error.
     */
    public void manuallyStart()
    {
        if (_state == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            cancelAutoStart();
        }
        else
        {
            DpsLog.e(DpsLogCategory.OVERLAYS,
                     "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                     _content.getClass().getSimpleName(),
                     _state);
        }
    }

    /**
     * Moving to near or far keeps the overlay registered but stops any pending auto start.
     */
    @Override
    public void onNear(int direction, WindowLocation location)
    {
        registerWithBindingService();
        super.onNear(direction, location);
        cancelAutoStart();
    }

    @Override
    public void onFar(int direction, WindowLocation location)
    {
        registerWithBindingService();
        super.onFar(direction, location);
        cancelAutoStart();
    }

    /**
     * Leaving the far range cancels the pending start, unregisters the overlay from the binding
     * service and unsubscribes the pause handler.
     */
    @Override
    public void onExitFar()
    {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();

        if (_activityLifecycleService != null)
        {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus()
    {
        super.onFocus();
        autoStart();
    }

    /**
     * Losing focus drops the starter even if it has already run, so the next onFocus can schedule
     * a fresh auto start.
     */
    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        resetAutoStart();
    }

    /**
     * Removing a blocker can make canAutoStart true, so an auto start is attempted straight away.
     * The superclass result is returned unchanged.
     */
    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean result = super.removeVisibilityBlocker(blocker);
        autoStart();
        return result;
    }

    /**
     * All three conditions must hold: the overlay is in view, it has focus, and there are no
     * visibility blockers. DelayedStarter checks only the first two after its wait.
     */
    protected boolean canAutoStart()
    {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW
            && _isFocused
            && _visibilityBlockers.isEmpty();
    }

    /**
     * With a delay of zero or less, the starter runs on the executor if there is one, and
     * otherwise runs inline on the calling thread. A positive delay always goes to the executor,
     * so that path requires a non-null executor.
     */
    private void autoStart()
    {
        if (_autoStart && _starter == null && canAutoStart())
        {
            if (_autoStartDelay <= 0)
            {
                _starter = new DelayedStarter(0);
                if (_executor != null)
                {
                    _executor.execute(_starter);
                }
                else
                {
                    _starter.run();
                }
            }
            else
            {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }


    /**
     * Unlike cancelAutoStart, this clears _starter whatever cancel returns.
     */
    protected void resetAutoStart()
    {
        if(_starter != null)
        {
            _starter.cancel();
            _starter = null;
        }
    }

    /**
     * _starter is cleared only when cancel reports that the start had not run. After a completed
     * start, _starter stays set, so later calls to autoStart cannot start the overlay again until
     * resetAutoStart.
     */
    private void cancelAutoStart()
    {
        if (_starter != null)
        {
            if(_starter.cancel())
            {
                _starter = null;
            }
        }
    }

    private void registerWithBindingService()
    {
        if(_bindingService != null)
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService()
    {
        if(_bindingService != null)
        {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    /**
     * run and cancel synchronize on this starter. The wait inside run releases the monitor, so
     * cancel can get in during the delay and wake run early through notifyAll.
     */
    private class DelayedStarter implements Runnable
    {
        private int _delay;
        private boolean _canceled;
        private boolean _hasStarted;

        public DelayedStarter(final int delay)
        {
            _delay = delay;
            _canceled = false;
            _hasStarted = false;
        }

        @Override
        public synchronized void run()
        {
            if (_delay > 0)
            {
                try
                {
                    // The wait ends when the delay runs out, when cancel notifies, or on an
                    // interrupt. An interrupt is swallowed, and the start conditions are then
                    // checked as usual.
                    wait(_delay);
                }
                catch (InterruptedException e) { };
            }

            // For example, with a 500 ms delay and cancel called at 200 ms, run wakes, sees
            // _canceled and does nothing. If the overlay has lost focus or left the in-view state
            // during the delay, it also does nothing.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused)
            {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * This returns true when the start had not happened yet, which means this call prevented
         * it. It returns false when onAutoStart has already been called.
         */
        public synchronized boolean cancel()
        {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }
}
