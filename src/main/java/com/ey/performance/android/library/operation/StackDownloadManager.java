/*
 * Coordinates folio downloads through a deque whose head is the download allowed to run. Any
 * download that becomes active pauses the current head and moves to the front. When the head
 * finishes, the next startable entry is resumed or started. Download signals drive a single
 * notification with id 0 that shows progress in tenths of a percent (0..1000). On the Samsung
 * marketplace an intent broadcast is sent in place of that notification. Activity lifecycle
 * callbacks track the resumed activity, so a finished download can open its folio automatically
 * while LibraryActivity is in front. Synchronizing on _downloadDeque guards the deque,
 * _currentActivity and _mostRecentlyDownloaded.
 */
package com.ey.performance.android.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.FolioOpenController;
import com.ey.performance.android.library.model.Marketplace;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.NotificationHelper;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {

	@Inject BackgroundExecutor _executor;
	@Inject FolioOpenController _folioOpenController;
	@Inject NotificationHelper _notificationHelper;
	@Inject FolioPreviewProvider _folioPreviewProvider;
	@Inject BitmapFactory _bitmapFactory;
	@Inject SettingsService _settingsService;
	/**
	 * Null until monitor() or the state-change handler creates it. The done and progress handlers
	 * use it without a null check, so one of those two must have run first.
	 */
	private Notification.Builder _notificationBuilder = null;
	/**
	 * -1 means nothing has been shown yet, which guarantees the first sendNotification() call
	 * differs from it. Example: 512 of 2048 bytes gives 250, shown as "25%".
	 */
	private int _notificationProgress = -1;
	private Folio _notificationFolio = null;

	private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
	/**
	 * Also serves as the lock for _currentActivity and _mostRecentlyDownloaded, since the
	 * lifecycle callbacks and signal handlers touch them together.
	 */
	private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
	/**
	 * Owner of the download most recently pushed to the front. tryOpenFolio() auto-opens only this
	 * folio, and any activity pause or resume clears it.
	 */
	private OperationOwner _mostRecentlyDownloaded = null;
	private Activity _currentActivity = null;
	private Resources _resources;
	private Context _context;

	@Inject
	public StackDownloadManager(Context context)
	{
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		((MainApplication)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

		// Seeded here because the lifecycle callbacks report only later transitions, not the
		// activity that is already resumed.
		_currentActivity = MainApplication.getCurrentActivity();

		_resources = context.getResources();
		_context = context;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}

	/**
	 * Clearing both means a download that finishes while no activity is in front does not
	 * auto-open its folio.
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		synchronized (_downloadDeque)
		{
			_currentActivity = null;
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (_downloadDeque)
		{
			_currentActivity = activity;
			// Resuming any activity also drops the pending auto-open target, even when returning
			// to the same activity.
			_mostRecentlyDownloaded = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Folio>> changes)
		{
			for (PropertyChange<Folio> change: changes)
			{
				// Reacts to any change of isViewable without checking the new value;
				// tryOpenFolio() applies the remaining conditions.
				if (change.getPropertyName().equals("isViewable"))
				{
					Folio folio = change.getChangedObject();

					DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);

					tryOpenFolio(folio);
				}
			}
		}
	};

	private void tryOpenFolio(Folio folio)
	{
		// Both _changeHandler and _doneHandler call this method. Clearing _mostRecentlyDownloaded
		// before opening means a folio is opened at most once per download.
		if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity)
		{
			if (_folioOpenController.canAutoOpenFolio(folio) && isOperationStartedFromNative(folio.getCurrentStateChangingOperation()))
			{
				_mostRecentlyDownloaded = null;

				_folioOpenController.openFolio(folio);
			}
		}
	}

	private boolean isOperationStartedFromNative(Operation<?> operation)
	{
		// A null operation or a null id counts as not native, so such downloads never auto-open.
		return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
	}

	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		@SuppressLint("NewApi")
		public void onDispatch(final Operation<FolioDownloadProgress> operation)
		{
			OperationState state = operation.getState();
			Throwable throwable = operation.getThrowable();
			// The cast assumes every operation reaching this handler is a BaseFolioDownload, which
			// holds because addSignalHandlers() is the only place this handler is attached.
			String folioName = ((BaseFolioDownload<FolioDownloadProgress>) operation).getFolioName();
			if (operation.getState().equals(OperationState.COMPLETED)) {
				Folio folio = (Folio) operation.getOwner();

				if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
				{
					Intent notificationIntent = new Intent(_context, FolioActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.putExtra("folioId", folio.getId());

					_notificationBuilder.setSmallIcon(R.drawable.ic_notification_complete);
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_downloaded));
					_notificationBuilder.setProgress(0, 0, false);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setOngoing(false);
					_notificationBuilder.setTicker(_resources.getString(R.string.notification_downloaded));
					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					_notificationBuilder.setAutoCancel(true);

					// build() is used from API 16 on, and getNotification() on older releases.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						_notificationHelper.managerNotify(0, _notificationBuilder.build());
					else
						_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
				}

				// 1000 is the full scale, so the broadcast reports 100.0.
				sendSamsungBroadcast((BaseFolioDownload<FolioDownloadProgress>) operation, 1000);
			}
			else
			{
				_notificationHelper.managerCancel(0);
				// Any end state other than COMPLETED removes the notification and rebroadcasts the
				// last recorded progress.
				sendSamsungBroadcast((BaseFolioDownload<FolioDownloadProgress>) operation, _notificationProgress);
			}

			if (throwable == null)
				DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
			else
				DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);

			synchronized (_downloadDeque)
			{
				// Only the head advances the queue. A finished download that is not at the head is
				// left in the deque.
				if (operation.equals(_downloadDeque.peek()))
				{
					BaseFolioDownload<FolioDownloadProgress> downloadOperation = (BaseFolioDownload<FolioDownloadProgress>) _downloadDeque.poll();

					removeSignalHandlers(downloadOperation);

					// Example: with [B, C] after A is polled, if B fails to start it is polled off
					// and C is tried; if C starts, the loop stops.
					while (!internalStart(_downloadDeque.peek()) && _downloadDeque.poll() != null) {
						// drop downloads that cannot be started; an empty deque makes poll() return null and ends the loop
					}
				}
			}

			// Runs after the queue has advanced, so the next download is already started when the
			// folio opens.
			if (state.equals(OperationState.COMPLETED))
			{
				Folio folio = (Folio) operation.getOwner();

				DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);

				tryOpenFolio(folio);
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		// One handler object serves every download, so this value is shared among them and resets
		// only when a different value arrives.
		private int _lastProgress = -1;

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation)
		{
			FolioDownloadProgress progress = operation.getProgress();
			// A zero total makes the double division give NaN, cast to 0, or Infinity, cast to
			// Integer.MAX_VALUE. sendNotification() clamps only the bar to 0..1000.
			int currentProgress = (int)(1000 * (double)progress.getBytesDownloaded() / progress.getTotalBytes());

			if (currentProgress != _lastProgress)
			{
				_lastProgress = currentProgress;

				Folio folio = (Folio) operation.getOwner();
				// A viewable folio gets a notification that opens it in FolioActivity. Otherwise
				// the plain ongoing layout is restored.
				if (folio != null && folio.isViewable())
				{
					Intent notificationIntent = new Intent(_context, FolioActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.putExtra("folioId", folio.getId());

					_notificationBuilder.setTicker(_resources.getString(R.string.folio_preview_downloading_folio));
					_notificationBuilder.setContentText(_resources.getString(R.string.folio_preview_downloading_folio));
					_notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

				}
				else
				{
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_content_text));
					_notificationBuilder.setOngoing(true);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker(null);
					_notificationBuilder.setContentIntent(null);
					_notificationBuilder.setSmallIcon(R.drawable.ic_notification);
				}

				_notificationBuilder.setContentInfo(((int)(currentProgress/10)) + "%");

				// The bar is indeterminate while the progress state comes before DOWNLOADING in
				// enum order.
				sendNotification((Folio) operation.getOwner(), currentProgress, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
	{
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> item)
		{
			// A finished operation needs no more state tracking. Its done and progress handlers
			// are removed separately by the done handler.
			if (item.isDone())
			{
				item.getStateChangeSignal().remove(_stateChangeHandler);
			}
			else
			{
				OperationState state = item.getState();
				String folioName = ((BaseFolioDownload<FolioDownloadProgress>) item).getFolioName();
				if (item.isActive())
				{
					synchronized (_downloadDeque)
					{
						BaseFolioDownload<Operation<FolioDownloadProgress>> priorityDownload = (BaseFolioDownload<Operation<FolioDownloadProgress>>) _downloadDeque.peek();

						// When the active item is already the head, this transition came from
						// internalStart(), so only a log line is needed.
						if (item.equals(_downloadDeque.peek()))
						{
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
						}
						else
						{
							DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);

							// Pausing the old head first detaches its handlers, so its pause
							// transition does not reach the progress or done handlers.
							internalPause(priorityDownload);

							// The removal keeps the deque free of duplicates before the item is
							// pushed to the front.
							if (_downloadDeque.contains((BaseFolioDownload<FolioDownloadProgress>) item))
								_downloadDeque.remove((BaseFolioDownload<FolioDownloadProgress>) item);
							_downloadDeque.addFirst((BaseFolioDownload<FolioDownloadProgress>) item);
							if (_notificationBuilder == null)
							{
								_notificationBuilder = _notificationHelper.getNewBuilder();
								_notificationBuilder.setSmallIcon(R.drawable.ic_notification);
							}
							addSignalHandlers((BaseFolioDownload<FolioDownloadProgress>) item);
							_mostRecentlyDownloaded = item.getOwner();
						}
					}
				}
				else if (item.isPaused())
				{
					DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);

					// Reference comparison: only the folio currently shown loses its notification
					// when its download pauses.
					if (_notificationFolio == item.getOwner())
					{
						_notificationHelper.managerCancel(0);
						sendSamsungBroadcast((BaseFolioDownload<FolioDownloadProgress>) item, _notificationProgress);
					}
				}
			}
		}
	};

	private boolean internalPause(BaseFolioDownload<?> item)
	{
		boolean successfullPause = false;
		if (item != null)
		{
			// The item is marked before it pauses, so the pause can be told apart from a user
			// pause. Handlers are detached first so the pause does not update the notification.
			item.trackPausedByAnotherDownload();
			removeSignalHandlers(item);
			successfullPause = item.pause();
		}
		return successfullPause;
	}

	private boolean internalStart(BaseFolioDownload<?> item)
	{
		boolean successfullStart = false;
		if (item != null)
		{
			// Handlers are attached before starting so that signals sent during start are caught.
			// They are removed again if the start fails.
			addSignalHandlers(item);
			if (item.isPaused())
			{
				successfullStart = item.resume();
			}
			else if (item.isCancelled())
			{
				// A cancelled item counts as started, so the loop in the done handler stops there
				// and leaves it at the head.
				successfullStart = true;
			}
			else
			{
				try
				{
					item.start(_executor);
					successfullStart = true;
				}
				catch (Operation.DoubleStartException e)
				{
					DpsLog.w(LOG_CAT, e, "Unexpected double start");
				}
			}

			if (!successfullStart)
				removeSignalHandlers(item);
		}
		return successfullStart;
	}

	/**
	 * Subscribes to completion, progress and owner-property changes. The owner must be a Folio, or
	 * the cast fails.
	 */
	private void addSignalHandlers(BaseFolioDownload<?> item)
	{
		((BaseFolioDownload<FolioDownloadProgress>) item).getWorkDoneSignal().add(_doneHandler);
		((BaseFolioDownload<FolioDownloadProgress>) item).getProgressSignal().add(_progressHandler);
		((Folio) ((BaseFolioDownload<FolioDownloadProgress>) item).getOwner()).getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers(BaseFolioDownload<?> item)
	{
		((BaseFolioDownload<FolioDownloadProgress>) item).getWorkDoneSignal().remove(_doneHandler);
		((BaseFolioDownload<FolioDownloadProgress>) item).getProgressSignal().remove(_progressHandler);
		((Folio) ((BaseFolioDownload<FolioDownloadProgress>) item).getOwner()).getChangedSignal().remove(_changeHandler);
	}

	@Override
	public void monitor(BaseFolioDownload<?> item)
	{
		// Done items are ignored. Every other item gets the state-change handler, but only an
		// active one takes over the head right away.
		if (!item.isDone())
		{
			DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", item.getState(), item.getFolioName());
			((BaseFolioDownload<Operation<FolioDownloadProgress>>)item).getStateChangeSignal().add(_stateChangeHandler);

			if (item.isActive())
				synchronized (_downloadDeque)
				{
					internalPause(_downloadDeque.peek());

					// Resetting to -1 forces sendNotification() below to post even if the new
					// download reports the same progress value as the last one.
					_notificationProgress = -1;

					Folio folio = item.getFolio();
					_notificationFolio = folio;
					_notificationBuilder = _notificationHelper.getNewBuilder();
					_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
					_notificationBuilder.setContentText(_resources.getString(R.string.notification_content_text));
					_notificationBuilder.setOngoing(true);
					_notificationBuilder.setContentInfo(null);
					_notificationBuilder.setTicker(null);
					_notificationBuilder.setContentIntent(null);
					_notificationBuilder.setSmallIcon(R.drawable.ic_notification);

					sendNotification(
							folio,
							(int)(1000 * (double)item.getProgress().getBytesDownloaded() / item.getProgress().getTotalBytes()),
							item.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()
					);

					_downloadDeque.addFirst(item);
					addSignalHandlers(item);
					_mostRecentlyDownloaded = item.getOwner();
				}
		}
	}


	@Override
	public void informOfArchive(Folio folio)
	{
		if(folio == _notificationFolio)
			_notificationHelper.managerCancel(0);
	}

	/**
	 * Works from the tail until the head is the only entry (compared by reference) or the deque is
	 * empty. Example: [A, B, C] loses C, then B. Removed downloads are detached, not paused or
	 * cancelled.
	 */
	@Override
	public void clearDownloadQueueExceptTop()
	{
		synchronized (_downloadDeque)
		{
			while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
			{
				removeSignalHandlers(_downloadDeque.removeLast());
			}
		}
	}

	/**
	 * Synchronized on this, not on the deque, so it can be called from inside the deque lock. A
	 * repeated progress value is skipped.
	 */
	@SuppressLint("NewApi")
	private synchronized void sendNotification(Folio folio, int progress, boolean isIndeterminate)
	{
		if (progress != _notificationProgress)
		{
			if (_notificationFolio != folio)
			{
				_notificationFolio = folio;
				_notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
			}

			if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
			{
				// Only this branch records the progress, so on the Samsung marketplace
				// _notificationProgress keeps the value set by monitor().
				_notificationProgress = progress;
				_notificationBuilder.setProgress(1000, Math.min(1000, Math.max(0, progress)), isIndeterminate);
				_notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(this._resources, R.drawable.ic_launcher));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					_notificationHelper.managerNotify(0, _notificationBuilder.build());
				else
					_notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
			}

			// The broadcast uses the folio's current state-changing operation, which may be null;
			// sendSamsungBroadcast() then does nothing.
			sendSamsungBroadcast((BaseFolioDownload<FolioDownloadProgress>) _notificationFolio.getCurrentStateChangingOperation(), progress);
		}
	}

	/**
	 * Acts only for a non-null item on the Samsung marketplace. Dividing by 10.0 turns tenths into
	 * a percent: 250 becomes 25.0 and -1 becomes -0.1.
	 */
	private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> item, int progress)
	{
		if (item != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
		{
			Folio folio =item.getFolio();

			Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
			intent.putExtra("productId", folio.getProductId());
			intent.putExtra("state", item.getState().toString());

			intent.putExtra("progress", progress / 10.0);

			MainApplication.getAppContext().sendBroadcast(intent);
		}
	}
}
