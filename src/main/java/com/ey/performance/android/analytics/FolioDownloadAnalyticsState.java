/*
 * Folio download states for analytics; toString yields the label, for example DOWNLOAD_PAUSED
 * gives DownloadPaused.
 */
package com.ey.performance.android.analytics;

public enum FolioDownloadAnalyticsState {
	DOWNLOAD_RUNNING("DownloadRunning"), DOWNLOAD_PAUSED("DownloadPaused");
	
	String _downloadState;
	
	FolioDownloadAnalyticsState(String downloadState) {
		_downloadState = downloadState;
	}
	
	@Override
	public String toString() {
		return _downloadState;
	}
}
