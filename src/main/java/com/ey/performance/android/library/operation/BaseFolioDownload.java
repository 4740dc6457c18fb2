/*
 * Downloads a folio one section at a time as a pausable, cancellable, persisted operation, and
 * leaves it to subclasses to decide which sections to fetch, how to start each one and what to
 * track. doWork runs on the operation's thread. It checks the network and folio compatibility,
 * then runs preDownload, which fetches the entitlement, the download allowance, the manifest and
 * the metadata in parallel on the background executor. It then loops with at most one active
 * section, sleeping on _workLock until a section ends or the state changes. Section operations
 * report back through _progressHandler, which adds their byte deltas to the folio progress, and
 * through _doneHandler, which records errors, requeues failed sections and wakes the loop. The
 * queue and the active set are serialized into a database column on each persist and restored
 * lazily on first access, so a stored download continues where it stopped.
 */
package com.ey.performance.android.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.distribution.EntitlementVerificationResponse;
import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.operation.exceptions.FolioDownloadException;
import com.ey.performance.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.NetworkUnavailableException;
import com.ey.performance.android.library.operation.exceptions.OperationException;
import com.ey.performance.android.library.operation.exceptions.SectionDownloadException;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.persistence.Persistable;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.persistence.PostConstruct;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.NotificationHelper;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.Version;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable,
		PostConstruct
{
	/**
	 * Filled by BaseFolioDownload$$InjectAdapter after construction, so none of these injected
	 * fields can be used inside the constructor.
	 */
	@Inject
	PersistenceUtils _persistenceUtils;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	DownloadManager _downloadManager;
	@Inject
	DistributionService _distributionService;
	@Inject
	NotificationHelper _notificationHelper;
	@Inject
	BitmapFactory _bitmapFactory;
	@Inject
	TrackerService _trackerService;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	AlertUtils _alertUtils;
	@Inject
	FileUtils _fileUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FolioXmlReader _folioXmlReader;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	PreferencesService _preferencesService;
	@Inject
	FolioPreviewProvider _folioPreviewProvider;
	/**
	 * Static, so BaseFolioDownload$$StaticInjection sets it once for the class rather than for
	 * each instance.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Base64 text holding the section queue and the active sections as written by persist;
	 * loadSerializedPersistenceData reads it back once.
	 */
	@DatabaseField(columnName = "serializedPersistenceData")
	protected String _serializedPersistenceData;

	/**
	 * Makes the restore of the two section collections happen once, and also serves as the monitor
	 * for that restore.
	 */
	private AtomicBoolean _haveLoadedQueues;
	/**
	 * Sections waiting to be downloaded; PriorityBlockingQueue polls them in Section's natural
	 * order, smallest first.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue;
	/**
	 * Capacity one, matching the processQueue rule of a single active section;
	 * ArrayBlockingQueue.add throws IllegalStateException when it is full.
	 */
	private final Collection<Section> _activeSections;

	/**
	 * Stored as a foreign key, so a row loaded from the database carries only the folio's id until
	 * _getFolio queries the full object.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;
	/**
	 * False after construction, so the first _getFolio reloads the folio by id; setFolio sets it
	 * to true, so a folio passed in directly is used as it is.
	 */
	private AtomicBoolean _haveLoadedFolio;

	/**
	 * Last progress seen from each section operation, so _progressHandler adds only the change
	 * since the previous report.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress;

	/**
	 * Error recorded by a section or by the network handler; checkForFailure pauses and rethrows
	 * it from the work loop, and resume clears it. It is serialized with the row.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Throwable _executionException = null;

	/**
	 * Monitor that doWork waits on between rounds; doMoreWork and cancel notify it.
	 */
	private final Object _workLock;
	/**
	 * Set by doMoreWork under _workLock, so a wake-up sent before doWork waits is not lost.
	 */
	private boolean _workPending = false;
	/**
	 * Keeps the database write in persist and the delete in unpersist from overlapping, since both
	 * run as separate background tasks.
	 */
	private final Object _persistenceLock;
	/**
	 * Set once by unpersist; after that, calls to persist queue no write.
	 */
	private final AtomicBoolean _unpersisted;

	/**
	 * True once preDownload has run to the end; doWork calls preDownload each round until then,
	 * and resume sets it back to false.
	 */
	protected boolean _preDownloadComplete;
	/**
	 * Entitlement response from preDownload; postDownload sends its download-complete nonce, so
	 * postDownload depends on a completed preDownload.
	 */
	protected EntitlementVerificationResponse _er;

	/**
	 * Held only while doWork runs and released in its finally block.
	 */
	private WifiManager.WifiLock _wifiLock = null;

	/**
	 * Guards _executionException between _doneHandler and checkForFailure.
	 */
	private final Object _exceptionLock = new Object();

	/**
	 * Registered only while doWork runs. On a metered network, unless the backwards-compatible
	 * mobile preference is on, it records an IOException and pauses; the loop then rethrows that
	 * error through checkForFailure.
	 */
	private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch(NetworkInfo networkInfo)
		{

			if (!_preferencesService.getBoolean(R.string.backwards_compatible_mobile_preference, false) && _networkUtils.isNetworkMetered())
			{
				// a metered network pauses the download unless the preference allows it
				_executionException = new IOException("Mimicking legacy switch from mobile to wifi network");

				pause();

			}
		}
	};

	/**
	 * Synchronized on the handler, so two reports cannot both read the same previous progress and
	 * count the same bytes twice.
	 */
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> downloadOperation)
		{
			long previouslyDownloaded;
			long previouslyExtracted;
			long previouslyValidated;

			BaseSectionDownload.Progress previousProgress = _operationProgress.get(downloadOperation);

			previouslyDownloaded = (previousProgress == null ? 0 : previousProgress.getBytesDownloaded());
			previouslyExtracted = (previousProgress == null ? 0 : previousProgress.getBytesExtracted());
			previouslyValidated = (previousProgress == null ? 0 : previousProgress.getBytesValidated());

			// Example: a section that last reported 300 downloaded bytes and now reports 500 adds
			// 200 to the folio total. A first report adds its full count, because no previous
			// entry exists.
			long newBytesDownloaded = downloadOperation.getProgress().getBytesDownloaded() - previouslyDownloaded;
			long newBytesExtracted = downloadOperation.getProgress().getBytesExtracted() - previouslyExtracted;
			long newBytesValidated = downloadOperation.getProgress().getBytesValidated() - previouslyValidated;

			FolioDownloadProgress newProgress = getProgress().cloneForUpdate(null, null,
					(getProgress().getBytesDownloaded() + newBytesDownloaded),
					(getProgress().getBytesExtracted() + newBytesExtracted),
					(getProgress().getBytesValidated() + newBytesValidated), null);

			// Keeps a clone as the baseline for the next delta.
			_operationProgress.put(downloadOperation, downloadOperation.getProgress().clone());

			// The folio totals are published only while this download is ACTIVE.
			if (OperationState.ACTIVE.equals(getState())) updateDownloadProgress(newProgress);
		}
	};

	/**
	 * Called when a section operation finishes, whether it succeeded or failed.
	 */
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>()
	{
		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> downloadOperation)
		{

			synchronized(_exceptionLock)
			{
				// Only a non-null error overwrites the field, so a success never clears an earlier
				// failure.
				if(downloadOperation.getThrowable() != null)
					_executionException = downloadOperation.getThrowable();
			}

			// Detaches both handlers; watchOperation attaches them again if the section's
			// operation is resumed.
			downloadOperation.getWorkDoneSignal().remove(_doneHandler);
			downloadOperation.getProgressSignal().remove(_progressHandler);

			// The section leaves the active set when no error is recorded or its failure is
			// terminal. After a recoverable error it stays active, so processQueue resumes its
			// operation after a resume.
			if (downloadOperation.isFailureTerminal() || _executionException == null)
			{
				_getActiveSections().remove(((BaseSectionDownload) downloadOperation).getSection());
				_operationProgress.remove(downloadOperation);

				// With an error recorded, the section goes back into the queue, so a later resume
				// starts it again.
				if (_executionException != null) _getSectionQueue().add((Section) downloadOperation.getOwner());
			}

			// The subclass hook runs before the loop is woken.
			onSectionDownloadDone(downloadOperation);
			doMoreWork();
		}
	};

	public BaseFolioDownload()
	{
		super(true);

		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;

		_haveLoadedQueues = new AtomicBoolean(false);
		_sectionQueue = new PriorityBlockingQueue<Section>();
		_activeSections = new ArrayBlockingQueue<Section>(1);

		_haveLoadedFolio = new AtomicBoolean(false);
		_operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
		_executionException = null;
		_workLock = new Object();
		_persistenceLock = new Object();
		_unpersisted = new AtomicBoolean(false);

		_preDownloadComplete = false;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// A download stored as CANCELLED is finished in the background: its folio is reset and it
		// is completed as discarded, which also deletes its row through unpersist.
		if (getState().equals(OperationState.CANCELLED))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					_getFolio().reset(_key);

					try
					{
						triggerCompletion(true);
					}
					catch (OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
	}

	/**
	 * Marks the folio as loaded, so _getFolio never replaces it with a database copy, and makes
	 * the folio this operation's owner.
	 */
	public void setFolio(Folio folio)
	{
		this._folio = folio;
		this._haveLoadedFolio.set(true);
		setOwner(folio);
	}

	@Override
	public FolioDownloadProgress getProgress()
	{
		// Builds the progress lazily under _progressLock, so the first caller rebuilds the totals
		// from the installed and active sections.
		synchronized (_progressLock)
		{
			if (super.getProgress() == null) resetProgress();
			return (FolioDownloadProgress) super.getProgress();
		}
	}

	@Override
	public void doWork() throws Throwable
	{
		try
		{
			_downloadManager.monitor(this);

			synchronized (_isFailureTerminalLock)
			{
				_isFailureTerminal = false;
			}

			acquireWifiLock(); // keeps the wifi radio awake during the download

			// Network monitoring and the handler are undone in the finally block, so every run
			// that starts them also stops them.
			_networkUtils.monitorNetworkState();
			_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

			if (!_networkUtils.isOnline())
				throw new NetworkUnavailableException();

			if (_getFolio() == null) throw new IllegalStateException("setFolio was never called for FolioDownload");

			if (!_getFolio().isCompatible())
				throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
						"Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion()
								+ ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");

			// The row is stored before any download work, so an interrupted download can be
			// restored from it.
			persist();
			checkForInterruption(false);

			_getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

			// A volume id that is already set is kept, so a resumed download stays on the same
			// storage; a new download takes the currently selected location.
			if (_getFolio().getVolumeId() == null)
			{
				_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
			}
			else
			{
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
			}

			long start = System.currentTimeMillis();

			// The loop ends only when pre-download has completed and both the queue and the active
			// set are empty. Example: with one section, the first round runs preDownload, starts
			// the section and waits until _doneHandler wakes it. The next check finds both
			// collections empty, and the loop exits.
			while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0)
			{
				preDownloadIfNecessary();

				if (_preDownloadComplete)
				{
					// A PausedException only ends this round; the wait and checkForInterruption
					// below decide what happens next.
					try
					{
						processQueue();
					}
					catch (PausedException pausedException)
					{
					}
				}

				// Waits only while pre-download is unfinished or a section is running; otherwise
				// the loop condition is checked again at once.
				if (!_preDownloadComplete || !_getActiveSections().isEmpty())
				{
					synchronized (_workLock)
					{
						// Checking _workPending first means a section that finishes between
						// processQueue and this point does not leave the thread asleep.
						if (!_workPending) _workLock.wait(); // wait forever - doMoreWork will notify this lock when there is work to do
						_workPending = false;
					}
				}

				// After waking, a pause or cancel is handled first, then any recorded section or
				// network error is rethrown.
				checkForInterruption();

				checkForFailure();
			}

			postDownload();

			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), System.currentTimeMillis() - start);
		}
		catch (Throwable throwable)
		{
			// Shows any user-facing alert, then rethrows so the caller still sees the original
			// failure.
			handleDownloadException(throwable);
			throw throwable;
		}
		finally
		{
			releaseWifiLock();
			_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
			_networkUtils.stopMonitoringNetworkState();
		}
	}

	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException
	{
		// A pause during pre-download is swallowed and leaves _preDownloadComplete false, so the
		// next round tries again once the loop is woken.
		if (!_preDownloadComplete)
		{
			try
			{
				preDownload();
			}
			catch (PausedException e)
			{
			}
		}
	}

	/**
	 * Shows the user-facing message of a ViewerException in an alert while the library is in front.
	 */
	private void handleDownloadException(Throwable throwable)
	{
		if (throwable instanceof ViewerException)
		{
			final ViewerException viewerException = (ViewerException) throwable;

			if (viewerException.getUserFacingErrorMessage() != null)
			{
				// Alert failures are swallowed so they never replace the download error that
				// doWork rethrows.
				try
				{
					Activity activity = MainApplication.getCurrentActivity();

					// Shown only while the current activity is the library screen and it has not
					// turned native alerts off.
					if (activity instanceof LibraryActivity && !((LibraryActivity)activity).shouldDisableNativeAlert())
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								String message = viewerException.getUserFacingErrorMessage();

								try
								{
									AlertDialog.Builder builder = _alertUtils.createAlertBuilder();

									if (builder != null)
									{
										builder.setMessage(message);
										builder.setNegativeButton(R.string.alert_dialog_ok, null);

										AlertDialog alert = builder.create();

										// Looked up again on the UI thread, because the user may
										// have left the library screen after the task was posted.
										Activity activity = MainApplication.getCurrentActivity();
										
										if(activity instanceof LibraryActivity) alert.show();
									}
								}
								catch (Throwable ignored)
								{
								}
							}
						});
					}
				}
				catch (Throwable ignored)
				{
				}
			}
		}
	}

	@Override
	public boolean cancel()
	{
		if (!super.cancel()) return false;

		// Cancels the running section operations before waking doWork.
		for (Section section : _getActiveSections())
		{
			Operation sectionOperation = section.getCurrentStateChangingOperation();

			if (sectionOperation != null) sectionOperation.cancel();
		}

		// Wakes the waiting loop, so it sees the cancellation instead of sleeping until a section
		// ends.
		synchronized (_workLock)
		{
			_workLock.notifyAll();
		}

		return true;
	}

	@Override
	public boolean suspend()
	{
		if (!super.suspend()) return false;

		// Passes the suspend on to the active section operations; unlike cancel, it does not wake
		// doWork.
		for (Section section : _getActiveSections())
		{
			Operation sectionOperation = section.getCurrentStateChangingOperation();

			if (sectionOperation != null) sectionOperation.suspend();
		}

		return true;
	}

	@Override
	public boolean pause()
	{
		// Tracked as a plain pause only when no error is recorded; pauses caused by errors are
		// tracked as recoverable errors in checkForFailure.
		if (_executionException == null)
			trackPaused();

		if (!super.pause()) return false;

		DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

		for (Section section : _getActiveSections())
		{
			Operation sectionOperation = section.getCurrentStateChangingOperation();

			if (sectionOperation != null) sectionOperation.pause();
		}

		// Stores the current queues only if the operation has started.
		persistIfStarted();

		return true;
	}

	@Override
	public boolean resume()
	{
		_preDownloadComplete = false; // In the case where this has failed on predownload, this resets to allow it to succeed upon retry
		// Cleared before the state changes, so the first checkForFailure after resuming does not
		// pause again.
		_executionException = null;

		if (!super.resume()) return false;

		DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

		FolioDownloadProgress progress = (FolioDownloadProgress) getProgress();
		// The state stays QUOTA_PENDING until preDownload sets METADATA.
		progress = (FolioDownloadProgress) progress.cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING);
		updateProgress(progress);

		persistIfStarted();
		// Wakes the waiting loop, which then runs preDownload again because _preDownloadComplete
		// was reset.
		doMoreWork();

		return true;
	}

	public boolean addSection(Section section)
	{
		// Returns false for a section outside this folio or one the subclass skips.
		if (!_getFolio().getSections().values().contains(section) || !shouldDownloadSection(section)) return false;

		synchronized (_getSectionQueue())
		{
			boolean added = _getSectionQueue().add(section);

			// Example: with 1000 requested bytes, adding a 250-byte section raises the total to
			// 1250.
			updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());

			persistIfStarted();

			return added;
		}
	}

	/**
	 * Persists the FolioDownload in the background, unless it has already been unpersisted.
	 */
	public void persist() throws SQLException
	{
		if (!_unpersisted.get())
		{
			// The write runs on the executor, so callers never see its errors, which are only
			// logged.
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

					// Index 0 is the queue and index 1 the active set;
					// loadSerializedPersistenceData reads them back in the same order.
					ArrayList<Collection<Section>> collectionsToPersist = new ArrayList<Collection<Section>>(2);
					collectionsToPersist.add(0, _getSectionQueue());
					collectionsToPersist.add(1, _getActiveSections());

					try
					{
						_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collectionsToPersist);
					}
					catch (IOException ioException)
					{
						DpsLog.e(DpsLogCategory.DOWNLOAD, ioException,
								"There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
					}

					// Serialization happens outside the lock; only the database write is kept
					// apart from unpersist.
					synchronized (_persistenceLock)
					{
						try
						{
							@SuppressWarnings("unchecked")
							Dao<T, String> dao = (Dao<T, String>) BaseFolioDownload.this.getInternalDao();
							// createOrUpdate inserts the row on the first persist and updates it
							// afterwards.
							dao.createOrUpdate((T) BaseFolioDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
						}
					}
				}
			});
		}
	}

	/**
	 * Removes the FolioDownload from the database in the background; afterwards it is no longer persisted.
	 */
	public void unpersist() throws SQLException
	{
		// getAndSet lets the delete be queued only once, however often unpersist is called.
		if (!_unpersisted.getAndSet(true))
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_persistenceLock)
					{
						try
						{
							@SuppressWarnings("unchecked")
							Dao<T, String> dao = (Dao<T, String>) BaseFolioDownload.this.getInternalDao();
							dao.delete((T) BaseFolioDownload.this);
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
						}
					}
				}
			});
		}
	}

	public Folio getFolio()
	{
		return _getFolio();
	}

	/**
	 * Loads the folio from the database on first access.
	 *
	 * @return the folio
	 */
	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio)
		{

			// Only the first call queries. A null result from the database leaves _folio null; on
			// SQLException the flag stays set and the id-only folio is returned from then on.
			if (!_haveLoadedFolio.getAndSet(true))
			{
				try
				{
					setFolio((Folio) Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}

		return _folio;
	}

	@Override
	protected void cleanUp()
	{
		try
		{
			persist(); //persist the download operation when cleaning it up if it's in download complete, error, cancelled, or whatever state.
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
		}

		// Resets the folio under this operation's key after the persist has been queued.
		_getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean discarded) throws OperationException
	{
		super.triggerCompletion(discarded);

		if (getState() == OperationState.CANCELLED) trackCancel();

		// The row is deleted unless the download failed with a recoverable error and was not
		// discarded; in that case it is kept so the download can be resumed later.
		if (discarded || getState() != OperationState.FAILED || isFailureTerminal())
		{
			try
			{
				unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	protected PriorityBlockingQueue<Section> _getSectionQueue()
	{
		// Each access restores the persisted sections first, so callers never see the collection
		// before its saved contents are loaded.
		loadSerializedPersistenceData();
		return _sectionQueue;
	}

	protected Collection<Section> _getActiveSections()
	{
		loadSerializedPersistenceData();
		return _activeSections;
	}

	private void loadSerializedPersistenceData()
	{
		synchronized (_haveLoadedQueues)
		{
			if (!_haveLoadedQueues.getAndSet(true))
			{
				try
				{
					// A null or empty column means nothing has been stored yet, and both
					// collections stay empty.
					if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0)
					{
						byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
						ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
						ObjectInputStream stream = new ObjectInputStream(byteStream);

						// Persisted sections are resolved back to Section objects by id through
						// the Section table.
						Queryable<Section> sectionResolver = new Queryable<Section>()
						{
							@SuppressWarnings("unchecked")
							@Override
							public Section queryForId(String id) throws SQLException
							{
								return (Section) Section.getDao().queryForId(id);
							}
						};

						// Read in the order persist wrote them: the queue first, then the active
						// set.
						_persistenceUtils.readPersistedObjectCollection(stream, _sectionQueue, sectionResolver);
						_persistenceUtils.readPersistedObjectCollection(stream, _activeSections, sectionResolver);

						stream.close();
					}
				}
				catch (IOException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}

	private void acquireWifiLock()
	{
		Context context = MainApplication.getAppContext();
		if (context != null)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager != null)
			{
				// A new lock is created for each run and tagged with the download log category's
				// name.
				_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());

				if (!_wifiLock.isHeld()) _wifiLock.acquire();
			}
		}
	}

	private void releaseWifiLock()
	{
		if (_wifiLock != null && _wifiLock.isHeld()) _wifiLock.release();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException,
			IOException
	{

		// The interruption checks throughout pre-download let a pause or cancel stop it between
		// network calls.
		checkForInterruption(true);

		// Each check is wrapped as a FutureTask so it can run on the executor while this thread
		// collects the results in a fixed order.
		Callable<Boolean> verifyDownloadAllowedCallable = new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				return _distributionService.verifyDownloadAllowed();
			}
		};

		FutureTask<Boolean> verifyDownloadAllowedCallableFuture = new FutureTask<Boolean>(verifyDownloadAllowedCallable);

		Callable<EntitlementVerificationResponse> verifyEntitlementCallable = new Callable<EntitlementVerificationResponse>()
		{
			@Override
			public EntitlementVerificationResponse call() throws Exception
			{
				return _distributionService.verifyEntitlement(_getFolio());
			}
		};

		FutureTask<EntitlementVerificationResponse> verifyEntitlementFuture = new FutureTask<EntitlementVerificationResponse>(verifyEntitlementCallable);

		Callable<FolioDownloadException> checkMinimumFormatVersionCallable = new Callable<FolioDownloadException>()
		{
			@Override
			public FolioDownloadException call() throws Exception
			{
				final Version formatVersion = _folio.getFormatVersion();

				if (formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
					return new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
							"Attempting to download a " + _folio + "which format version (" + formatVersion + ") is smaller than the min version("
									+ MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");

				StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());

				if(location == null || !location.canWrite())
					return new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");

				// Measures the free space on the volume that holds the folio's root directory.
				final StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
				final long availableBytes;

				// Before API 18 the int getters are widened to long before multiplying. Example:
				// 3,000,000 blocks of 4096 bytes is 12,288,000,000 bytes, which is beyond int
				// range.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
					availableBytes = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
				else availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

				// The problem is returned rather than thrown, so preDownload rethrows it on its
				// own thread; null means every check passed.
				return (availableBytes < _getFolio().getDownloadSize()) ? new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download "
						+ _getFolio()) : null;
			}
		};

		final FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
		final FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();

		FutureTask<FolioDownloadException> checkMinimumFormatVersionFuture = new FutureTask<FolioDownloadException>(checkMinimumFormatVersionCallable);

		// Entitlement, download allowance, manifest and metadata start together; the format and
		// space check waits until the entitlement response has updated the folio.
		_executor.execute(verifyEntitlementFuture);
		_executor.execute(verifyDownloadAllowedCallableFuture);
		_executor.execute(manifestFuture);
		_executor.execute(metadataFuture);

		try
		{
			// The allowance is checked first, so a publisher with no downloads left fails before
			// the entitlement result is used.
			boolean downloadAllowed = verifyDownloadAllowedCallableFuture.get();

			if (!downloadAllowed)
				throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
								"It appears that this publisher account has run out of downloads.");

			checkForInterruption(true);

			_er = verifyEntitlementFuture.get();

			checkForInterruption(true);

			if (_er == null)
				throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
								"The entitlement provided for the " + _getFolio() + " does not appear to be valid");

			_getFolio().updateWith(_key, _er.folioDescriptor);

			// Starts only now, so the format version and volume it checks come from the server's
			// folio descriptor.
			_executor.execute(checkMinimumFormatVersionFuture);

			checkForInterruption(true);

			final FolioDownloadException formatVersionException = checkMinimumFormatVersionFuture.get();

			if (formatVersionException != null) throw formatVersionException;

			checkForInterruption(true);

			long totalDownloadSize = 0;
			for (Section section : _getSectionQueue())
				totalDownloadSize += section.getDownloadSize();

			// The total size comes from the folio. The requested total is set from the queued
			// sections only if nothing set it earlier: queued sections of 300 and 200 bytes give
			// 500, while a total built by addSection is kept.
			updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
					(getProgress().getTotalRequestedBytes() <= 0 ? totalDownloadSize : null), null, null, null, FolioDownloadProgress.State.METADATA));

			trackStartResume();

			FolioDescriptor manifestDescriptor = manifestFuture.get();

			checkForInterruption(true);

			// A null manifest is tracked and thrown as a failure.
			if (manifestDescriptor == null)
			{
				ManifestRetrievalFailedException manifestRetrievalFailedException = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(manifestRetrievalFailedException);
				throw manifestRetrievalFailedException;
			}

			_getFolio().updateWith(_key, manifestDescriptor);

			// The manifest gives the sections. The queue is filled only on a fresh start, so restored or resumed
			// queues are kept. Filtering by shouldDownloadSection happens when a section is polled.
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty())
			{
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}

			checkForInterruption(true);

			// Metadata is awaited last, after the manifest has filled the queue.
			FolioDescriptor metadataDescriptor = metadataFuture.get();

			checkForInterruption(true);

			if (metadataDescriptor == null)
			{
				MetadataRetrievalFailedException metadataRetrievalFailedException = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(metadataRetrievalFailedException);
				throw metadataRetrievalFailedException;
			}

			_getFolio().updateWith(_key, metadataDescriptor);

		}
		catch (ExecutionException exception)
		{
			// Only the three known causes are tracked and rethrown; any other cause is logged, and
			// pre-download continues with the steps below.
			Throwable cause = exception.getCause();

			if (cause instanceof IllegalArgumentException)
			{
				trackFailure(cause);
				throw (IllegalArgumentException) cause;
			}
			else if (cause instanceof ManifestRetrievalFailedException)
			{
				trackFailure(cause);
				throw (ManifestRetrievalFailedException) cause;
			}
			else if (cause instanceof MetadataRetrievalFailedException)
			{
				trackFailure(cause);
				throw (MetadataRetrievalFailedException) cause;
			}

			DpsLog.e(DpsLogCategory.DOWNLOAD, exception, "Caught unexpected pre-download exception");
		}

		checkForInterruption(true);

		// The folio is saved in the background; failures are only logged.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					_getFolio().persist();
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
				}
			}
		});

		// An override of preDownloadExtra must still set _preDownloadComplete, or doWork keeps
		// calling preDownload on every round.
		preDownloadExtra();

	}

	/**
	 * Default end of pre-download: moves the progress to DOWNLOADING and lets doWork start
	 * processing the queue.
	 */
	protected void preDownloadExtra()
	{
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;
	}

	/**
	 * Only builds the task; preDownload starts it on the executor together with the other checks.
	 */
	private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException
	{
		Callable<FolioDescriptor> retrieveManifestCallable = new Callable<FolioDescriptor>()
		{
			@Override
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveManifest(_folio);
			}
		};

		return new FutureTask<FolioDescriptor>(retrieveManifestCallable);
	}

	/**
	 * Only builds the task; preDownload starts it on the executor and waits for it last.
	 */
	private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException
	{
		Callable<FolioDescriptor> retrieveMetadataCallable = new Callable<FolioDescriptor>()
		{
			@Override
			public FolioDescriptor call() throws Exception
			{
				return _distributionService.retrieveMetadata(_folio);
			}
		};

		return new FutureTask<FolioDescriptor>(retrieveMetadataCallable);
	}

	/**
	 * Reports completion with the nonce from the entitlement response. A refusal fails the
	 * download before the folio is marked installed and viewable.
	 */
	protected void postDownload() throws FolioDownloadException
	{
		updateProgressState(FolioDownloadProgress.State.NONCE);

		if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce))
		{
			throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
		}

		updateProgressState(FolioDownloadProgress.State.COMPLETED);

		trackComplete();

		_getFolio().setInstalled(_key, true);
		_getFolio().setViewable(_key, true);
	}

	private void processQueue() throws InterruptedException
	{
		checkForInterruption(true);

		// Synchronized on this, so two rounds cannot start sections at the same time.
		synchronized (this)
		{
			// restart or resume the sections that are already active
			if (!_getActiveSections().isEmpty())
			{
				for (Section section : _getActiveSections())
				{
					Operation operation = section.getCurrentStateChangingOperation();

					// With no operation, the section has never started. A paused operation is
					// watched again and resumed, and a running one only needs its handlers
					// attached again, as after a restore.
					if (operation == null)
					{
						downloadSection(section);
					}
					else if (!operation.isActive())
					{
						watchOperation(section);
						operation.resume();
					}
					else
					{
						watchOperation(section);
					}
				}
			}

			while (_getActiveSections().size() < 1) // one section at a time
			{
				Section section;

				synchronized(_getSectionQueue())
				{
					// poll returns null on an empty queue, which ends the round.
					section = _getSectionQueue().poll();
				}

				if (section == null) return;

				// A skipped section is dropped from the queue, not put back.
				if (!shouldDownloadSection(section)) continue;

				// Added to the active set before its operation starts, so _doneHandler always
				// finds it there.
				_getActiveSections().add(section);

				Operation operation = section.getCurrentStateChangingOperation();

				if (operation != null)
				{
					watchOperation(section);
					operation.resume();
				}
				else
				{
					downloadSection(section);
				}
			}
		}

		try
		{
			// The changed queues are stored after the lock is released.
			persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
		}
	}

	protected void watchOperation(Section section)
	{
		Operation sectionOperation = section.getCurrentStateChangingOperation();

		// Only BaseSectionDownload operations are watched; the others send no progress and do not
		// wake doWork when they end.
		if (sectionOperation instanceof BaseSectionDownload)
		{
			BaseSectionDownload sectionDownload = (BaseSectionDownload) sectionOperation;
			sectionDownload.getProgressSignal().add(_progressHandler);
			sectionDownload.getWorkDoneSignal().add(_doneHandler);
		}
	}

	private void doMoreWork()
	{
		synchronized (_workLock)
		{
			_workPending = true;
			// notify is enough here because only the doWork thread waits on this lock.
			_workLock.notify();
		}
	}

	private void updateDownloadProgress(DownloadProgress newProgress)
	{
		synchronized (_progressLock)
		{
			// Only the totals and byte counts are passed; the requested-bytes and state arguments
			// are null.
			updateProgress(getProgress().cloneForUpdate(
					newProgress.getTotalBytes(),
					null,
					newProgress.getBytesDownloaded(),
					newProgress.getBytesExtracted(),
					newProgress.getBytesValidated(),
					null));
		}
	}

	protected void updateProgressState(FolioDownloadProgress.State state)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
		}
	}

	protected void updateRequestedBytesProgress(long totalRequestedBytes)
	{
		synchronized (_progressLock)
		{
			updateProgress(getProgress().cloneForUpdate(null, totalRequestedBytes, null, null, null, null));
		}
	}

	private void checkForFailure() throws Throwable
	{
		// A FAILED state while this thread is still running is reported as an
		// IllegalStateException.
		if (getState() == OperationState.FAILED)
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");

		synchronized (_exceptionLock)
		{
			// A recorded section or network error pauses the download, is tracked as recoverable
			// and is rethrown, which ends doWork with that error.
			if (_executionException != null)
			{
				pause();
				trackRecoverableError(_executionException);
				throw _executionException;
			}
		}
	}

	private void resetProgress()
	{
		// Rebuilds the downloaded bytes from the active section operations plus every installed
		// section. Example: an installed 400-byte section and an active one at 150 bytes give 550.
		FolioDownloadProgress newProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());

		long bytesDownloaded = 0;

		for (Section section : _getActiveSections())
		{
			section.associateFolio(_getFolio());

			if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload)
			{
				BaseSectionDownload operation = (BaseSectionDownload) section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress sectionProgress = operation.getProgress();
				bytesDownloaded += sectionProgress.getBytesDownloaded();
				// Stored as the baseline for _progressHandler, so the operation's next report adds
				// only new bytes.
				_operationProgress.put(operation, sectionProgress);
			}
		}

		for (Section section : _getFolio().getSections().values())
		{
			if (section.isInstalled()) bytesDownloaded += section.getDownloadSize();
		}

		newProgress.setBytesDownloaded(bytesDownloaded);
		setProgress(newProgress);
	}

	protected void persistIfStarted()
	{
		// No write happens before the operation has started.
		if (_started.get())
		{
			try
			{
				persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	/**
	 * Tracking hooks called from this class: trackStartResume when preDownload's checks pass,
	 * trackPaused from pause, trackRecoverableError from checkForFailure, trackFailure for
	 * pre-download errors, trackComplete from postDownload and trackCancel from triggerCompletion.
	 */
	protected abstract void trackStartResume();

	protected abstract void trackRecoverableError(Throwable executionException);

	protected abstract void trackPaused();

	protected abstract void trackPausedByAnotherDownload();

	protected abstract void trackFailure(Throwable exception);

	protected abstract void trackComplete();

	protected abstract void trackCancel();

	/**
	 * Called from _doneHandler for every finished section, before the work loop is woken.
	 */
	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> downloadOperation);

	/**
	 * Consulted both by addSection and when processQueue polls a section.
	 */
	protected abstract boolean shouldDownloadSection(Section section);

	/**
	 * Starts a section that has no operation yet; unless watchOperation is called on it,
	 * _doneHandler never fires for it and doWork is not woken when it ends.
	 */
	protected abstract void downloadSection(Section section);

	/**
	 * DAO that persist and unpersist use, casting this object to T.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;

	public String getFolioName()
	{
		// Joins the magazine title, product id and issue id with ": ".
		return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
	}
}
