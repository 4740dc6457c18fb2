package com.ey.performance.android.foliomodel;

/**
 * Immutable width and height in pixels, compared by value.
 */
public class Dimension {
	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * True when there is no usable size, so callers must not divide by either side.
	 */
	public boolean isNull() {
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Dimension)) {
			return false;
		}
		Dimension other = (Dimension) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return "[Dimension " + width + "x" + height + "]";
	}
}
