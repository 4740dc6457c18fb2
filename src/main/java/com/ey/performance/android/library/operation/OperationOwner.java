package com.ey.performance.android.library.operation;

/**
 * Represents an interface which has operations.
 * 
 */

public interface OperationOwner
{
	/**
	 * Same signatures as OperationManager's registration and removal methods.
	 */
	void operationComplete(Operation<?> operation);
	
	void registerOperation(Operation<?> operation);
}
