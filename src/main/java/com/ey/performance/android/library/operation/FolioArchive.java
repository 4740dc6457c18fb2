/*
 * Archives one folio as a stored background operation. The operation saves itself as a database
 * row, tells the download and playback managers to drop the folio and resets the folio's local
 * files; in one configuration it also removes the folio from the library. Saving goes through a
 * shared DAO that is created on first use. A flag makes deletion happen at most once and blocks
 * any save after it. When the operation ends, its row is deleted unless it failed in a way that is
 * not terminal.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.exceptions.OperationException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.persistence.Persistable;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {
	// Field
	//@formatter:off
	private static Dao<FolioArchive, String> _dao = null;
	@Inject DownloadManager _downloadManager;
	@Inject BackgroundExecutor _executor;
	@Inject SettingsService _settingsService;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject FileUtils _fileUtils;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject static PersistenceManager _persistenceManager;
	//@formatter:on

	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;
	/**
	 * False while _folio may be only the reference read from the foreign column; _getFolio then
	 * loads the full row by its id one time.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	private final Object _persistenceLock = new Object();
	/**
	 * Set to true by the first unpersist. From then on persist skips saving, so a finished archive
	 * is not written back after its row was deleted.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	// Constructor
	protected FolioArchive() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// An archive restored in the PAUSED state is resumed at once instead of being left
		// waiting.
		if (getState().equals(OperationState.PAUSED)) {
			resume();
		}
	}

	// method for Model
	public static Dao<FolioArchive, String> getDao() throws SQLException {
		// Needs the static PersistenceManager to be injected first. The DAO is created on first
		// use and shared by every instance.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	public void setFolio(Folio folio) {
		_folio = folio;
		_haveLoadedFolio.set(true);
		this.setOwner(folio);
	}

	@Override
	public void persist() throws SQLException {
		if (!_unpersisted.get()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	@Override
	public void unpersist() throws SQLException {
		// getAndSet lets only the first call delete the row; later calls do nothing.
		if (!_unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getDao().delete(this);
			}
		}
	}

	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			// getAndSet marks the folio as loaded before the query runs. A failed query is
			// therefore logged and never retried, and the id-only _folio is returned unchanged.
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio((Folio) Folio.getDao().queryForId(_folio.getLocalStorageId()));
				}
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	@Override
	protected void doWork() throws Throwable {
		// Saves this operation first, so its row exists while the later steps run.
		persist();

		//Halt downloading for this Folio.
		_downloadManager.informOfArchive(_folio);
		_mediaPlaybackManager.informOfArchive(_folio);

		// Reset local files for this folio
		_folio.reset(_key);

		// Remove from library model
		if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
			// Reached only when the settings' content-viewer mode is on and no user is signed in.
			// The folio is then removed from the library model, its own row is deleted and the
			// model is saved. Otherwise the folio stays listed, with only its files reset.
			List<Folio> folioList = new ArrayList<Folio>();
			folioList.add(_folio);
			_libraryModel.removeFolios(_key, folioList);
			_folio.unpersist();
			_libraryModel.persist();
		}

	}

	@Override
	protected void triggerCompletion(boolean required) throws OperationException {
		super.triggerCompletion(required);
		// The row is kept only when completion is not required and the state is FAILED with a
		// failure that is not terminal. Every other ending deletes the row, and a delete error is
		// logged, not thrown.
		if (required || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			}
			catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
}
