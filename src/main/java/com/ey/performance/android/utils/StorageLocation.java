package com.ey.performance.android.utils;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * This class abstracts the storage media to which a download can be saved.
 * There's often more than one per device. This class deals with internal and
 * external storage.
 */
public class StorageLocation {
	private final File _file;
	private String _volumeId = null;
	private Long _totalBytes = null;
	private final boolean _isInternal;

	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;

	/**
	 * Constructor used by StorageLocationFactory, so package access level.
	 * @param file  File to operate on
	 * @throws IOException if the volume id or .nomedia file can't be written
	 */
	StorageLocation(File file) throws IOException {
		// For dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Injection runs before this check because _fileUtils is used below; a null file still
		// throws NullPointerException.
		if (file == null) throw new NullPointerException("file must not be null");
		_file = file;
		// Only the app's external files directory counts as internal. It gets a fixed volume ID
		// and no marker files.
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));
		_fileUtils.ensureDirExists(_file);
		if (!_isInternal) {
			// Check for volume file
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			boolean hasVolumeId = volumeIdFile.exists();
			if (hasVolumeId) {
				try {
					String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
					// An empty file yields null and is treated like a missing ID, so a fresh one
					// is written.
					if (volumeId == null) {
						hasVolumeId = false;
					} else {
						_volumeId = volumeId;
					}
				} catch (IOException e) {
					// Read errors are logged and fall through to generating a new ID.
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
					hasVolumeId = false;
				}
			}
			if (!hasVolumeId) {
				// Generate a volume ID
				String volumeId = UUID.randomUUID().toString();
				try {
					_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = volumeId;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// Write failures propagate, and StorageLocationFactory then returns null for
					// this location.
					throw e;
				}
			}
			// Ensure .nomedia file exists
			File nomediaFile = _fileUtils.createFile(_file, ".nomedia");
			if (!nomediaFile.exists()) {
				try {
					_fileUtils.touch(nomediaFile);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					// Failing to create .nomedia also aborts construction.
					throw e;
				}
			}
		} else {
			_volumeId = "internal";
		}
	}

	/**
	 * Constructor simply stores the volume id so that we can compare this object
	 * to other instances.  Used by StorageLocationFactory().
	 * File will be null.
	 */
	StorageLocation(String volumeId, final long totalDirBytes) {
		// For dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_volumeId = volumeId;
		_totalBytes = totalDirBytes;
		_isInternal = false;
		_file = null;
	}

	/** Does this location support file writing? */
	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	/** Get volume UUID */
	public String getVolumeId() {
		return _volumeId;
	}

	/** The total number of bytes in this storage location. */
	public long getTotalBytes() {
		// Total size is computed once and cached. The ID-only constructor supplies it up front,
		// and a null file gives 0.
		if (_totalBytes == null) {
			_totalBytes = (_file == null) ? 0 : _file.getTotalSpace();
		}
		return _totalBytes;
	}

	/** The total number of bytes free in this storage location. */
	public long getFreeBytes() {
		// Free space is read fresh on every call and is 0 for ID-only locations.
		return (_file == null) ? 0 : _file.getUsableSpace();
	}

	/**
	 * The File representing this storage location.
	 */
	public File getFile() {
		return _file;
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		// Hash and equality both use only the file and volume ID, so size and the internal flag
		// never affect equality.
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StorageLocation
				&& Objects.equal(_file,((StorageLocation) obj)._file)
				&& Objects.equal(_volumeId,((StorageLocation)obj)._volumeId);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("file", _file)
				.add("volumedId", _volumeId).toString();
	}
}
