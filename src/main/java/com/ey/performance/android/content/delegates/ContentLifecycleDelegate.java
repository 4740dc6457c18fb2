package com.ey.performance.android.content.delegates;

import android.view.View;

import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * A content lifecycle delegate encapsulates logic that can be shared across all DPS content.
 * It standardizes content lifecycle events such as loading, unloading, instantiating, displaying,
 * changing visibility, etc.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
	protected final IContent _content;
	protected final LoadPriority.ContentType _contentType;

	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected WindowLocation _location = null;
	protected boolean _isFocused = false;
	protected ReadyState _readyState;
	protected LoadPriority _loadPriority;
	/**
	 * Objects currently hiding this content. Visibility changes only when this set goes from empty
	 * to one entry, or back to empty.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<>();

	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	/**
	 * Mirrors the handlers added to the signal, so each handler is added to or removed from the
	 * signal at most once.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType,
									SignalFactory signalFactory) {
		_readyState = ReadyState.NONE;

		_content = content;
		_contentType = contentType;

		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<>();

		_changingVisibilitySignal = signalFactory.createSignal();
	}

	@Override
	public void onOutside() {
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}

	/**
	 * Sets the lifecycle state of the content.
	 * @param subPriority  A number that distinguishes this page from other pages within its
	 *                     window location type in order of priority.
	 * @param location the location of this content in respect to the user's current position
	 * @see ContentLifecycleDelegate#onFar(int, WindowLocation)
	 */
	@Override
	public void onFar(int subPriority, WindowLocation location) {
		_state = LifecycleState.FAR;
		_location = location;

		updateLoadPriority(subPriority);
	}

	/**
	 * Sets the lifecycle state of the content.
	 * @param subPriority  A number that distinguishes this page from other pages within its
	 *                     window location type in order of priority.
	 * @param location the location of this content in respect to the user's current position
	 * @see ContentLifecycleDelegate#onNear(int, WindowLocation)
	 */
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		_state = LifecycleState.NEAR;
		_location = location;

		updateLoadPriority(subPriority);
	}

	@Override
	public void onInView() {
		_state = LifecycleState.IN_VIEW;
		_location = WindowLocation.IN_VIEW;
		// IN_VIEW always uses sub priority 0, the closest possible within its state.
		updateLoadPriority(0);
	}

	@Override
	public void onExitFar() {
		_state = LifecycleState.EXIT_FAR;
		_location = null;
		// With no priority kept, the next onNear, onFar or onInView always builds a new
		// LoadPriority.
		_loadPriority = null;

		// Ready-to-display handlers do not survive EXIT_FAR; callers must add them again
		// afterwards.
		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
	}

	@Override
	public void onFocus() {
		_isFocused = true;
	}

	@Override
	public void onUnfocus() {
		_isFocused = false;
	}

	@Override
	public synchronized LifecycleState getLifecycleState() {
		return _state;
	}

	/**
	 * @return the current location of this content on screen.
	 */
	public synchronized WindowLocation getWindowLocation() {
		return _location;
	}

	@Override
	public synchronized boolean isFocused() {
		return _isFocused;
	}

	@Override
	public void setReadyState(ReadyState readyState) {
		synchronized (this) {
			// Handlers are notified only on a real change, so setting the same state twice
			// dispatches once.
			if (_readyState != readyState) {
				_readyState = readyState;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}

	public synchronized LoadPriority getLoadPriority() {
		return _loadPriority;
	}

	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		// Only a newly added handler reaches the signal, so a duplicate add does not make it fire
		// twice.
		if (_readyToDisplayHandlers.add(handler)) {
			_readyToDisplaySignal.add(handler);
		}
	}

	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}

	@Override
	public ReadyState getReadyState() {
		synchronized (this) {
			return _readyState;
		}
	}

	@Override
	public boolean addVisibilityBlocker(Object blocker) {
		// Only the first blocker hides the view. For example, adding A and then B hides on A and
		// returns false for B; adding A twice returns false.
		if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1) {
			setContentVisibility(blocker, View.INVISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		// The view shows again only when the last blocker leaves. Removing an unknown blocker
		// returns false and changes nothing.
		if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
			setContentVisibility(blocker, View.VISIBLE);
			return true;
		}
		return false;
	}

	protected void setContentVisibility(Object blocker, int visibility) {
		// The view's visibility is set before the signal dispatches, so handlers see the new
		// visibility already applied.
		_content.getView().setVisibility(visibility);
		_changingVisibilitySignal.dispatch(visibility);
	}

	@Override
	public Signal<Integer> getChangingVisibilitySignal() {
		return _changingVisibilitySignal;
	}

	/**
	 * Updates the priority of this content for loading operations from a sub priority number
	 * representing how close this content is to the user compared to content of the same lifecycle
	 * state. A sub priority of 0 indicates that this content is closer to the user than any other
	 * content of the same lifecycle state.
	 * @param  subPriority number indicating proximity to user within current LifecycleState
	 * @see ContentLifecycleDelegate#updateLoadPriority(int) updateLoadPriority
	 */
	protected void updateLoadPriority(int subPriority) {
		// A new LoadPriority is built only when type, state or sub priority differs; otherwise the
		// existing instance is kept.
		boolean changed = _loadPriority == null || _loadPriority.getContentType() != _contentType ||
				_loadPriority.getLifecycleState() != _state ||
				_loadPriority.getSubPriority() != subPriority;
		if (changed) {
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
