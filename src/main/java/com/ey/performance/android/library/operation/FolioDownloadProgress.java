/*
 * Records a folio download's progress, adding a stage and a requested byte count to the
 * DownloadProgress byte figures. Updates go through cloneForUpdate. It builds a new copy, and each
 * null argument keeps this object's current value in that copy.
 */
package com.ey.performance.android.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

	//@formatter:off
	public enum State {
		QUOTA_PENDING,
		QUOTA,
		ENTITLEMENT,
		METADATA,
		DOWNLOADING,
		NONCE,
		COMPLETED,
	};
	//@formatter:on

	private State _state = State.QUOTA_PENDING;
	private long _totalRequestedBytes = 0;

	public FolioDownloadProgress(long totalBytes) {
		super(totalBytes);
	}

	public State getState() {
		return _state;
	}

	public long getTotalRequestedBytes() {
		return _totalRequestedBytes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the 64-bit count into an int by XORing its high and low halves.
		result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Comparing exact classes keeps instances of different subclasses unequal, even when their
		// fields match.
		if (getClass() != obj.getClass())
			return false;
		FolioDownloadProgress other = (FolioDownloadProgress) obj;
		if (_state != other._state)
			return false;
		if (_totalRequestedBytes != other._totalRequestedBytes)
			return false;
		return true;
	}

	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded, Long bytesPending, Long bytesVerified,
			State state) {
		// For example, cloneForUpdate(null, 2048L, null, null, null, State.METADATA) keeps the
		// total bytes, sets the requested bytes to 2048 and the stage to METADATA. It passes the
		// other byte counts to the parent's override.
		FolioDownloadProgress copy = new FolioDownloadProgress(totalBytes == null ? getTotalBytes() : totalBytes);
		super.override(copy, totalBytes, bytesDownloaded, bytesPending, bytesVerified);
		override(copy, totalRequestedBytes, state);
		return copy;
	}

	protected void override(FolioDownloadProgress copy, Long totalRequestedBytes, State state) {
		copy._totalRequestedBytes = totalRequestedBytes == null ? _totalRequestedBytes : totalRequestedBytes;
		copy._state = state == null ? _state : state;
	}

}
