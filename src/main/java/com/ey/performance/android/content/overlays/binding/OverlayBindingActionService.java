/*
 * Tracks overlay views for each article and wires up the bindings their data declares. Match
 * bindings add property-change handlers to the target view, which call handleMatch on the owning
 * view. Event bindings add event handlers that schedule the binding's action through a task
 * scheduler. Views are keyed by overlay id plus article index. When a binding names a target that
 * is not registered yet, the owner waits in a pending set and is reprocessed once that target
 * registers. FolioActivity pause, resume and destroy signals clear or set a foreground flag,
 * cancel tasks or reset everything, and a folio change also resets.
 */
package com.ey.performance.android.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.overlays.IOverlayView;
import com.ey.performance.android.content.overlays.binding.IBindableOverlayView.Event;
import com.ey.performance.android.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.BaseOverlayAction;
import com.ey.performance.android.foliomodel.BindableOverlay;
import com.ey.performance.android.foliomodel.IOverlayBinding;
import com.ey.performance.android.foliomodel.MatchOverlayBinding;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.Signal.Handler;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayBindingActionService {

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    //==========--------- Regular Instance Variables ---------==========

    private Folio _currentFolio;

    /**
     * Holds one view per id@index key; registerOverlay ignores a second view for a key that is
     * already present.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();

    /**
     * Maps a target's key to the views whose bindings name that target but were processed before
     * it registered. hookupListeners consumes the entry when the target arrives.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();

    /**
     * Handler lists are added to and cleared only in this class; dispatch goes through the views'
     * own signals.
     */
    private Map<OverlayHashKey, List<Handler<Event>>> _eventHandlers =
            new HashMap<OverlayHashKey, List<Handler<Event>>>();

    private Map<OverlayHashKey, List<Handler<PropertyChange>>> _changeHandlers =
            new HashMap<OverlayHashKey, List<Handler<PropertyChange>>>();

    /**
     * The service locks on this object in scheduleAction and in the pause and resume handlers.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * Starts true. A FolioActivity pause clears it and a resume sets it again. It is read under
     * the scheduler lock.
     */
    private boolean _isActivityInForeground = true;

    //==========--------- Public Methods ---------==========

    /**
     * Construction.
     */
    @Inject
    public OverlayBindingActionService(final BackgroundExecutor executor) {
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Package private constructor.
     */
    OverlayBindingActionService(final OverlayActionTaskScheduler taskScheduler) {
        // Injection must come first, because the next lines dereference _activityLifecycleService,
        // which is null until the graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = taskScheduler;
        // This class never removes these handlers, so the service stays subscribed for its whole
        // lifetime.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /**
     * Set the current folio, resetting all data when it changes.
     *
     * @param folio The current folio.
     */
    public void setCurrentFolio(final Folio folio) {
        // This is a reference comparison, so passing the same folio object again keeps all
        // registrations and does not cancel any tasks.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            reset();
        }
    }

    /**
     * Register the specified view and hook up its bindings to other views (if necessary).
     *
     * @param article The view's article.
     * @param overlay The view's overlay data.
     * @param overlayView The overlay view.
     */
    public void registerOverlay(final Article article, final Overlay overlay, final View overlayView) {
        if (overlayView instanceof IOverlayView) {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            if (!_overlays.containsKey(key)) {
                IOverlayView iOverlayView = (IOverlayView) overlayView;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, (IOverlayView) overlayView);
                // A null newViewOverlayId processes every binding of this view, and then any views
                // waiting on this overlay get hooked up.
                hookupListeners(article, iOverlayView, null);
                // Children are registered after the parent is in _overlays, so a child binding
                // that targets the parent resolves at once instead of waiting.
                if (iOverlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView) iOverlayView).registerChildrenForBinding(this);
                }
            } else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Removes all binding and action listeners from the view and from the internal data maps.
     *
     * @param article The view's article.
     * @param overlay The view's overlay data.
     */
    public void unregisterOverlay(final Article article, final Overlay overlay) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // remove returns null for an unknown key; removeListeners and Set.remove then do nothing
        // with that null.
        IOverlayView iOverlayView = _overlays.remove(key);
        // This clears every handler on this view's signals, including handlers that other views'
        // bindings added to it.
        removeListeners(iOverlayView);
        for (Set<IOverlayView> waitingViews : _pendingHookups.values()) {
            waitingViews.remove(iOverlayView);
        }
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);
        if (iOverlayView != null && iOverlayView instanceof IBindableOverlayView) {
            ((IBindableOverlayView) iOverlayView).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Remove all data and reset.
     */
    public void reset() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
        // Queued actions are cancelled before the views are dropped, so none of them is scheduled
        // for the old set.
        _taskScheduler.cancelAll();
        for (IOverlayView iOverlayView : _overlays.values()) {
            removeListeners(iOverlayView);
        }
        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    /**
     * Get an overlay view that is underneath the specified article.
     *
     * @param overlayId The overlay ID.
     * @return The overlay view, or null if not found.
     */
    public synchronized View getOverlayById(final Article article, final String overlayId) {
        View result = null;
        // This uses the same id@index form as registration: overlay btn in article index 3 becomes
        // btn@3.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        IOverlayView overlayView = _overlays.get(key);
        if (overlayView instanceof View) {
            result = (View) overlayView;
        }
        return result;
    }

    /**
     * Cancel OnEvent tasks for the specified overlay.
     *
     * @param article The overlay's article.
     * @param eventType The OnEventOverlayBinding type.
     * @param overlayId The overlay ID.
     */
    public void cancelEventTasksForOverlay(final Article article, final OnEventOverlayBinding.Type eventType,
            final String overlayId) {
        // The task id matches the one scheduleAction uses, so this reaches tasks scheduled for
        // this overlay in this article.
        String taskId = makeId(article, overlayId);
        _taskScheduler.cancelTasksByIdAndEventType(taskId, eventType);
    }

    //==========--------- Private/Protected Methods ---------==========

    private void scheduleAction(final BaseOverlayAction action, final IOverlayView bindingOwner, final Article article,
            final Overlay overlay, final OnEventOverlayBinding.Type eventType) {
        // The lock is shared with the pause and resume handlers, so the flag check and the
        // scheduling happen as one step relative to them.
        synchronized (_taskScheduler) {
            if (!_isActivityInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS,
                        "Failed to schedule overlay binding action; activity is in the background");
            } else {
                String overlayId = overlay.id;
                Runnable task = OverlayActionTasks.createTaskForAction(action, bindingOwner, overlayId, eventType, this);
                // A null task is skipped, and then nothing already scheduled is cancelled either.
                if (task != null) {
                    String taskId = makeId(article, overlayId);
                    // Tasks already under this id are cancelled first, and then the new task is
                    // scheduled under the same id.
                    _taskScheduler.cancelTasksById(taskId);
                    _taskScheduler.schedule(task, taskId, eventType);
                }
            }
        }
    }

    /**
     * removeAll drops every handler on both signals; views that are not bindable, or null, are
     * left alone.
     */
    private void removeListeners(final IOverlayView iOverlayView) {
        if (iOverlayView instanceof IBindableOverlayView) {
            IBindableOverlayView iBindingView = (IBindableOverlayView) iOverlayView;
            Signal<Event> evtSignal = iBindingView.getEventSignal();
            evtSignal.removeAll();
            Signal<PropertyChange> propSignal = iBindingView.getPropertyChangeSignal();
            propSignal.removeAll();
        }
    }

    private void registerEventHandler(final Article article, final String overlayId, final Handler<Event> evtHandler) {
        // This key equals the one registerChangeHandler builds from an Overlay that has the same
        // id, because both go through makeId.
        OverlayHashKey key = new OverlayHashKey(article, overlayId);
        List<Handler<Event>> handlers = _eventHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Handler<Event>>();
            _eventHandlers.put(key, handlers);
        }
        handlers.add(evtHandler);
    }

    private void registerChangeHandler(final Article article, final Overlay overlay,
            final Handler<PropertyChange> changeHandler) {
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Handler<PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null) {
            handlers = new ArrayList<Handler<PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }
        handlers.add(changeHandler);
    }

    private void addPendingHookup(final Article article, final String targetOverlayId,
            final IOverlayView listeningOverlay) {
        OverlayHashKey key = new OverlayHashKey(article, targetOverlayId);
        Set<IOverlayView> listeningOverlays = _pendingHookups.get(key);
        if (listeningOverlays == null) {
            listeningOverlays = new HashSet<IOverlayView>();
            _pendingHookups.put(key, listeningOverlays);
        }
        // Because this is a set, a view whose several bindings name the same missing target is
        // queued once and reprocessed once.
        listeningOverlays.add(listeningOverlay);
    }

    /**
     * newViewOverlayId narrows processing: with null, every binding of sourceView is handled; with
     * an id, only bindings whose target equals that id are handled. For example, if A binds to B
     * and registers first, pending[B@i] becomes {A}. When B registers, A is rerun with B, so only
     * A's bindings to B attach and its other bindings are not added a second time.
     */
    private void hookupListeners(final Article article, final IOverlayView sourceView, final String newViewOverlayId) {
        Overlay data = sourceView.getData();
        String sourceViewOverlayId = data.id;
        if (data instanceof BindableOverlay) {
            BindableOverlay filtData = (BindableOverlay) data;
            if (filtData.bindings != null) {
                for (IOverlayBinding binding : filtData.bindings) {
                    processBinding(article, binding, sourceView, newViewOverlayId);
                }
            }
        }
        // The entry is removed before the loop. Each waiting view is rerun only for bindings that
        // target this view, which is already in _overlays, so those bindings resolve instead of
        // queueing again.
        Set<IOverlayView> pending = _pendingHookups.remove(new OverlayHashKey(article, sourceViewOverlayId));
        if (pending != null) {
            for (IOverlayView waitingView : pending) {
                hookupListeners(article, waitingView, sourceViewOverlayId);
            }
        }
    }

    private void processBinding(final Article article, final IOverlayBinding binding, final IOverlayView bindingOwner,
            final String newViewOverlayId) {
        if (binding instanceof MatchOverlayBinding) {

            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;
            // A binding with a null target targets its own view. Because equals(null) is false, it
            // is processed only in the first pass, where newViewOverlayId is null.
            if (newViewOverlayId == null || newViewOverlayId.equals(matchBinding.target)) {
                IOverlayView targetView;
                if (matchBinding.target != null) {
                    targetView = _overlays.get(new OverlayHashKey(article, matchBinding.target));
                } else {
                    targetView = bindingOwner;
                }
                if (targetView != null) {
                    // If either view is not bindable, nothing is registered and nothing is queued,
                    // so the binding is dropped.
                    if (targetView instanceof IBindableOverlayView && bindingOwner instanceof IBindableOverlayView) {
                        IBindableOverlayView targetBindableView = (IBindableOverlayView) targetView;
                        final IBindableOverlayView bindingBindableView = (IBindableOverlayView) bindingOwner;
                        final Handler<PropertyChange> changeHandler = new Handler<PropertyChange>() {
                            @Override
                            public void onDispatch(final PropertyChange value) {
                                // Only changes to the named attribute count. For example, a
                                // valueToMatch of on with a value of on calls handleMatch(binding,
                                // true), and any other value calls it with false.
                                if (matchBinding.attributeToMatch.equals(value.name)) {
                                    String valueToMatch = matchBinding.valueToMatch;
                                    if (valueToMatch != null) {
                                        boolean match = valueToMatch.equals(value.value);
                                        bindingBindableView.handleMatch(matchBinding, match);
                                    } else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };
                        // The handler is recorded under the target's key, so unregistering the
                        // target removes the entry, while unregistering the owner does not.
                        registerChangeHandler(article, targetView.getData(), changeHandler);
                        targetBindableView.getPropertyChangeSignal().add(changeHandler);
                    }
                } else {

                    // The target view has not been registered yet, so save the data for later.

                    addPendingHookup(article, matchBinding.target, bindingOwner);
                }
            }
        } else if (binding instanceof OnEventOverlayBinding) {
            OnEventOverlayBinding evtBinding = (OnEventOverlayBinding) binding;
            // This uses the same filtering as match bindings: a null target means the owner, and a
            // missing target queues the owner.
            if (newViewOverlayId == null || newViewOverlayId.equals(evtBinding.target)) {
                IOverlayView targetView;
                if (evtBinding.target != null) {
                    targetView = _overlays.get(new OverlayHashKey(article, evtBinding.target));
                } else {
                    targetView = bindingOwner;
                }
                if (targetView != null) {
                    addEventHandler(article, targetView, bindingOwner, evtBinding);
                } else {

                    // The target view has not been registered yet, so save the data for later.

                    addPendingHookup(article, evtBinding.target, bindingOwner);
                }
            }
        }
    }

    private void addEventHandler(final Article article, final IOverlayView targetView,
            final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
        if (targetView instanceof IBindableOverlayView) {
            IBindableOverlayView targetBindableView = (IBindableOverlayView) targetView;
            final Handler<Event> eventHandler = new Handler<Event>() {
                @Override
                public void onDispatch(final Event value) {
                    // The owner's data is read when the event fires rather than when the handler
                    // is added.
                    Overlay data = bindingOwner.getData();
                    // Only events whose type equals the binding's type schedule an action; all
                    // other events on the target are ignored.
                    if (eventBinding.type == value.type) {
                        scheduleAction(eventBinding.action, bindingOwner, article, data, value.type);
                    }
                }
            };
            targetBindableView.getEventSignal().add(eventHandler);
            // The record is stored under the target's id, to match where the handler is attached.
            registerEventHandler(article, targetView.getData().id, eventHandler);
        }
    }

    //==========--------- Package Private Methods ---------==========

    static String makeId(final Article article, final String identifier) {
        // Builds identifier@index, for example btn@3. The same string is used for map keys and
        // task ids.
        return new StringBuilder().append(identifier).append("@").append(article.getIndex()).toString();
    }

    //==========--------- Inner Classes ---------==========

    /**
     * Hash table key for overlays.
     */
    public static class OverlayHashKey {

        private final String _key;

        public OverlayHashKey(final Article article, final Overlay overlay) {
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(final Article article, final String overlayId) {
            _key = makeId(article, overlayId);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality depends only on the id@index string, so keys built from an Overlay or from
            // its id string are interchangeable.
            return obj instanceof OverlayHashKey ? _key.equals(((OverlayHashKey) obj)._key) : false;
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    //==========---------- Callbacks and Listeners ----------==========

    /**
     * Keep track of whether the activity has been paused in order to avoid scheduling tasks
     * in its background.
     */

    /**
     * Handle activity pause.
     */
    private final Handler<Activity> _activityPausedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(final Activity value) {
            // Other activities are ignored, so pausing them neither stops scheduling nor cancels
            // tasks.
            if (value instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    _isActivityInForeground = false;
                    // Pending tasks are cancelled, and scheduleAction refuses new ones until a
                    // FolioActivity resumes.
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * Handle activity destroy.
     */
    private final Handler<Activity> _activityDestroyedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(final Activity value) {
            if (value instanceof FolioActivity) {
                // A destroy resets all maps and tasks but leaves the foreground flag as the
                // preceding pause set it.
                reset();
            }
        }
    };

    /**
     * Handle activity resume.
     */
    private final Handler<Activity> _activityResumedHandler = new Handler<Activity>() {
        @Override
        public void onDispatch(final Activity value) {
            if (value instanceof FolioActivity) {
                synchronized (_taskScheduler) {
                    // A resume only allows scheduling again; tasks cancelled on pause are not
                    // restored.
                    _isActivityInForeground = true;
                }
            }
        }
    };

}
