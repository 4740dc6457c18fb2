package com.ey.performance.android.model.vo;

public enum DownloadPriority {
    LOW("low"), MEDIUM("medium"), HIGH("high");

    /**
     * The underlying string value.
     */
    private final String _priority;

    /**
     * Constructor.
     * 
     * @param priority
     *            The underlying string value.
     */
    DownloadPriority(final String priority) {
        _priority = priority;
    }

    /**
     * Matches case-insensitively, so "High" gives HIGH. A null string, or any string other than
     * low, medium or high, returns null rather than throwing.
     */
    public static DownloadPriority fromString(final String downloadPriority) {
        if (null != downloadPriority) {
            for (final DownloadPriority priority : DownloadPriority.values()) {
                // Compares against toString(), so changing the string values changes which inputs
                // parse.
                if (downloadPriority.equalsIgnoreCase(priority.toString())) {
                    return priority;
                }
            }
        }
        return null;
    }

    /**
     * Returns the underlying string value.
     * 
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return _priority;
    }
}
