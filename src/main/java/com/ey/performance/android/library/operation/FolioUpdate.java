/*
 * Updates an installed folio as a BaseFolioDownload whose section step is a SectionUpdate. The
 * base class picks sections through shouldDownloadSection and hands each to downloadSection, which
 * starts and watches a SectionUpdate. When a watched section operation finishes,
 * onSectionDownloadDone uses that update's backup info to either delete what was replaced or put
 * it back. The DAO is created once and shared by every instance, and all the analytics hooks do
 * nothing.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

/**
 * Updates an installed folio: every section that is not installed or has parts to update gets a
 * SectionUpdate. When a section update completes, the parts it replaced or dropped are deleted;
 * when it is cancelled or fails, they are put back and its new parts removed.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

	/**
	 * SectionUpdate appends this to an other part's directory when moving it aside; restore strips
	 * it to get the original path.
	 */
	private static final String BACKUP_SUFFIX = "TEMP_BACKUP";

	private static Dao<FolioUpdate, String> _dao = null;

	/**
	 * The DAO is created on first use and reused by every later call.
	 */
	public static Dao<FolioUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	@Override
	public void postConstruct() {
		// An update that already has an id is registered under that id in the DAO's object cache
		// before the base class sets itself up.
		if (getId() != null) {
			try {
				ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
				objectCache.silentPut(FolioUpdate.class, getId(), this);
			}
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected boolean shouldDownloadSection(Section section) {
		return !section.isInstalled() || section.canUpdate();
	}

	@Override
	protected void downloadSection(Section section) {
		Operation operation = _operationFactory.createSectionUpdate(section);
		watchOperation(section);
		try {
			operation.start(_executor);
		}
		catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	/**
	 * A suspended section update keeps its backup, because it is resumed later; a failed one (always
	 * terminal) is rolled back.
	 */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> download) {
		// Section operations other than SectionUpdate carry no backup, so nothing is done for
		// them.
		if (!(download instanceof SectionUpdate)) return;

		SectionUpdate sectionUpdate = (SectionUpdate) download;
		// A paused update, or one whose failure is not terminal, matches neither branch and keeps
		// its backup for when it resumes.
		if (download.getState() == OperationState.COMPLETED) {
			commit(sectionUpdate.getSectionBackupInfo());
		}
		else if (download.isCancelled() || (download.getState() == OperationState.FAILED && download.isFailureTerminal())) {
			restore(sectionUpdate.getSectionBackupInfo(), sectionUpdate.getSection());
		}
	}

	private void commit(SectionUpdate.SectionBackupInfo backup) {
		// Each replaced or dropped part loses its files and then its database row.
		for (FolioPart<?> orphan : backup.getOrphanedParts()) {
			File root = orphan.getRoot();
			// A root shared with a new part is kept, because the new part's files now live there.
			// If an orphan and its replacement both use directory R, R survives and only the
			// orphan's row goes.
			if (root != null && !isRootOfAny(root, backup.getNewParts())) {
				_fileUtils.recursiveDelete(root, null);
			}
			try {
				orphan.unpersist();
			}
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove replaced part [%s]", orphan);
			}
		}
	}

	/**
	 * Each replaced part takes the place of its replacement again; an other part's directory moved
	 * aside by SectionUpdate is moved back.
	 */
	private void restore(SectionUpdate.SectionBackupInfo backup, Section section) {
		Folio folio = section.getFolio();
		for (FolioPart<?> orphan : backup.getOrphanedParts()) {
			for (FolioPart<?> part : backup.getNewParts()) {
				// A new part with the orphan's id is its replacement. part != orphan skips a part
				// that appears in both lists as the same object.
				if (part != orphan && part.getId().equals(orphan.getId())) {
					File root = part.getRoot();
					part.orphan();
					// A replacement's files are deleted only when its root differs from the
					// orphan's; deleting a shared root would remove what is being restored.
					if (root != null && !root.equals(orphan.getRoot())) {
						_fileUtils.recursiveDelete(root, null);
					}
					try {
						part.unpersist();
					}
					catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove new part [%s]", part);
					}
				}
			}

			// The orphan is attached to its section and folio again before its root is fixed and
			// it is persisted.
			orphan.associateSection(section, true);
			orphan.associateFolio(folio);

			File root = orphan.getRoot();
			if (orphan instanceof OtherFolioPart && root != null && root.getPath().endsWith(BACKUP_SUFFIX)) {
				// A root of "xTEMP_BACKUP" is moved back to "x".
				File original = new File(root.getPath().substring(0, root.getPath().length() - BACKUP_SUFFIX.length()));
				// If the rename fails, the part keeps its backup root and is still persisted; only
				// a warning is logged.
				if (root.renameTo(original)) {
					((OtherFolioPart) orphan).setRoot(_key, original);
				}
				else {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to move [%s] back to [%s]", root, original);
				}
			}

			try {
				// The part is persisted after its root is set back, so the stored row holds the
				// restored root.
				orphan.persist();
			}
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to restore part [%s]", orphan);
			}
		}

		// Restored parts are associated with the folio again, so the article list is re-sorted by
		// index for the folio's binding.
		Collections.sort(folio.getArticles(), new Folio.ArticleComparatorByIndex(folio.isRightBinding()));
	}

	private static boolean isRootOfAny(File root, Collection<FolioPart<?>> parts) {
		for (FolioPart<?> part : parts) {
			if (root.equals(part.getRoot())) return true;
		}
		return false;
	}

	// Updates are not reported to analytics: the tracker only knows folio download events.

	@Override
	protected void trackStartResume() {
	}

	@Override
	protected void trackRecoverableError(Throwable throwable) {
	}

	@Override
	protected void trackPaused() {
	}

	@Override
	protected void trackPausedByAnotherDownload() {
	}

	@Override
	protected void trackFailure(Throwable throwable) {
	}

	@Override
	protected void trackComplete() {
	}

	@Override
	protected void trackCancel() {
	}
}
