/*
 * Connectivity states; toString gives the lowercase label, online or offline.
 */
package com.ey.performance.android.analytics;

public enum NetworkStatus {
ONLINE( "online"),
OFFLINE( "offline");

String _status;

NetworkStatus(String networkStatus) {
	_status = networkStatus;
}

@Override
public String toString() {
	return _status;
}
}
