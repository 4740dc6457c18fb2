/*
 * Immutable, serializable pair of screen dimensions stored as wide and narrow ints. The
 * constructor rejects negatives and a narrow value above the wide one, and fromString parses "AxB"
 * text and orders the two numbers before construction. equals, hashCode and toString all work from
 * the two ints.
 */
package com.ey.performance.android.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public TargetDimension(int wideDimension, int narrowDimension)
    {
        // For example, (768, 1024) throws because wide must be at least narrow; fromString swaps
        // such input before it gets here.
        if (wideDimension < 0 || narrowDimension < 0 || wideDimension < narrowDimension) {
            throw new java.lang.IllegalArgumentException("Invalid target dimensions");
        }

        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object obj) {
        // Starts true so comparing an instance with itself skips the field check.
        boolean result = true;
        if (obj != null && obj instanceof TargetDimension) {
            TargetDimension other = (TargetDimension)obj;
            if (other != this) {
                result = wideDimension == other.wideDimension &&
                                                        narrowDimension == other.narrowDimension;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Example: 1024x768 hashes to 1024*37+768 = 38656; equal objects share both fields, so
        // they share hashes.
        return wideDimension * 37 + narrowDimension;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Produces text such as "1024x768", which fromString parses back to an equal object.
        return String.format("%dx%d", wideDimension, narrowDimension);
    }

    /**
     * Parses a string of the form "&lt;number&gt;x&lt;number&gt;".
     * @param dimensions The dimensions string; null or empty yields 0x0.
     * @return A TargetDimension with the larger number as the wide dimension.
     */
    public static TargetDimension fromString(String dimensions) {
        // The pattern is compiled on the first call and then reused from the static field.
        if (_dimensionParsePattern == null)
            _dimensionParsePattern = Pattern.compile("x");

        int maxDimension = 0;
        int minDimension = 0;

        // Null or empty input skips parsing and yields 0x0, which passes the constructor checks.
        if (dimensions != null && !dimensions.isEmpty()) {
            // This will fail for anything with multiple 'x' characters.
            String[] dims = _dimensionParsePattern.split(dimensions);
            // Input with no 'x', such as "1024", or with extra parts throws here; a non-numeric
            // part makes Integer.parseInt throw NumberFormatException, and a negative number like
            // "-1x5" parses but fails the constructor.
            if (dims.length == 2) {
                maxDimension = Integer.parseInt(dims[0]);
                minDimension = Integer.parseInt(dims[1]);

                // Trace: "768x1024" parses to 768 and 1024, swaps them, and returns wide 1024,
                // narrow 768.
                if (maxDimension < minDimension) {
                    // Put the larger value first.
                    int swap = minDimension;
                    minDimension = maxDimension;
                    maxDimension = swap;
                }
            } else {
                throw new java.lang.IllegalArgumentException("Parameter needs to include" +
                                                                " exactly two numbers separated by an 'x'");
            }
        }

        return new TargetDimension(maxDimension, minDimension);
    }

    public final int wideDimension;
    public final int narrowDimension;

    private static Pattern _dimensionParsePattern = null;
}
