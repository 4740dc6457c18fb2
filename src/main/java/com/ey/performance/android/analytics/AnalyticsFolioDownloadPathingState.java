/*
 * Download states whose toString returns a display label. The four error constants reuse the exact
 * labels of AnalyticsFolioDownloadErrorType, so labels from either enum parse here.
 */
package com.ey.performance.android.analytics;

public enum AnalyticsFolioDownloadPathingState {
    USER_STARTED("user started"), PAUSED_BY_ERROR("paused by error"), PAUSED_BY_USER("user paused"), PAUSED_BY_DOWNLOAD(
            "paused by another download"), FAILED("terminated"), CANCELLED("cancelled"), COMPLETED("completed"),
    NETWORK_ERROR("Network Error"), DISK_ERROR("Disk Space Error"), VIEWER_ERROR("Viewer Error"), FULFILLMENT_ERROR(
            "Fulfillment Service Error");

    String _downloadStatus;

    private AnalyticsFolioDownloadPathingState(String downloadStatus) {
        _downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return _downloadStatus;
    }

    /**
     * Matches labels ignoring case, not constant names: "USER PAUSED" gives PAUSED_BY_USER, while
     * "PAUSED_BY_USER" throws. Null input also throws IllegalArgumentException.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String downloadStatus) {
        if (downloadStatus != null) {
            for (AnalyticsFolioDownloadPathingState eachStatus : AnalyticsFolioDownloadPathingState.values()) {
                if (downloadStatus.equalsIgnoreCase(eachStatus.toString())) {
                    return eachStatus;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }

}
