package com.ey.performance.android.content.delegates;

import com.ey.performance.android.content.IPlayableContent;

/**
 * This interface specifies methods related to playability of the content. It can be extended if more
 * functionality is required.
 *
 */

public interface IPlayable {
	/**
	 * Plays the media
	 */

	public boolean play();

	/**
	 * Pauses the media
	 */
	public boolean pause();

	/**
	 * Resets the media
	 */
	public boolean reset();

	/**
	 * releases the content and its resources
	 */
	public void release();

	/**
	 * changes the volume
	 * @param volume the new volume, from 0 to 1 inclusive
	 * @return true if the volume changed
	 */
	public boolean changeVolume(float volume);

	/**
	 * Gets the current play state of the content
	 */
	public IPlayable.PlayState getPlayState();

	/**
	 * Gets the current volume level
	 * @return the current volume
	 */
	public float getVolume();
	/**
	 * Sets the an IPlayable.PlayState change listener.
	 */
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

	/**
	 * Listens for when the media is moved to a play state.
	 */

	public interface OnPlayStateChangedListener {
		/**
		 * Called when the state of the media has changed
		 * @param playable the playable this states applies to
		 * @param state the state
		 */
		public void onPlayStateChange(IPlayableContent playable, PlayState state);
	}
	/**
	 * Enum for play states of the content
	 */
	public enum PlayState {
		/**
		 * The media has been reset
		 */
		RESET,
		/**
		 * The media is playing
		 */
		PLAYING,
		/**
		 * The media is paused
		 */
		PAUSED,
	}
}
