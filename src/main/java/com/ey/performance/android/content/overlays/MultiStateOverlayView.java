/*
 * Stacks one child StateView per state, in the overlay's state order, and tracks which index is
 * shown, -1 meaning none. showState is the single path for changing it: it swaps _currentIndex
 * under the lock shared with SlideshowAnimator, tells the leaving and arriving views of their
 * transition, starts the cross-fade and then dispatches the new state id as a property change.
 * Actions and match bindings run on the UI thread through ThreadUtils, and a PlaySlideshowTask
 * repeats next-state steps from a timer until its loop count runs out or it is stopped. The
 * lifecycle delegate forwards each lifecycle call to all state views; leaving view or focus
 * cancels pending enter-view tasks and the slideshow.
 */
package com.ey.performance.android.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayStartTracker;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.IScalableContent;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.binding.IBindableOverlayView;
import com.ey.performance.android.content.overlays.binding.IOverlayActionTarget;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.ChangeStateOverlayAction;
import com.ey.performance.android.foliomodel.MatchOverlayBinding;
import com.ey.performance.android.foliomodel.MultiStateOverlay;
import com.ey.performance.android.foliomodel.NextStateOverlayAction;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.PauseOverlayAction;
import com.ey.performance.android.foliomodel.PlaySlideshowOverlayAction;
import com.ey.performance.android.foliomodel.ResetOverlayAction;
import com.ey.performance.android.foliomodel.SetPropertyOverlayAction;
import com.ey.performance.android.foliomodel.StopOverlayAction;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.UiUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-state overlay (container states or slideshow slides): one StateView per state, stacked, of which only the
 * current one is unblocked. State changes cross-fade through a SlideshowAnimator; this view is the visibility blocker
 * key of the hidden states. States change by swipe (swipeBehavior), by actions (change/next state, slideshow, reset,
 * set property "state") and by match bindings on "state"; each change reports the property "state" to bindings.
 * A tap fires CLICK, a double tap DOUBLECLICK, coming into view ENTERVIEW. The current state id is kept in the data
 * store when the view is dropped.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay,
		IScalableContent, HasOnGestureListener, HasOnDoubleTapListener
{
	/**
	 * Property name that actions, match bindings and outgoing property changes use for the current
	 * state id.
	 */
	static final String STATE_PROPERTY = "state";

	private final Article _article;
	private final MultiStateOverlay _overlay;
	private final SignalFactory _signalFactory;
	private final ThreadUtils _threadUtils;
	private final OverlayBindingActionService _bindingService;
	private final PlaySlideshowTaskFactory _slideshowTaskFactory;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	private final SignalFactory.SignalImpl<Event> _eventSignal;
	private final List<MultiStateOverlay.State> _states = new ArrayList<MultiStateOverlay.State>();
	private final List<StateView> _stateViews = new ArrayList<StateView>();
	/**
	 * Lock passed to each SlideshowAnimator; showState holds it while swapping the current index
	 * and the animator.
	 */
	private final Object _synchronizer = new Object();
	/** index of the shown state, -1 while hidden */
	private int _currentIndex;
	/**
	 * The cross-fade in progress, or null; a newer showState cancels it.
	 */
	private SlideshowAnimator _animator = null;
	/**
	 * The running slideshow, or null; onSlideshowEnded clears it only for the task that is ending.
	 */
	private PlaySlideshowTask _slideshowTask = null;

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity activity)
		{
			// Only the pause of a FolioActivity stops the slideshow; pauses of other activities
			// are ignored.
			if (activity instanceof FolioActivity)
			{
				stopSlideshow();
			}
		}
	};

	public MultiStateOverlayView(Article article, MultiStateOverlay overlay, final IOverlayDataStore dataStore, Context context,
			Orientation orientation, OverlayFactory overlayFactory, ActivityLifecycleService lifecycleService,
			PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
			OverlayBindingActionService bindingService)
	{
		super(context);
		_article = article;
		_overlay = overlay;
		_signalFactory = signalFactory;
		_threadUtils = threadUtils;
		_bindingService = bindingService;
		_slideshowTaskFactory = slideshowTaskFactory;
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
		_propertyChangeSignal = signalFactory.createSignal();
		_eventSignal = signalFactory.createSignal();
		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		lifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory)
		{
			@Override
			public void onInView()
			{
				// Read before super.onInView() runs, so the view tracking and ENTERVIEW fire only
				// when arriving from another state, not on repeated in-view calls.
				boolean entering = getLifecycleState() != LifecycleState.IN_VIEW;
				super.onInView();
				for (StateView view : _stateViews)
				{
					view.getLifecycleDelegate().onInView();
				}
				if (entering)
				{
					_tracker.trackView();
					dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
				}
			}

			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				// leaveView runs before super so that its check sees the state being left; the
				// same order holds in onFar, onOutside and onExitFar.
				leaveView();
				super.onNear(subPriority, location);
				for (StateView view : _stateViews)
				{
					view.getLifecycleDelegate().onNear(subPriority, location);
				}
			}

			@Override
			public void onFar(int subPriority, WindowLocation location)
			{
				leaveView();
				super.onFar(subPriority, location);
				for (StateView view : _stateViews)
				{
					view.getLifecycleDelegate().onFar(subPriority, location);
				}
			}

			@Override
			public void onOutside()
			{
				leaveView();
				super.onOutside();
				for (StateView view : _stateViews)
				{
					view.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar()
			{
				leaveView();
				// The shown state's id, or null while hidden, is saved so the constructor of a
				// later view for this overlay restores it.
				dataStore.storeDataForOverlay(_overlay, _currentIndex < 0 ? null : _states.get(_currentIndex).id);
				super.onExitFar();
				for (StateView view : _stateViews)
				{
					view.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				if (_currentIndex >= 0)
				{
					// Regaining focus reactivates only the shown state.
					_stateViews.get(_currentIndex).onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				leaveView();
				for (StateView view : _stateViews)
				{
					// Each state view that is still focused is sent NONE, so no state stays active
					// while the overlay is unfocused.
					if (view.getLifecycleDelegate().isFocused())
					{
						view.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
					}
				}
			}

			@Override
			public ReadyState getReadyState()
			{
				// Reported FULL in every case, whatever the state views report.
				return ReadyState.FULL;
			}
		};

		for (MultiStateOverlay.State state : overlay.states.values())
		{
			// Indices follow the iteration order of overlay.states; indexOf, indexAfter and the
			// restored id all depend on it.
			StateView view = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
			_states.add(state);
			_stateViews.add(view);
			addView(view);
			// Each state starts blocked by this view; only the chosen current state is unblocked
			// below.
			view.getLifecycleDelegate().addVisibilityBlocker(this);
		}

		Object stored = dataStore.retrieveDataForOverlay(overlay);
		// A stored id names the state to restore, giving -1 (hidden) if no state has that id;
		// anything else, null included, falls back to initialIndex.
		_currentIndex = stored instanceof String ? indexOf((String) stored) : initialIndex();
		if (_currentIndex >= 0)
		{
			_stateViews.get(_currentIndex).getLifecycleDelegate().removeVisibilityBlocker(this);
		}
	}

	private int initialIndex()
	{
		if (_overlay.hiddenUntilTriggered)
		{
			return -1;
		}
		// A defaultState that is not in the list yields -1 (hidden); with no default the first
		// state shows, or none when there are no states.
		return _overlay.defaultState != null ? _states.indexOf(_overlay.defaultState) : (_states.isEmpty() ? -1 : 0);
	}

	private int indexOf(String stateId)
	{
		for (int i = 0; i < _states.size(); i++)
		{
			if (_states.get(i).id.equals(stateId))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index step states away from the current one (from hidden: the first or last), or -1 past an end
	 * when not wrapping
	 */
	int indexAfter(int step, boolean wrap)
	{
		int count = _states.size();
		// Example with 5 states: from 4 a step of 1 gives 5, which wraps to 0 or becomes -1
		// without wrap; from hidden, step 1 gives 0 and step -1 gives 4.
		int index = _currentIndex < 0 ? (step > 0 ? step - 1 : count + step) : _currentIndex + step;
		if (index < 0 || index >= count)
		{
			// The double modulo keeps negative indices in range, so -1 of 5 becomes 4; with no
			// states even a wrap yields -1.
			index = wrap && count > 0 ? ((index % count) + count) % count : -1;
		}
		return index;
	}

	int getCurrentIndex()
	{
		return _currentIndex;
	}

	int getStateCount()
	{
		return _states.size();
	}

	/**
	 * Cross-fades from the current state to the given one (-1 hides all) on the UI thread.
	 */
	void showState(int index, int durationMs)
	{
		synchronized (_synchronizer)
		{
			// Same index: no animation and no property change.
			if (index == _currentIndex)
			{
				return;
			}
			if (_animator != null)
			{
				_animator.cancel();
			}
			final StateView fadeOut = _currentIndex >= 0 ? _stateViews.get(_currentIndex) : null;
			StateView fadeIn = index >= 0 ? _stateViews.get(index) : null;
			// Set before the animation starts so that any call made during the fade already works
			// from the target state.
			_currentIndex = index;
			if (fadeOut != null)
			{
				fadeOut.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
			}
			if (fadeIn != null)
			{
				// Brought to front so the arriving state draws over the leaving one during the
				// cross-fade.
				fadeIn.bringToFront();
				// The arriving view is activated only while the overlay has focus; otherwise
				// onFocus activates it later.
				if (_lifecycleDelegate.isFocused())
				{
					fadeIn.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
				}
			}
			final SlideshowAnimator animator = new SlideshowAnimator(this, fadeIn, fadeOut, durationMs, _signalFactory, _synchronizer);
			animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
			{
				@Override
				public void onDispatch(StateView shown)
				{
					// A later showState may have installed a newer animator, so only this
					// animator's own reference is cleared.
					if (_animator == animator)
					{
						_animator = null;
					}
					if (fadeOut != null)
					{
						// Once the fade is over, the state faded out returns to its initial look,
						// and each other focused view except the one shown is sent NONE.
						fadeOut.resetToInitialState();
					}
					for (StateView view : _stateViews)
					{
						if (view != shown && view.getLifecycleDelegate().isFocused())
						{
							view.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
						}
					}
				}
			});
			_animator = animator;
			animator.start();
		}

		// Dispatched after the lock is released, with the new id or null when hidden, so handlers
		// run without holding _synchronizer.
		PropertyChange change = new PropertyChange();
		change.view = this;
		change.name = STATE_PROPERTY;
		change.value = index >= 0 ? _states.get(index).id : null;
		_propertyChangeSignal.dispatch(change);
	}

	/**
	 * Out of view or out of focus the slideshow and pending enter-view actions stop.
	 */
	private void leaveView()
	{
		// Acts only while the overlay is still in view or focused.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW || _lifecycleDelegate.isFocused())
		{
			_bindingService.cancelEventTasksForOverlay(_article, OnEventOverlayBinding.Type.ENTERVIEW, _overlay.id);
			stopSlideshow();
			_tracker.trackStop();
		}
	}

	private void stopSlideshow()
	{
		if (_slideshowTask != null)
		{
			// stop(false) cancels the task's delegate and clears _slideshowTask through
			// onSlideshowEnded.
			_slideshowTask.stop(false);
		}
	}

	void onSlideshowEnded(PlaySlideshowTask task)
	{
		// A task ending after a newer one has started must not clear the newer one.
		if (_slideshowTask == task)
		{
			_slideshowTask = null;
		}
	}

	private void reset()
	{
		stopSlideshow();
		// Shows the initial state at once, without a cross-fade, or hides every state when
		// hiddenUntilTriggered.
		showState(initialIndex(), 0);
	}

	@Override
	public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type event)
	{
		// Actions may arrive on any thread and are handled on the UI thread; each path ends with
		// done or cancel on the delegate, except a started slideshow, which hands the delegate to
		// its task.
		_threadUtils.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (action instanceof PlaySlideshowOverlayAction)
				{
					PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
					boolean wasPlaying = _slideshowTask != null;
					stopSlideshow();
					// With toggle, a play that arrives while a slideshow runs only stops it and
					// finishes at once.
					if (play.toggle && wasPlaying)
					{
						delegate.done();
						return;
					}
					// The start counts as automatic when the action came from ENTERVIEW.
					_tracker.trackStart(event == OnEventOverlayBinding.Type.ENTERVIEW);
					_slideshowTask = _slideshowTaskFactory.create(MultiStateOverlayView.this, play, delegate, _threadUtils);
					_slideshowTask.schedule();
					return;
				}

				// index starts as the current one, so actions that change nothing, or that name an
				// unknown state (-1), fall through to done without a transition.
				int index = _currentIndex;
				if (action instanceof ChangeStateOverlayAction)
				{
					index = indexOf(((ChangeStateOverlayAction) action).state);
				}
				else if (action instanceof NextStateOverlayAction)
				{
					NextStateOverlayAction next = (NextStateOverlayAction) action;
					// stopAtEnd turns wrapping off, so a step past either end gives -1 and no
					// change.
					index = indexAfter(next.isForwardDirection ? 1 : -1, !next.stopAtEnd);
				}
				else if (action instanceof SetPropertyOverlayAction && STATE_PROPERTY.equals(((SetPropertyOverlayAction) action).propertyName))
				{
					index = indexOf(((SetPropertyOverlayAction) action).propertyValue);
				}
				else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction)
				{
					stopSlideshow();
				}
				else if (action instanceof ResetOverlayAction)
				{
					reset();
					// reset already switched states, so index is made equal to _currentIndex and
					// no second transition or tracking happens below.
					index = _currentIndex;
				}
				else
				{
					// Also reached by SetPropertyOverlayAction for any property other than state.
					DpsLog.w(DpsLogCategory.MSO, "Unsupported action %s on %s", action.getClass().getSimpleName(), _overlay.id);
					delegate.cancel();
					return;
				}

				if (index >= 0 && index != _currentIndex)
				{
					_tracker.trackStart(event == OnEventOverlayBinding.Type.ENTERVIEW);
					showState(index, _overlay.stateTransitionDuration);
				}
				delegate.done();
			}
		});
	}

	@Override
	public void handleMatch(MatchOverlayBinding match, boolean matched)
	{
		final String value = matched ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
		// Only bindings that set state and give a value for this outcome act; the rest are
		// ignored.
		if (STATE_PROPERTY.equals(match.attributeToSet) && value != null)
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Unknown state ids are ignored, and binding-driven changes record no tracking
					// start.
					int index = indexOf(value);
					if (index >= 0)
					{
						showState(index, _overlay.stateTransitionDuration);
					}
				}
			});
		}
	}

	@Override
	public void registerChildrenForBinding(OverlayBindingActionService bindingService)
	{
		for (StateView view : _stateViews)
		{
			view.registerChildrenForBinding(bindingService);
		}
	}

	@Override
	public void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
	{
		for (StateView view : _stateViews)
		{
			view.unregisterChildrenForBinding(bindingService);
		}
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal()
	{
		return _propertyChangeSignal;
	}

	@Override
	public Signal<Event> getEventSignal()
	{
		return _eventSignal;
	}

	private void dispatchEvent(OnEventOverlayBinding.Type type)
	{
		Event event = new Event();
		event.type = type;
		event.view = this;
		_eventSignal.dispatch(event);
	}

	@Override
	public MultiStateOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		boolean changed = false;
		for (StateView view : _stateViews)
		{
			// The call comes first so every state view receives the layer type even after one has
			// reported a change; the result is true if any did.
			changed = view.setLayerType(layerType) || changed;
		}
		return changed;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		int memory = 0;
		for (StateView view : _stateViews)
		{
			// Sums the estimates of all state views, shown or not.
			memory += view.getMemoryEstimate(lifecycleState);
		}
		return memory;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean forceLayout)
	{
		for (StateView view : _stateViews)
		{
			view.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, forceLayout);
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean forceLayout)
	{
		for (StateView view : _stateViews)
		{
			view.setViewportWhenScaled(viewport, forceLayout);
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	/**
	 * A drag along the swipe axis toward an existing state is taken whole; on lift it moves one state (a drag to the
	 * left or upwards goes forward, the _REVERSE behaviours backward).
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		/** 0 undecided, 1 swiping, -1 not this gesture */
		private int _swiping;
		private int _distance;

		@Override
		public boolean onDown(MotionEvent e)
		{
			_swiping = 0;
			_distance = 0;
			// Each gesture is claimed so that taps and double taps reach this listener; swipe
			// state is reset for the new gesture.
			return true;
		}

		private boolean horizontal()
		{
			return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
					|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
		}

		private int step(int distance)
		{
			boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
					|| _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
			// Positive distance steps forward (+1) and negative distance backward (-1); the
			// reverse behaviours swap the two.
			return (distance > 0) != reverse ? 1 : -1;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta)
		{
			int along = horizontal() ? delta.x : delta.y;
			int across = horizontal() ? delta.y : delta.x;
			if (_swiping == 0)
			{
				// Decided once per gesture: swiping must be enabled, a state must be shown,
				// movement must lie mainly along the swipe axis, and a neighbouring state must
				// exist in that direction, wrapping when circularViewEnabled.
				boolean swipe = _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && _currentIndex >= 0
						&& Math.abs(along) > Math.abs(across) && indexAfter(step(along), _overlay.circularViewEnabled) >= 0;
				_swiping = swipe ? 1 : -1;
			}
			if (_swiping < 0)
			{
				return null;
			}
			ScrollDescriptor desc = new ScrollDescriptor();
			desc.delta = delta;
			// Only the component along the swipe axis is consumed.
			desc.consumed = horizontal() ? new Vector2D(delta.x, 0) : new Vector2D(0, delta.y);
			return desc;
		}

		@Override
		public Vector2D doScroll(Vector2D originalDelta, Vector2D delta, ScrollDescriptor desc)
		{
			// Travel is summed along the axis only; the state changes on lift, not during the
			// drag.
			_distance += horizontal() ? delta.x : delta.y;
			return delta;
		}

		@Override
		public boolean onUp(MotionEvent e)
		{
			// The direction comes from the total travel, which can differ from the first movement,
			// so the neighbour is looked up again and a step past an end does nothing.
			if (_swiping > 0 && _distance != 0)
			{
				int index = indexAfter(step(_distance), _overlay.circularViewEnabled);
				if (index >= 0)
				{
					_tracker.trackStart(false);
					showState(index, _overlay.stateTransitionDuration);
				}
			}
			_swiping = 0;
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// a tap on an interactive child (a button) is the child's
			if (_currentIndex >= 0)
			{
				StateView current = _stateViews.get(_currentIndex);
				for (int i = 0; i < current.getChildCount(); i++)
				{
					View child = current.getChildAt(i);
					// Only visible children that have their own gesture listener and are hit at
					// the raw screen coordinates take the tap; returning false leaves it to them.
					if (child instanceof HasOnGestureListener && child.getVisibility() == VISIBLE
							&& UiUtils.childViewHitTest(child, e.getRawX(), e.getRawY()))
					{
						return false;
					}
				}
			}
			dispatchEvent(OnEventOverlayBinding.Type.CLICK);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
			// DOUBLECLICK is sent, but the event is left unconsumed.
			return false;
		}
	};

	/**
	 * Makes the tasks that play a slideshow (PlaySlideshowOverlayAction).
	 */
	public static class PlaySlideshowTaskFactory
	{
		public PlaySlideshowTaskFactory()
		{
		}

		/**
		 * Each call builds a new task; the view stops any running slideshow before creating one,
		 * so at most one runs.
		 */
		PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils)
		{
			return new PlaySlideshowTask(view, action, delegate, threadUtils);
		}
	}

	/**
	 * Moves one state every delayInMs on the UI thread. Past the last state it wraps around loopCount - 1 times
	 * (loopCount below 0: for ever); then it stops on the last state with stopAtEnd, else back on the first. An endless
	 * slideshow reports done at once, any other when it ends; a stopped one reports cancel.
	 */
	static class PlaySlideshowTask implements Runnable
	{
		private final MultiStateOverlayView _view;
		private final PlaySlideshowOverlayAction _action;
		private final ThreadUtils _threadUtils;
		/**
		 * Set to null once done or cancel has been reported, so the outcome is reported only once.
		 */
		private ExecutionDelegate _delegate;
		/**
		 * Wraps made past the end so far, compared with loopCount - 1.
		 */
		private int _wraps = 0;

		PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate, ThreadUtils threadUtils)
		{
			_view = view;
			_action = action;
			_delegate = delegate;
			_threadUtils = threadUtils;
			if (action.loopCount < 0)
			{
				// An endless slideshow reports done right away and keeps running afterwards.
				finishDelegate(true);
			}
		}

		void schedule()
		{
			_threadUtils.postOnUiThread(this, _action.delayInMs, true);
		}

		@Override
		public void run()
		{
			int step = _action.reverseDirection ? -1 : 1;
			// Without wrap, -1 means the last state in this direction has been reached.
			int index = _view.indexAfter(step, false);
			if (index < 0)
			{
				// Example with 3 states, loopCount 2, going forward from 0: states 1 and 2, a wrap
				// to 0 (wraps becomes 1), then 1 and 2, then the end stops it; a loopCount of 0 or
				// 1 stops at the first end.
				if (_action.loopCount >= 0 && _wraps >= _action.loopCount - 1)
				{
					if (!_action.stopAtEnd)
					{
						// Without stopAtEnd the slideshow returns to the first state in its
						// direction of travel: index 0 going forward, the last state going
						// backward.
						_view.showState(step > 0 ? 0 : _view.getStateCount() - 1, _action.stateTransitionDurationInMs);
					}
					stop(true);
					return;
				}
				_wraps++;
				index = _view.indexAfter(step, true);
			}
			// indexAfter with wrap returns -1 only when there are no states; the task then just
			// reschedules.
			if (index >= 0)
			{
				_view.showState(index, _action.stateTransitionDurationInMs);
			}
			schedule();
		}

		void stop(boolean finished)
		{
			// Drops any pending run, reports done or cancel, then lets the view forget this task.
			_threadUtils.removeUiThreadRunnable(this);
			finishDelegate(finished);
			_view.onSlideshowEnded(this);
		}

		private void finishDelegate(boolean done)
		{
			if (_delegate != null)
			{
				if (done)
				{
					_delegate.done();
				}
				else
				{
					_delegate.cancel();
				}
				_delegate = null;
			}
		}
	}
}
