/*
 * Runs an update of an installed section: it persists itself through an OrmLite Dao, works out
 * which parts to download, replace or orphan, and keeps those two groups in a serialized column so
 * they can be stored and reloaded with the row. When createQueuesAndProgress runs in the ACTIVE
 * state, it walks the section's parts map. It orphans parts the server no longer lists, builds
 * replacements through the injected FolioFactory for installed parts that can update, queues them,
 * and seeds a Progress with the bytes already covered. persist writes the orphaned and new lists
 * into one column, loadSerializedData reads them back lazily on first access, and
 * getSectionBackupInfo exposes both lists.
 */
package com.ey.performance.android.library.operation;

import android.util.Base64;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.OtherFolioPart;
import com.ey.performance.android.model.vo.ArticleInstallationDescriptor;
import com.ey.performance.android.persistence.ModelObjectCache;
import com.ey.performance.android.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A SectionUpdate downloads the parts of a section that need updating,
 * replaces installed parts with new versions and orphans parts that are no
 * longer on the server.
 * 
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {

	/**
	 * Cached Dao, created by the first getDao call and shared by every SectionUpdate instance.
	 */
	private static Dao<SectionUpdate, String> _dao = null;
	
	/**
	 * Set by SectionUpdate$$InjectAdapter and used to build replacement articles and other parts.
	 */
	@Inject
	FolioFactory _folioFactory;

	/**
	 * Base64 text holding the orphaned list, then the new list, written by persist and decoded by
	 * loadSerializedData.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;

	/**
	 * Makes loadSerializedData decode the column at most once per instance; the same object is
	 * also that method's lock.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);

	/**
	 * Parts this update took out of the section; read it through _getOrphanedParts so the stored
	 * contents are loaded first.
	 */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	/**
	 * Parts created or queued by this update; read it through _getNewParts for the same reason.
	 */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	/**
	 * Obtains a Dao for SectionUpdate objects. See {@link Dao}.
	 * 
	 * @return Dao
	 * @throws SQLException
	 *             If a persistence layer exception occurs (ex: SQL syntax
	 *             errors, constraint violations, etc.)
	 */
	public static Dao<SectionUpdate, String> getDao() throws SQLException {

		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}

		return _dao;
	}

	SectionUpdate() {
		// A failed update ends: FolioUpdate puts the backed-up parts back, and a retry starts a new one.
		_isFailureTerminal = true;
	}

	@Override
	public void postConstruct() {

		// Only a stored row has an id; silentPut registers this instance in the Dao's object cache
		// under that id.
		if (getId() != null) {
			try {
				ModelObjectCache cache = (ModelObjectCache) getDao()
						.getObjectCache();
				cache.silentPut(SectionUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}

		}

		super.postConstruct();

	}

	@Override
	public void persist() throws SQLException {

		// Calling the getters here loads any stored lists first, so they are not overwritten by
		// empty in-memory ones; when both lists are empty, serialization is skipped and the column
		// keeps its earlier value.
		if ((_getOrphanedParts().size() > 0) || (_getNewParts().size() > 0)) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s",
					getId(), getSection());
			// Order matters: loadSerializedData reads the first collection into the orphaned parts
			// and the second into the new parts.
			ArrayList<ArrayList<FolioPart<?>>> arrayLists = new ArrayList<ArrayList<FolioPart<?>>>(2);
			arrayLists.add(0, _getOrphanedParts());
			arrayLists.add(1, _getNewParts());

			try {
				_serializedUpdatedParts = _persistenceUtils
						.writeObjectCollectionsForPersistence(arrayLists);
			} catch (IOException e) {

				// A serialization failure is only logged, and super.persist still stores the row
				// with the previous column value.
				DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						"There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);

			}
		}

		super.persist();
	}

	public SectionBackupInfo getSectionBackupInfo() {

		// The live lists are passed, and the constructor keeps the references, so later changes to
		// this update show through the returned object.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void createQueuesAndProgress() {

		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s",
				getState().toString());

		// Only an update that is already ACTIVE does the replace-and-orphan work; any other state
		// uses the base class's queue and progress setup.
		if (getState() != OperationState.ACTIVE) {
			super.createQueuesAndProgress();
		} else {

			// These totals sum getDownloadSize over every part that still has a server version.
			long totalBytesToDownload = 0L;
			long totalBytesDownloaded = 0L;
			long totalBytesValidated = 0L;
			long totalBytesExtracted = 0L;

			Progress sectionProgress;

			SignalingMap<String, FolioPart<?>> partsMap = getSection()
					.getPartsMap();

			// The queue lock covers the whole scan so the contains checks and additions below see
			// a consistent queue.
			synchronized (_downloadQueue) {

				ArrayList<FolioPart<?>> partsToRemoveFromDownloadQueue = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> partsToAddToDownloadQueue = new ArrayList<FolioPart<?>>();

				/*
				 * Parts without a current server version are orphaned; the
				 * others are counted and, where needed, queued.
				 */
				Collection<FolioPart<?>> parts = partsMap.values();
				for (FolioPart part : parts) {

					// A server version of -1 marks a part the server no longer lists; such a part
					// goes to the orphan list.
					if (part.getCurrentServerVersion() != -1) {

						totalBytesToDownload += part.getDownloadSize();

						/*
						 * Installed parts that cannot be updated are counted
						 * as fully processed and not downloaded again.
						 */
						if (part.isInstalled() && part.canUpdate() == false) {
							// Example: an installed part of 500 bytes that cannot update adds 500
							// to the total and 500 to each of downloaded, validated and extracted,
							// so it counts as finished and is not queued.
							totalBytesDownloaded += part.getDownloadSize();
							totalBytesValidated += part.getDownloadSize();
							totalBytesExtracted += part.getDownloadSize();
						} else {

							/*
							 * Parts with an installed version are replaced by
							 * new ones; the others are queued as they are.
							 */
							if (part.getInstalledVersion() > -1) {

								// The old part's progress entry is dropped because a new part
								// object will take its place.
								BaseSectionDownload.Progress._partProgressMap.remove(part);

								/*
								 * Create a new part from the current one's
								 * descriptor to replace it.
								 */
								FolioPart replacementPart = null;

								// The descriptor built from the old part is what the factory uses
								// to create the replacement within the same folio.
								ArticleInstallationDescriptor descriptor = part
										.createArticleInstallationDescriptor(false);
								if (part instanceof Article) {
									replacementPart = _folioFactory.createArticle(
											descriptor,
											_getSection().getFolio());
								} else if (part instanceof OtherFolioPart) {
									// The installed directory is renamed before the replacement is
									// created, and the old part is pointed at the renamed copy.
									backupOtherFolioPartDir(part);
									replacementPart = _folioFactory
											.createOtherFolioPart(descriptor,
													_getSection().getFolio());
								}

								DpsLog.d(
										DpsLogCategory.DOWNLOAD,
										"FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
										part.getLocalStorageId(),
										replacementPart.getLocalStorageId());

								// Orphan this one
								partsToRemoveFromDownloadQueue.add(part);
								partsToAddToDownloadQueue.add(replacementPart);
							} else {

								partsToAddToDownloadQueue.add(part);
							}
						}
					} else {
						/*
						 * Orphan this one
						 */
						partsToRemoveFromDownloadQueue.add(part);
					}
				}

				// Each removed part is orphaned and persisted in turn; a database error is logged
				// and the loop continues with the next part.
				for (FolioPart part : partsToRemoveFromDownloadQueue) {
					part.orphan();
					try {
						part.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}

					/*
					 * If it's in the progress map (from a prior download that
					 * this update has replaced), then take it out
					 */
					BaseSectionDownload.Progress._partProgressMap.remove(part);
				}

				// Recorded so persist stores them and getSectionBackupInfo can return them.
				_getOrphanedParts().addAll(partsToRemoveFromDownloadQueue);

				for (FolioPart part : partsToAddToDownloadQueue) {
					// Each part is tied to this section and folio before it is queued and
					// persisted.
					part.associateSection(_getSection(), true);
					part.associateFolio(_getSection().getFolio());

					// A part that is already queued or already downloading is not added a second
					// time.
					if (!_getDownloadQueue().contains(part)
							&& !_activeDownloads.contains(part)) {
						_getDownloadQueue().add(part);
					}

					try {
						part.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}

					/*
					 * If it's in the progress map (from a prior download that
					 * this update has replaced), then take it out
					 */
					BaseSectionDownload.Progress._partProgressMap.remove(part);

				}

				_getNewParts().addAll(partsToAddToDownloadQueue);

				// Replacements change the folio's article objects, so the list is sorted by index
				// again, in the order set by the folio's binding direction.
				Collections.sort(
						_getSection().getFolio().getArticles(),
						new Folio.ArticleComparatorByIndex(_getSection().getFolio()
								.isRightBinding()));
			}

			// Example: with 2000 bytes in total and 500 bytes held by kept parts, progress starts
			// at 500 downloaded, validated and extracted out of 2000.
			sectionProgress = new Progress(_getSection(),
					totalBytesToDownload);
			sectionProgress._bytesDownloaded = totalBytesDownloaded;
			sectionProgress._bytesValidated = totalBytesValidated;
			sectionProgress._bytesExtracted = totalBytesExtracted;

			updateProgress(sectionProgress);

		}
	}

	/**
	 * Unlike SectionDownload, the queue is not rebuilt here, because createQueuesAndProgress fills
	 * it. If persist throws, the installed version is not set, since control jumps straight to the
	 * log.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			/*
			 * Persist this update so it can be referenced later.
			 */
			persist();

			/*
			 * Set the section's current server version as its installed
			 * version.
			 */
			_getSection().setInstalledVersion(_key,
					_getSection().getCurrentServerVersion());

		} catch (SQLException e) {

			DpsLog.e(
					DpsLogCategory.DOWNLOAD,
					"SQLException in SectionDownload.preDownloadSection, err=%s",
					e.toString());
		}

	}

	/**
	 * Both getters load the stored lists before returning the live list, so callers see the
	 * persisted contents of a reloaded row.
	 */
	private ArrayList<FolioPart<?>> _getOrphanedParts() {

		loadSerializedData();

		return _orphanedParts;
	}

	private ArrayList<FolioPart<?>> _getNewParts() {

		loadSerializedData();

		return _newParts;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadSerializedData() {

		synchronized (_haveLoadedSerializedData) {
			// getAndSet(true) marks loading as done before it runs, so a failed read is not
			// retried, and the lists keep whatever was read.
			if (!_haveLoadedSerializedData.getAndSet(true)) {

				try {

                    synchronized (_orphanedParts) {
                        synchronized (_newParts) {
                            if ((_serializedUpdatedParts != null)
                                    && (_serializedUpdatedParts.length() > 0)) {
                                // Decoding only fills empty lists, so parts already added in
                                // memory are not mixed with stored ones.
                                if ((_orphanedParts.size() == 0)
                                        && (_newParts.size() == 0)) {
                                    byte[] data = Base64.decode(
                                            _serializedUpdatedParts,
                                            Base64.DEFAULT);
                                    ObjectInputStream ois = new ObjectInputStream(
                                            new ByteArrayInputStream(data));

                                    /*
                                     * Define our instance object for querying
                                     */
                                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                                        @Override
                                        public FolioPart<?> queryForId(String id)
                                                throws SQLException {
                                            return FolioPart.queryForId(id);
                                        }
                                    };

                                    // Read in the order persist wrote them: orphaned parts first,
                                    // then new parts.
                                    _persistenceUtils.readPersistedObjectCollection(
                                            ois, _orphanedParts, queryable);
                                    _persistenceUtils.readPersistedObjectCollection(
                                            ois, _newParts, queryable);

                                    ois.close();
                                }
                            }
                        }
                    }

				} catch (SQLException e) {

					// Read errors are only logged, and the lists keep whatever entries were read
					// before the failure.
					DpsLog.w(DpsLogCategory.DATABASE, e,
							"Unable to read persisted data for sectionupdate [%s]", this);

				} catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e,
							"Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}
	
	/**
	 * Only a directory root is moved; for any other root, or when the rename fails, the part keeps
	 * its old root.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> part) {
		if (part instanceof OtherFolioPart) {
			File filePath = part.getRoot();

			if(filePath == null) {
				// Nothing installed to back up
				return;
			}

			try {
				// Move the current directory aside and point the part at the
				// backup location
				if (filePath.isDirectory()) {

					// The backup path is the old absolute path with TEMP_BACKUP appended, so a
					// root ending in partA becomes partATEMP_BACKUP.
					File newFile = new File(filePath.getAbsolutePath()
							+ "TEMP_BACKUP");

					DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce."
									+ " old filename=%s, new filename=%s",
							part.getRoot().getAbsolutePath(),
							newFile.getAbsolutePath());

					// The part's root is switched only after the rename succeeds.
					if (filePath.renameTo(newFile)) {
						((OtherFolioPart) part).setRoot(_key, newFile);
					} else {
						DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed",
								newFile.getAbsolutePath());
					}
				}

			} catch (SecurityException ex) {
				DpsLog.w(DpsLogCategory.DOWNLOAD,
						"rename file [%s] to new file failed because of SecurityException",
						filePath.getAbsolutePath());
			} catch (NullPointerException ex) {
				DpsLog.w(DpsLogCategory.DOWNLOAD,
						"rename file [%s] to new file failed because of NullPointerException",
						filePath.getAbsolutePath());
			}
		}
	}

	/**
	 * Read-only holder for the two part lists of an update, returned by getSectionBackupInfo; it
	 * keeps the same list objects it was given.
	 */
	public static class SectionBackupInfo {

		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;

		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts,
				ArrayList<FolioPart<?>> newParts) {

			_orphanedParts = orphanedParts;
			_newParts = newParts;

		}

		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;

		}
	}
}
