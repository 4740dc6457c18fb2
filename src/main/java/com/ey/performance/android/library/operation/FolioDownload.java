/*
 * Downloads a folio section by section as a stored operation. It starts a SectionDownload for each
 * section not yet installed and reports start, resume, pause, cancel, failure and completion to
 * the tracker service. Callers can ask for an article to be fetched first. That request goes
 * straight to the active SectionDownload for the article's section, or waits in a queue that is
 * flushed into the first section's download once pre-download work ends. When a watched section
 * download signals that its priority content is done, the folio is marked viewable and saved on
 * the background executor. _lastPrioratized, the pending queue and _preDownloadComplete carry this
 * state between calls.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.analytics.AnalyticsFolioDownloadErrorType;
import com.ey.performance.android.analytics.AnalyticsFolioDownloadPathingState;
import com.ey.performance.android.analytics.PurchaseType;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.exceptions.FolioDownloadException;
import com.ey.performance.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.SectionDownloadException;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.persistence.ModelObjectCache;
import com.ey.performance.android.signal.Signal;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

	private static Dao<FolioDownload, String> _dao = null;

	/**
	 * the last Article instance that was prioritized.
	 */
	private Article _lastPrioratized = null;

	/**
	 * Holds articles requested before a section download could take them, oldest first and without
	 * duplicates. Access is guarded by synchronizing on the queue itself.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			// Once the folio is viewable, further signals change nothing.
			if (_getFolio().isViewable() == false) {
				_getFolio().setViewable(_key, true);

				final Folio folioToPersist = _getFolio();
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						try {
							folioToPersist.persist();
						}
						catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};
				// The database write runs on the executor instead of in the signal dispatch.
				// Errors there are only logged.
				_executor.execute(runnable);

			}
		}
	};

	public static Dao<FolioDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}
		return _dao;
	}

	@Override
	public void postConstruct() {
		// Only an instance that already has an id is registered under that id in the DAO's object
		// cache. This happens before the base setup runs.
		if (getId() != null) {
			try {
				ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
				objectCache.silentPut(FolioDownload.class, getId(), this);
			}
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
			}
		}
		super.postConstruct();
	}

	public boolean prioritizeArticle(Article article) {
		boolean sectionDownloadPriorityMode = false;

		// Asking again for the last prioritized article returns true and does no further work.
		if (article == _lastPrioratized) {
			sectionDownloadPriorityMode = true;
		} else if (_getFolio().isViewable()) {
			// The direct path needs three things: pre-download work is done, the article's section
			// is among the active ones, and that section has an active SectionDownload. If any of
			// these fails, the article is queued instead.
			if (_preDownloadComplete) {
				Section section = article.getSection();
				if (_getActiveSections().contains(section)) {
					Operation operation = section.getCurrentStateChangingOperation();
					if (operation instanceof SectionDownload && operation.isActive()) {
						_lastPrioratized = article;
						SectionDownload sectionDownload = (SectionDownload) operation;
						sectionDownload.reprioritizeArticle(article);
						return true;
					}
				}
			}

			synchronized (_pendingPrioritizedArticleQueue) {
				// Removing before adding moves a repeated article to the tail. With the queue [A,
				// B], prioritizing A leaves [B, A], so A is applied last.
				_pendingPrioritizedArticleQueue.remove(article);
				_pendingPrioritizedArticleQueue.add(article);
			}
			sectionDownloadPriorityMode = true;
		}

		return sectionDownloadPriorityMode;
	}

	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void preDownloadExtra() {
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;

		// The first section in the active set's iteration order takes all pending articles. With
		// no active sections the queue is left untouched for later.
		if (_getActiveSections().size() > 0) {
			SectionDownload initialSectionDownload = (SectionDownload) _getActiveSections().toArray(new Section[] {})[0].getCurrentStateChangingOperation();
			prioritizePendingArticles(initialSectionDownload);
		}
	}

	@Override
	protected boolean shouldDownloadSection(Section section) {
		// Only sections not yet installed are fetched.
		return !section.isInstalled();
	}

	@Override
	protected void downloadSection(Section section) {
		Operation operation = _operationFactory.createSectionDownload(section);
		// Watching happens before start, so the priority handler is already attached when the
		// download begins.
		watchOperation(section);
		try {
			operation.start(_executor);
		}
		catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	@Override
	protected void watchOperation(Section section) {
		super.watchOperation(section);
		Operation operation = section.getCurrentStateChangingOperation();
		// addOnce means the handler runs at most once for each section download.
		if (operation instanceof SectionDownload) {
			((SectionDownload) operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> download) {
	}

	/**
	 * Applies queued articles in order, so the newest request is reprioritized last and recorded
	 * as _lastPrioratized. The queue is cleared even when initialDownload is null, which drops
	 * those requests.
	 */
	private void prioritizePendingArticles(SectionDownload initialDownload) {
		synchronized (_pendingPrioritizedArticleQueue) {
			if (!_pendingPrioritizedArticleQueue.isEmpty()) {
				if (initialDownload != null) {
					for (Article article : _pendingPrioritizedArticleQueue) {
						initialDownload.reprioritizeArticle(article);
					}

					_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
				}
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}

	@Override
	protected void trackStartResume() {
		Folio folio = _getFolio();
		// No active sections and zero downloaded bytes count as a fresh start. In that case the
		// entitlement type is worked out and stored on the folio before the start event. Any other
		// state is reported as a resume.
		if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) {
			PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

			_trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), purchaseType, folio.getSubscriberId(), folio.getSubscriberType());
		}
		else {
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}

	@Override
	protected void trackComplete() {
		Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
				folio.getSubscriberId(), folio.getSubscriberType());
	}

	@Override
	protected void trackFailure(Throwable throwable) {
		// Metadata and manifest failures are split by error code. Network unavailable maps to
		// NETWORK_ERROR, server or parse errors map to FULFILLMENT_ERROR and any other code maps
		// to VIEWER_ERROR. Every other throwable is reported as VIEWER_ERROR.
		if (throwable instanceof MetadataRetrievalFailedException || throwable instanceof ManifestRetrievalFailedException) {
			ViewerException viewerException = (ViewerException) throwable;
			ViewerExceptionCode code = viewerException.getErrorCode();

			if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
			}
			else if (code == ViewerExceptionCode.INTERNAL_SERVER_ERROR || code == ViewerExceptionCode.PARSE_ERROR) {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
			}
			else {
				_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			}
		}
		else {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		}
	}

	@Override
	protected void trackCancel() {
		// A cancel is reported only if some progress exists, meaning an active section or
		// downloaded bytes.
		if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
			_trackerService.trackFolioDownloadCancelled(_getFolio());
		}
	}

	@Override
	protected void trackRecoverableError(Throwable throwable) {
		AnalyticsFolioDownloadErrorType type = null;

		if (throwable instanceof SectionDownloadException) {
			SectionDownloadException exception = (SectionDownloadException) throwable;

			switch (exception.getErrorCode()) {
				case FULFILLMENT_ERROR:
					type = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
					break;
				case NETWORK_UNAVAILABLE:
					type = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
					break;
				case NO_FREE_DISK_SPACE:
				// Both disk-related codes map to DISK_ERROR.
				case SD_FILESYSTEM_ERROR:
					type = AnalyticsFolioDownloadErrorType.DISK_ERROR;
					break;
				case UNKNOWN_ERROR:
				default:
					type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
					break;

			}
		}
		else if (throwable instanceof FolioDownloadException) {
			FolioDownloadException exception = (FolioDownloadException) throwable;

			// Of the folio-level errors, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported; any
			// other code returns without tracking.
			if (exception.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
				type = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
			else {
				return;
			}
		}

		// A throwable of any other type leaves type null, and this line turns it into
		// VIEWER_ERROR.
		type = MoreObjects.firstNonNull(type, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

		_trackerService.trackFolioDownloadRecoverableError(getFolio(), type);
	}

	@Override
	protected void trackPaused() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}

}
