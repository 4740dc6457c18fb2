package com.ey.performance.android.content.delegates;

import com.ey.performance.android.content.IContent;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.Signal;

/**
 * Lifecycle interface for content.
 */
public interface IContentLifecycle {
	void onFocus();

	/**
	 * In the web delegates this either forces the next reload or unloads, depending on the current
	 * state.
	 */
	void onUnfocus();

	/**
	 * Sets the lifecycle state of the content.
	 * @param subPriority  A number that distinguishes this page from other pages within its
	 *                     window location type in order of priority.
	 * @param location the location of this content in respect to the user's current position
	 * @see IContentLifecycle#onFar(int, WindowLocation)
	 */
	void onFar(int subPriority, WindowLocation location);

	/**
	 * Sets the lifecycle state of the content.
	 * @param subPriority  A number that distinguishes this page from other pages within its
	 *                     window location type in order of priority.
	 * @param location the location of this content in respect to the user's current position
	 * @see IContentLifecycle#onNear(int, WindowLocation)
	 */
	void onNear(int subPriority, WindowLocation location);

	/**
	 * Implementations set the location to IN_VIEW and the sub priority to 0.
	 */
	void onInView();

	/**
	 * Clears the window location; the web delegates also queue an unload.
	 */
	void onOutside();

	/**
	 * Drops the load priority and all ready-to-display handlers.
	 */
	void onExitFar();

	/**
	 * Delegates compare ordinals of this enum, so its declaration order (EXIT_FAR, OUTSIDE, FAR,
	 * NEAR, IN_VIEW) decides which states load or unload.
	 */
	LifecycleState getLifecycleState();

	/**
	 * Indicates whether or not this content is focused.
	 * @return true if this content is focused
	 */
	boolean isFocused();

	/**
	 * Indicates that this content is ready to display to the user.
	 */
	void setReadyState(ReadyState readyState);

	/**
	 * Values are ordered NONE, PARTIAL, FULL.
	 */
	ReadyState getReadyState();

	/**
	 * Adds a ready to display handler
	 * @param handler  An ready to display handler
	 */
	void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

	/**
	 * Removes a ready to display handler
	 * @param handler  An ready to display handler to remove
	 */
	void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

	/**
	 * Adds a visibility blocker.
	 * @param blocker the object blocking the visibility of this content
	 * @return true if this operation caused the content to change visibility
	 */
	boolean addVisibilityBlocker(Object blocker);

	/**
	 * Removes a visibility blocker
	 * @param blocker the object blocking the visibility of this content
	 * @return true if this operation caused the content to change visibility
	 */
	boolean removeVisibilityBlocker(Object blocker);

	/**
	 * Dispatched when the content has changed its visibility.
	 * The integer is the visibility constant from {@link android.view.View}
	 * @return the signal
	 */
	Signal<Integer> getChangingVisibilitySignal();

	/**
	 * An enumeration indicating the state of this content.
	 */
	enum LifecycleState {
		/**
		 * Destroy. This content has left the far field.
		 */
		EXIT_FAR,
		/**
		 * Unloaded. This content is fully initialized, but has been unloaded from memory.
		 * (Dereferenced but NOT removed from view hierarchy)
		 */
		OUTSIDE,
		/**
		 * Paused. This content is far from the view.
		 */
		FAR,
		/**
		 * Started. This content is near the view.
		 * This typically means the content is attempting to get a reference to its content,
		 * load, allocate resources, etc.
		 */
		NEAR,
		/**
		 * Resumed. This content is fully loaded or attempting to load. The content maybe or may not
		 * be visible.
		 */
		IN_VIEW
	}

	/**
	 * Indicates whether or not this content is ready to display to the user.
	 */
	enum ReadyState {
		/**
		 * This content is not ready to display to the user.
		 * It may be in the process of loading.
		 */
		NONE,
		/**
		 * This content is almost ready to display, but hasn't finished.
		 */
		PARTIAL,
		/**
		 * This content is ready to display to the user.
		 * It may be displaying, moving out of view, into view, or even outside the view.
		 */
		FULL
	}
}
