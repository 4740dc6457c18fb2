package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.vo.DownloadPriority;
import com.ey.performance.android.persistence.ModelObjectCache;
import com.ey.performance.android.persistence.Persistable;
import com.ey.performance.android.persistence.PostConstruct;
import com.ey.performance.android.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;

/**
 * A SectionDownload downloads and installs all the parts of a section that
 * are not yet installed.
 * 
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload>
		implements Persistable, PostConstruct {

	/**
	 * Created on the first getDao call and then shared by every SectionDownload.
	 */
	private static Dao<SectionDownload, String> _dao = null;

    /**
     * A signal that will be dispatched when no high priority part is left to
     * download.
     */
    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
    /**
     * Set in preDownloadSection when a high priority part is active or at the queue head. It is
     * cleared once the signal fires, so the signal dispatches at most once per run.
     */
    private boolean _shouldNotifyHighPriorityDone = false;

	/**
	 * Obtains a Dao for SectionDownload objects. See {@link Dao}.
	 * 
	 * @return Dao
	 * @throws SQLException
	 *             If a persistence layer exception occurs (ex: SQL syntax
	 *             errors, constraint violations, etc.)
	 */
	public static Dao<SectionDownload, String> getDao() throws SQLException {

		if (_dao == null) {
			_dao = _persistenceManager
					.createDao(SectionDownload.class);
		}

		return _dao;
	}

	@Override
	protected void notifyOthersPartDone() {

        // Runs as other parts finish. The signal fires the first time no high priority part is
        // active or at the head of the queue. Resetting the flag first keeps it from firing again.
        if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
            _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }

	/**
	 * The <code>SectionDownloadFactory</code> should create the instance of
	 * SectionDownload.
	 */
	SectionDownload() {
	}

    /**
     * Modify this SectionDownload to prioritize getting an Article locally.
     * 
     * @param article
     *            the target Article
     * @return True if we are able to reprioritize, False otherwise.
     *         Typically only false if the Articles Folio is not viewable.
     * 
     */
    boolean reprioritizeArticle(Article article) {

        boolean success = true;

        // Only a viewable folio can be reprioritized. Otherwise nothing changes and false is
        // returned.
        if (_getSection().getFolio().isViewable()) {
            // An installed article, or one already at the queue head, needs no change, and the
            // result is still true.
            if ((article.isInstalled() == false)
                    && (_downloadQueue.peek() != article)) {
                _prioritizedArticle = article;

                // Suspend every active download except the target article.
                synchronized (_activeDownloads) {
                    boolean articleFound = false;
                    // The target keeps running only if its current operation is neither cancelled
                    // nor suspended. Every other active part's operation is suspended.
                    for (FolioPart part : _activeDownloads) {
                        Operation stateChangingOperation = part
                                .getCurrentStateChangingOperation();
                        if (part.equals(article)
                                && stateChangingOperation != null
                                && !stateChangingOperation
                                        .isCancelled()
                                && !stateChangingOperation
                                        .isSuspended()) {
                            articleFound = true;
                            continue;
                        }
                        if (stateChangingOperation != null) {
                            stateChangingOperation.suspend();
                        }
                    }

                    // Once everything else is suspended the active set is emptied, so at most the
                    // target remains active.
                    _activeDownloads.clear();

                    /*
                     * Put the desired download in the active downloads
                     * so it will be active
                     */
                    if (articleFound) {
                        if (!article.getCurrentStateChangingOperation()
                                .isActive()) {
                            article.getCurrentStateChangingOperation()
                                    .resume();
                        }
                        _activeDownloads.add(article);
                    }
                }
                // Locks are taken in the same order as in preDownloadSection: active downloads,
                // then the queue. The target is skipped only when it stayed active; otherwise it
                // is queued like any other part that is not installed.
                synchronized (_activeDownloads) {
                    synchronized (_downloadQueue) {
                        setState(OperationState.PAUSED);
                        _downloadQueue.clear();

                        Collection<FolioPart<?>> parts = getSection()
                                .getPartsMap().values();
                        for (FolioPart part : parts) {
                            if (!part.isInstalled()
                                    && !_activeDownloads.contains(part)) {
                                _downloadQueue.add(part);
                            }
                        }
                    }
                }

                // After reprioritizing, only one part downloads at a time. Nothing here restores
                // the previous value.
                NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;

                // The state was set to PAUSED above, so this restarts the download with the
                // rebuilt queue.
                resume();

            }
        } else {
            success = false;
        }

        return success;
    }

	@Override
	public void postConstruct() {

		// Only an instance that already has an id is registered in the DAO object cache.
		if (getId() != null) {
            try {
                ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
                cache.silentPut(SectionDownload.class, getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE,	"The was a problem adding a SectionDownload to the database cache", e);
            }
		}

		super.postConstruct();

        // The signal exists only after postConstruct, so getPriorityDownloadDoneSignal returns
        // null before then.
        _highPriorityDoneSignal = _signalFactory.createSignal();
	}

    /**
     * Returns a reference to a {@link SignalFactory.SignalImpl} that gets
     * triggered when no high priority part is left to download. To be
     * notified, listen to the signal.
     *
     * @return the <code>SignalImpl</code>
     */
    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
        return _highPriorityDoneSignal;
    }

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void preDownloadSection() {
		try {
			/*
			 * Persist this download so it can be referenced later.
			 */
			persist();

			/*
			 * Set the section's current server version as its installed
			 * version.
			 */
			_getSection().setInstalledVersion(_key,
					_getSection().getCurrentServerVersion());

            /*
             * Populate the downloadQueue with the parts that are neither
             * installed nor already being downloaded.
             */
            synchronized(_activeDownloads) {
                synchronized (_downloadQueue) {
                    _downloadQueue.clear();

                    Collection<FolioPart<?>> parts = getSection().getPartsMap().values();
                    for (FolioPart part : parts) {
                        if (!part.isInstalled() && !_activeDownloads.contains(part)) {
                            _downloadQueue.add(part);
                        }
                    }

                    // Taken right after the queue is rebuilt, so the flag says whether the signal
                    // still has to fire in this run.
                    _shouldNotifyHighPriorityDone = hasHighPriorityPart();
                }
            }

		} catch (SQLException e) {

			DpsLog.e(
					DpsLogCategory.DOWNLOAD,
					"SQLException in SectionDownload.preDownloadSection, err=%s",
					e.toString());
		}
	}

	/**
	 * Checks every active part but only the queue head, so a high priority part deeper in the
	 * queue is not counted. The two locks are taken one after the other, never nested.
	 */
	private boolean hasHighPriorityPart() {

        synchronized (_activeDownloads) {
            for (FolioPart activePart : _activeDownloads) {
                if (isHighPriorityPart(activePart)) {
                    return true;
                }
            }
        }

        synchronized (_downloadQueue) {
            FolioPart head = _getDownloadQueue().peek();
            return head != null && isHighPriorityPart(head);
        }

    }

    /**
     * A part counts as high priority if it has HIGH priority, if it is any OtherFolioPart, or if
     * it is the article at index 0.
     */
    private boolean isHighPriorityPart(FolioPart<?> part) {
        return part.getDownloadPriority().equals(DownloadPriority.HIGH)
                || part instanceof OtherFolioPart
                || (part instanceof Article && ((Article) part).getIndex() == 0);
    }
}
