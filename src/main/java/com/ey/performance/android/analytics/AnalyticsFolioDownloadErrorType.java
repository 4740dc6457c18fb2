/*
 * Download error categories whose toString returns the display label; for example, DISK_ERROR
 * prints "Disk Space Error".
 */
package com.ey.performance.android.analytics;

public enum AnalyticsFolioDownloadErrorType {
    NETWORK_ERROR("Network Error"), DISK_ERROR("Disk Space Error"), VIEWER_ERROR("Viewer Error"), FULFILLMENT_ERROR(
            "Fulfillment Service Error");

    String _errorType;

    private AnalyticsFolioDownloadErrorType(String errorType) {
        _errorType = errorType;
    }

    @Override
    public String toString() {
        return _errorType;
    }
}
