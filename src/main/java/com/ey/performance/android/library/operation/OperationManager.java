/*
 * Tracks the operations that are currently running, keyed by id, and hands out ids for operations
 * that arrive without one. Ids come from a background task: the constructor starts one, and each
 * id request waits for that task and then starts the next, so one id is usually ready in advance.
 * registerOperation and operationComplete change the map under the write lock, and
 * getCurrentOperations reads it under the read lock.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.signal.collection.SignalingHashMap;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of the currently registered operations and assigns their IDs.
 */
@Singleton
public class OperationManager
{
	// --------------------------------------------------------------------- private properties ----------------------------------
	
	BackgroundExecutor             _executor;
	
	/**
	 * One lock guards both the map and the pending id task, because id generation happens only
	 * inside registerOperation's write lock.
	 */
	private ReentrantReadWriteLock _lock                = new ReentrantReadWriteLock();
	
	private Lock                   _readLock            = _lock.readLock();
	
	private Lock                   _writeLock           = _lock.writeLock();
	
	private SignalingHashMap<String, Operation<?>> _currentOperations  = new SignalingHashMap<String, Operation<?>>();
	
	private FutureTask<String>     _uuidRequest         = null;
	
	private Callable<String>       _uuidCallable        = new Callable<String>()
	                                                    {
		                                                    @Override
		                                                    public String call() throws Exception
		                                                    {
			                                                    // Ids have the form "Native-" followed by a random
			                                                    // UUID in its standard text form.
			                                                    return("Native-" + UUID.randomUUID());
		                                                    }
	                                                    };
	
	// --------------------------------------------------------------------- constructor ------------------------------------------
	
	@Inject
	public OperationManager(BackgroundExecutor executor)
	{
		_executor = executor;
		
		// Generate the first operation ID in the background ahead of time.
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		
		_executor.execute(_uuidRequest);
	}
	
	
	// --------------------------------------------------------------------- public methods --------------------------------------
	
	public SignalingMap<String, Operation<?>> getCurrentOperations()
	{
		_readLock.lock();
		
		try
		{
			// The lock covers only fetching the reference; callers receive the live map itself,
			// and any reads they make after return run outside this lock.
			return(_currentOperations);
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	
	// --------------------------------------------------------------------- package private --------------------------------------
	
	void registerOperation(Operation<?> operation)
	{
		_writeLock.lock();
		
		try
		{
			// We lazily generate an operation id here.
			if (operation.getId() == null)
			{
				try
				{
					// If id generation fails, the exception is logged and the operation is still
					// put in the map with a null id.
					operation.setId(generateOperationId());
				}
				catch (InterruptedException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				}
				catch (ExecutionException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			
			_currentOperations.put(operation.getId(), operation);
		}
		finally
		{
			_writeLock.unlock();
		}
	}
	
	
	void operationComplete(Operation<?> operation)
	{
		_writeLock.lock();
		
		try
		{
			// Removal uses the operation's current id, so that id must match the one it was
			// registered under.
			_currentOperations.remove(operation.getId());
		}
		finally
		{
			_writeLock.unlock();
		}
	}
	
	// ------------------------------------------------------------------------ private methods --------------------------------
	
	private String generateOperationId() throws InterruptedException, ExecutionException
	
	{
		try
		{
			// Blocks until the background task finishes, so a task that is still running makes
			// registration wait while it holds the write lock.
			return(_uuidRequest.get());
		}
		finally
		{
			// We automatically start a background request for the next UUID.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			
			// The replacement task starts in finally, so even a failed or interrupted get leaves a
			// fresh task for the next caller.
			_executor.execute(_uuidRequest);
		}
	}
}
