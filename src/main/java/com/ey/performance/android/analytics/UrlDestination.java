/*
 * Names where a clicked URL opens; toString gives the label stored with each constant.
 */
package com.ey.performance.android.analytics;

public enum UrlDestination {
    IN_APP_VIEWER("InAppViewer"),
    IN_DEVICE_BROWSER("InDeviceBrowser"),
    IN_WEB_VIEWER("InWebViewer"),
    ;
    private String _destination;

    private UrlDestination(String destination) {
        _destination = destination;
    }
    public String toString() {
        return _destination;
    }
}
