/*
 * Runs tasks through a bound Android Service. While no service is held, execute queues each
 * runnable and starts at most one bind, guarded by the _connecting flag. Once _service is set,
 * each task is added to _runningTasks and handed to the service's own executor. The bind uses
 * BIND_AUTO_CREATE, and a refused bind throws IllegalStateException from inside execute after the
 * task has already been queued.
 */
package com.ey.performance.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor
{
	public static final class AndroidService extends Service
	{
		private Executor _executor;
		private Binder _binder;
		
		public class Binder extends android.os.Binder
		{
			
		}
		
		@Override
		public IBinder onBind(Intent intent) 
		{
			return _binder;
		}
		
		public void execute(Runnable runnable)
		{
			_executor.execute(runnable);
		}
	}
	
	private Context _context;
	private ServiceConnection _serviceConnection;
	private AndroidService _service;
	/**
	 * Set once a bind is requested, so later execute calls only queue instead of calling
	 * bindService again.
	 */
	private boolean _connecting;
	private BlockingQueue<Runnable> _queue;
	private Set<Runnable> _runningTasks;

	@Override
	public synchronized void execute(Runnable runnable) 
	{
		if (_service != null)
		{
			_runningTasks.add(runnable);
			_service.execute(runnable);
		}
		else
		{
			_queue.add(runnable);
			
			if (!_connecting)
				connectToAndroidService();
		}
	}

	private synchronized void connectToAndroidService()
	{
		// Re-checks the service under the same lock, so no bind is attempted when one is already
		// held.
		if (_service == null)
		{
			Intent intent = new Intent(_context, AndroidService.class);
			
			boolean connected = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
			
			if (!connected)
				throw new IllegalStateException("Unable to bind to background service!");
			
			_connecting = true;
		}
	}
}
