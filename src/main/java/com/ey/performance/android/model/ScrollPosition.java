/*
 * Holds a scroll location as an offset plus first, last and focus indices fixed at construction,
 * and a separate options flag that can be changed later. Equality and hashing use only the four
 * ints, so positions that differ only in options are equal, hash alike, and replace each other in
 * sets and maps.
 */
package com.ey.performance.android.model;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Position within a folio (article indices) or an article (page indices), stored as a blob.
 * Equality covers the offset and the three indices, not the options.
 */
public class ScrollPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions { NONE, FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE }

	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _offset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	/**
	 * Not final and excluded from equals, so a position set to
	 * FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE still equals a NONE position with the same four ints.
	 * BEGINNING is one shared instance, so setting options on it changes the value every holder of
	 * that constant sees.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
		_offset = offset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
	}

	public int getOffset() {
		return _offset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	public void setOptions(ScrollPositionOptions options) {
		_options = options;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) o;
		return _offset == other._offset && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
	}

	@Override
	public int hashCode() {
		// Guava's Objects.hashCode over the same four ints that equals compares keeps equal
		// positions hashing alike.
		return Objects.hashCode(_offset, _firstIndex, _lastIndex, _focusIndex);
	}

	@Override
	public String toString() {
		return "[ScrollPosition offset=" + _offset + " first=" + _firstIndex + " last=" + _lastIndex + " focus=" + _focusIndex + "]";
	}
}
