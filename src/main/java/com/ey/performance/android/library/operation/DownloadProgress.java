/*
 * Holds byte counters for a download: total, downloaded, validated and extracted. Equality and
 * hashing cover all four counters, and override lets a subclass copy these values onto another
 * instance while replacing chosen ones.
 */
package com.ey.performance.android.library.operation;

public class DownloadProgress {

	/**
	 * All counters start at zero. The constructor sets only the total; the other counters change
	 * only through the protected setter or override.
	 */
	private long _totalBytes = 0l;
	private long _bytesDownloaded = 0l;
	private long _bytesValidated = 0l;
	private long _bytesExtracted = 0l;

	public DownloadProgress(long totalBytes) {
		_totalBytes = totalBytes;
	}

	protected void setBytesDownloaded(long bytesDownloaded) {
		_bytesDownloaded = bytesDownloaded;
	}

	public long getTotalBytes() {
		return _totalBytes;
	}

	public long getBytesDownloaded() {
		return _bytesDownloaded;
	}

	public long getBytesValidated() {
		return _bytesValidated;
	}

	public long getBytesExtracted() {
		return _bytesExtracted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XORing its high and low 32 bits, then combined using
		// the usual multiplier 31.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded) return false;
		if (_bytesExtracted != other._bytesExtracted) return false;
		if (_bytesValidated != other._bytesValidated) return false;
		if (_totalBytes != other._totalBytes) return false;

		return true;
	}

	/**
	 * Writes into progress, not into this instance: each non-null argument is used, and each null
	 * keeps this instance's value. For example, override(p, null, 500L, null, null) gives p this
	 * instance's total, 500 bytes downloaded, and this instance's validated and extracted counts.
	 */
	protected void override(DownloadProgress progress, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
		progress._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
		progress._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
		progress._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
		progress._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
	}
}
