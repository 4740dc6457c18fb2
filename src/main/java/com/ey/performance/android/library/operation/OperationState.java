package com.ey.performance.android.library.operation;

/**
 * Enumerates the lifecycle states of an operation.
 * 
 */
public enum OperationState
{
	/**
	 * The operation has been created, but not enqueued.
	 */
	INITIALIZED, 
	/**
	 * The operation is paused.
	 */
	PAUSED,
	/**
	 * The operation is active and running.
	 */
	ACTIVE,
	/**
	 * The operation has completed successfully.
	 */
	COMPLETED,
	/**
	 * The operation has failed.
	 */
	FAILED,
	/**
	 * The operation has been cancelled.
	 */
	CANCELLED,
	/**
	 * The operation has been suspended.
	 */
	SUSPENDED
}
