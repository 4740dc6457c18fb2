/*
 * Stores preview bitmaps as PNG files under a cache directory and keeps one row per preview
 * through RecordManager, which every lookup, save and delete goes through. cachePreview writes a
 * temporary PNG first, then creates or updates the matching row with the folio's current preview
 * version. getPreview and isCached accept a row only when that version still matches and the file
 * exists. trimCache deletes every row, with its file, whose folio is not in the given collection.
 */
package com.ey.performance.android.library.preview;

import android.graphics.Bitmap;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.persistence.ApplicationOpenHelper;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps previews as PNG files in the cache directory, with one FolioPreviewRecord per folio, orientation,
 * width and height. A record whose version differs from the folio's current preview version is stale: it is
 * not returned, and its file and row are removed in the background.
 */
class DiskPreviewCache implements PreviewCache {

	private final File _cacheDir;
	/**
	 * Shared row store. Its monitor also guards the find-then-change steps in cachePreview and in
	 * the stale cleanup, since each RecordManager method locks only for its own call.
	 */
	private final RecordManager _records;
	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;

	DiskPreviewCache(File cacheDir, RecordManager records, FileUtils fileUtils, StreamFactory streamFactory,
			BitmapFactory bitmapFactory, BackgroundExecutor executor) {
		_cacheDir = cacheDir;
		_records = records;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_bitmapFactory = bitmapFactory;
		_executor = executor;
	}

	/**
	 * Any orientation other than PORTRAIT reads the landscape version.
	 */
	private static int version(PreviewDescriptor pd) {
		return pd.orientation == Orientation.PORTRAIT ? pd.folio.getPortraitPreviewVersion() : pd.folio.getLandscapePreviewVersion();
	}

	/**
	 * Both must hold. For example, a row saved at version 3 stops being current once the folio
	 * reports 4, even though its file still exists.
	 */
	private static boolean isCurrent(FolioPreviewRecord record, PreviewDescriptor pd) {
		return record.version == version(pd) && record.cachedImageFile.exists();
	}

	@Override
	public RefCountedBitmap getPreview(final PreviewDescriptor pd) throws InterruptedException {
		// find also returns null on a database error, so a failed read looks like a miss.
		FolioPreviewRecord record = _records.find(pd);
		if (record == null) {
			return null;
		}
		if (!isCurrent(record, pd)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					// Re-checks under the lock because cachePreview may have stored a current row
					// for the same descriptor before this task runs; without the re-check, that
					// fresh preview would be deleted.
					synchronized (_records) {
						FolioPreviewRecord stale = _records.find(pd);
						if (stale != null && !isCurrent(stale, pd)) {
							_records.delete(stale);
						}
					}
				}
			});
			return null;
		}
		// Checked after the lookup and before the decode, so a cancelled caller gets
		// InterruptedException instead of a bitmap. Thread.interrupted also clears the flag.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return _bitmapFactory.decodeFile(record.cachedImageFile.getPath());
	}

	@Override
	public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor pd) {
		File file = null;
		try {
			// The PNG is complete before any row points at it, so a failed encode never leaves a
			// row referring to a partial file.
			file = _fileUtils.createTempFile("preview", ".png", _cacheDir);
			OutputStream out = _streamFactory.createFileOutputStream(file, false);
			try {
				// A false return is turned into an IOException, so the catch below deletes the
				// temp file and returns false.
				if (!bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)) {
					throw new IOException("Could not encode the preview");
				}
			} finally {
				out.close();
			}
			// Find-or-create and save share one lock, so two calls for the same descriptor cannot
			// both insert a row.
			synchronized (_records) {
				FolioPreviewRecord record = _records.find(pd);
				if (record == null) {
					record = new FolioPreviewRecord();
					record.folioId = pd.folio.getId();
					record.orientation = pd.orientation;
					record.width = pd.dimensions.width;
					record.height = pd.dimensions.height;
				} else {
					// The row will point at the new file, so the old one is deleted first.
					record.cachedImageFile.delete();
				}
				record.version = version(pd);
				record.cachedImageFile = file;
				_records.save(record);
			}
			return true;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] [%s] Could not cache the preview.", pd);
			if (file != null) {
				file.delete();
			}
			return false;
		}
	}

	@Override
	public boolean isCached(PreviewDescriptor pd) {
		FolioPreviewRecord record = _records.find(pd);
		return record != null && isCurrent(record, pd);
	}

	@Override
	public void trimCache(Collection<Folio> foliosToCache) throws InterruptedException {
		Set<String> keep = new HashSet<String>();
		for (Folio folio : foliosToCache) {
			keep.add(folio.getId());
		}
		// An empty foliosToCache deletes every row. all() yields an empty set on a database error,
		// so nothing is trimmed then. Rows deleted before an interrupt stay deleted.
		for (FolioPreviewRecord record : _records.all()) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			if (!keep.contains(record.folioId)) {
				_records.delete(record);
			}
		}
	}

	/**
	 * Reads and writes the FolioPreviewRecord rows; creates their table on first use. Failures are logged and
	 * read as "no record".
	 */
	static class RecordManager {
		private final ApplicationOpenHelper _helper;
		/**
		 * Created on first use by dao(), under this object's lock.
		 */
		private Dao<FolioPreviewRecord, Integer> _dao;

		RecordManager(ApplicationOpenHelper helper) {
			_helper = helper;
		}

		/**
		 * The table is created before the DAO, so the first query never meets a missing table. If
		 * either step throws, _dao stays null and the next call tries again.
		 */
		private synchronized Dao<FolioPreviewRecord, Integer> dao() throws SQLException {
			if (_dao == null) {
				TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
				_dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
			}
			return _dao;
		}

		/**
		 * Queries by folio id, then matches orientation, width and height in memory; the first
		 * match wins.
		 */
		synchronized FolioPreviewRecord find(PreviewDescriptor pd) {
			try {
				for (FolioPreviewRecord r : dao().queryForEq("folioId", new SelectArg(pd.folio.getId()))) {
					if (r.orientation == pd.orientation && r.width == pd.dimensions.width && r.height == pd.dimensions.height) {
						return r;
					}
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not read the records of %s.", pd);
			}
			return null;
		}

		synchronized Collection<FolioPreviewRecord> all() {
			try {
				return dao().queryForAll();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not read the records.");
				return new HashSet<FolioPreviewRecord>();
			}
		}

		/**
		 * Unlike the other methods, save lets SQLException through so cachePreview can report the
		 * failure.
		 */
		synchronized void save(FolioPreviewRecord record) throws SQLException {
			dao().createOrUpdate(record);
		}

		/**
		 * The file is deleted only after the row delete succeeds; on an SQLException both are
		 * kept.
		 */
		synchronized void delete(FolioPreviewRecord record) {
			try {
				dao().delete(record);
				record.cachedImageFile.delete();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "[Disk Preview Cache] Could not delete the record of %s.", record.folioId);
			}
		}
	}
}
