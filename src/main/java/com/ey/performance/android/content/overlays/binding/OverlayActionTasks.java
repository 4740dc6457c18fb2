/*
 * Turns overlay action model objects into Runnables that carry them out. createTaskForAction walks
 * the action recursively. Sequence and parallel groups become tasks that hold child tasks, sleeps
 * become timed waits, open-link actions become navigation work posted to the UI thread, and any
 * other OverlayAction is sent to a resolved IOverlayActionTarget. Children of groups are built in
 * blocking mode, so each simple action waits until its target calls done or cancel on the
 * delegate. Cancellation travels as a CancellationException, raised from a cancel call or from a
 * thread interrupt, and the group loops catch it to stop.
 */
package com.ey.performance.android.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.analytics.UrlDestination;
import com.ey.performance.android.content.overlays.IOverlayView;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.BaseOverlayAction;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OpenLinkAction;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.OverlayActionGroup;
import com.ey.performance.android.foliomodel.SleepOverlayAction;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * A factory class for {@link Runnable}s that fulfill action requests for overlay bindings.
 */
public class OverlayActionTasks {
    /**
     * This is the top-level entry: simple actions built here do not block, and the result is null
     * when no task type fits the action.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action,
                                               IOverlayView sender,
                                               String overlayId,
                                               OnEventOverlayBinding.Type eventType,
                                               OverlayBindingActionService bindingService) {
        return internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, false);
    }

    private static Runnable internalCreateTaskForAction(BaseOverlayAction action,
                                                       IOverlayView sender,
                                                       String overlayId,
                                                       OnEventOverlayBinding.Type eventType,
                                                       OverlayBindingActionService bindingService,
                                                       boolean forGroup) {
        Runnable task = null;
        // The checks run in this order, so the general OverlayAction branch is reached only by
        // actions that match none of the earlier types; a group whose type is neither PARALLEL nor
        // SEQUENCE yields null.
        if(action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if(group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group with a single action is run as that action alone.
                if(group.actions != null && group.actions.size() == 1) {
                    // The caller's forGroup value is passed through, so a top-level single-action
                    // group behaves exactly like that action, and the group's loopCount plays no
                    // part.
                    return internalCreateTaskForAction(group.actions.get(0), sender, overlayId, eventType, bindingService, forGroup);
                }
                task = new ParallelActionTask(group, sender, overlayId, eventType, bindingService);
            } else if(group.type == OverlayActionGroup.Type.SEQUENCE) {
                task = new SequenceActionTask(group, sender, overlayId, eventType, bindingService);
            }
        } else if(action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepOverlayAction = (SleepOverlayAction) action;
            // Sleep actions can be repeated, so support that.
            int loopCount = sleepOverlayAction.loopCount > 0 ? sleepOverlayAction.loopCount : 1;
            // Example: timeInMs 500 with loopCount 3 gives one 1500 ms sleep; a loopCount of 0 or
            // less sleeps once for 500 ms.
            task = new SleepActionTask(sleepOverlayAction.timeInMs * loopCount);
        } else if(action instanceof OpenLinkAction) {
            // Only the overlay id travels with this task; the sender, the event and the binding
            // service play no part in opening a link.
            task = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        } else if(action instanceof OverlayAction) {
            task = new SimpleActionTask((OverlayAction) action, sender, eventType, bindingService, forGroup);
        }
        if(task == null) {
            // Unsupported and null actions are logged here and return null, and both group
            // constructors skip null children.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
        }
        return task;
    }

    /**
     * Runs one plain OverlayAction against its resolved target; when no target can be resolved,
     * run does nothing.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            IOverlayActionTarget view = resolveTarget();
            if(view != null) {
                invokeActionOnTarget(view);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget view) {
            // Inside a group, the BlockingDelegate holds this thread until the target reports done
            // or cancel, so the next step of a sequence starts only after this action ends; at top
            // level, the NonBlockingDelegate lets run return as soon as executeAction does.
            ActionTaskDelegate delegate = _forGroup ? new BlockingDelegate() : new NonBlockingDelegate();
            view.executeAction(_action, delegate, _event);
            delegate.await();
            if(delegate.isCanceled()) {
                // Rethrowing as CancellationException lets an enclosing sequence or parallel group
                // stop its loop.
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // If the action has a target and we're in an article, we need to attempt to resolve a real target in the article.
            if(_sender.getArticle() != null && _action.target != null) {
                // With an article and a target id, the overlay is looked up by that id; if the
                // view found is not an IOverlayActionTarget, the result is null, with no fallback
                // to the sender.
                View overlay = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (overlay instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) overlay;
                }
                // Otherwise, if the action didn't have a target, we need to operate blindly on _sender.
            } else if(_sender instanceof IOverlayActionTarget) {
                return (IOverlayActionTarget) _sender;
            }
            // Otherwise, we can't figure out what to do.
            return null;
        }
    }

    /**
     * Blocks the calling thread for a fixed time, which inside a sequence delays the next child.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                // An interrupt, such as one from cancel(true) on the scheduler's future, becomes a
                // CancellationException so the enclosing group loop ends.
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs its children one after another on the calling thread and repeats the whole list
     * according to the group's loopCount.
     */
    private static class SequenceActionTask implements Runnable {
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService) {
            _group = group;
            for(BaseOverlayAction action : _group.actions) {
                // Children are built with forGroup true, so each simple action blocks until its
                // target finishes.
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, true);
                if(task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // A loopCount below zero repeats until cancelled, zero runs nothing, and a
                    // positive count runs that many passes; for example, 2 runs every child twice
                    // in order.
                    if (_group.loopCount < 0) {
                        // Loop forever
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int loopCount = _group.loopCount; loopCount > 0; --loopCount) {
                            runActions();
                        }
                    }
                } catch(CancellationException e) {
                    // We were canceled, so exit.
                }
            }
            // This line is reached after a normal finish, after cancellation and when there were
            // no children.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                // A CancellationException from any child skips the rest of the pass and leaves the
                // loop in run.
                task.run();
            }
        }
    }

    /**
     * Used outside groups: done and cancel are ignored, await returns at once and isCanceled is
     * always false, so invokeActionOnTarget never throws for a top-level action.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {
        @Override
        public void done() {}

        @Override
        public void await() {}

        @Override
        public void cancel() {}

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        /**
         * Call this method to wait for <code>done()</code> or <code>cancel()</code>.
         */
        void await();

        /**
         * Returns <code>true</code> if <code>cancel()</code> has been called.
         */
        boolean isCanceled();
    }

    /**
     * Same loopCount rules as SequenceActionTask. Each pass submits every child to the background
     * executor and waits for all of them to finish. A CancellationException thrown inside a child,
     * or an interrupt while waiting, ends the loop.
     */
    public static class ParallelActionTask implements Runnable {
        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;
        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId, OnEventOverlayBinding.Type eventType, OverlayBindingActionService bindingService) {
            // Injection comes first so that _backgroundExecutor is set before run submits
            // children.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            for(BaseOverlayAction action : _group.actions) {
                Runnable task = internalCreateTaskForAction(action, sender, overlayId, eventType, bindingService, true);
                if(task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        // Loop forever
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int loopCount = _group.loopCount; loopCount > 0; --loopCount) {
                            runActions();
                        }
                    }
                } catch(CancellationException e) {
                    // We were canceled, so exit.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // The latch starts at the child count, for example 3, and await returns only after all
            // three workers have counted down, whether each child finished, was cancelled or threw
            // some other exception.
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            // A one-element array lets the anonymous workers set a flag that this method reads;
            // each write happens before that worker's countDown, so it is visible once await
            // returns.
            final boolean[] canceled = new boolean[1];
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            canceled[0] = true;
                        } finally {
                            finished.countDown();
                        }
                    }
                });
            }
            try {
                finished.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
            // One cancelled child fails the whole pass, but only after all of its siblings have
            // finished.
            if (canceled[0]) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Lets a group's thread wait for an asynchronous action: done or cancel opens the one-count
     * latch that await waits on.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            // Calling done or cancel again is harmless, because counting down a latch that is
            // already at zero has no effect.
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // An interrupt while waiting, such as one from cancel(true) on the scheduler's
                // future, is reported as cancellation.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                // The flag is set before the latch opens and under the same lock that isCanceled
                // takes, so a waiter released by cancel always sees isCanceled return true.
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Opens the action's link on the UI thread. navto and goto links go to the navigation
     * controller; other links go through tracking and an optional confirmation dialog.
     */
    public static class OpenLinkActionTask implements Runnable {
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject NavigationController _navigationController;
        @Inject FolioViewModel _folioViewModel;
        @Inject FileUtils _fileUtils;
        @Inject TrackerService _trackerService;
        @Inject ThreadUtils _threadUtils;
        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            // Injection has to come first because the constructor uses _fileUtils and
            // _folioViewModel right away.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (action.uri != null && action.uri.getScheme() == null) {
                File hTMLResourcesDirectory = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(),
                        "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst(
                        "HTMLResources", "file://" + hTMLResourcesDirectory.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            // The work is posted to the UI thread, where the dialog and navigation calls run, so
            // run returns before the link opens and a surrounding sequence does not wait for it.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    // A null uri ends in this error branch too; the scheme comparisons below
                    // ignore case, so NAVTO and navto take the same branch.
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Links that UriUtils.isHttpUri accepts also get a click record, on top of
                        // the overlay-start record that every non-error branch makes.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        // No dialog is shown when the link opens in the app or when confirmation
                        // is off; only an external link that asks for confirmation waits for the
                        // positive button.
                        if (_openInApp || !_requestConfirmation) {
                            openUri();
                        } else {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.overlay_dialog_title);
                                builder.setMessage(R.string.overlay_dialog_message);
                                builder.setPositiveButton(R.string.overlay_dialog_positive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        openUri();
                                    }
                                });
                                // A null listener means the negative button just closes the dialog
                                // without opening the link.
                                builder.setNegativeButton(R.string.overlay_dialog_negative, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                // With no current activity the dialog cannot be built, so the link
                                // is not opened at all.
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog " +
                                        "because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        private void openUri() {
            // Passes openInApp through, so the navigation controller decides between in-app and
            // external handling.
            _navigationController.handleUri(_uri, _openInApp);
        }
    }
}
