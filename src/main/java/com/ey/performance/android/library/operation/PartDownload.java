/*
 * Drives one part from a partial temp file to an installed part. doWork records the server
 * version, counts any bytes already in the temp file, and requests ranges until the file is
 * complete or the response ends. It then validates the file and extracts it, and only then deletes
 * the temp file and marks the part installed. Progress is one shared object whose counters are
 * written in place, with clones given out as snapshots. cleanUp acts only on cancel.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.library.operation.exceptions.DistributionException;
import com.ey.performance.android.library.operation.exceptions.PartDownloadException;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.logging.LoggingService.ClientEventErrorType;
import com.ey.performance.android.logging.LoggingService.ClientEventUnderlyingReason;
import com.ey.performance.android.model.Content;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.factories.StreamFactory;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.CountingInputStream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one folio part into its temp file, resuming at the temp file's length, checks the
 * size and MD5 of the archive, extracts it into the part's root and marks the part installed.
 * A failure keeps the temp file so that the next attempt resumes; a cancel deletes it. Not
 * persisted.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

	/**
	 * Byte counters of a part download, all measured in archive (download size) bytes.
	 */
	public static class Progress {
		/**
		 * The counters are changed in place by the operation on the instance that getProgress
		 * returns, then published through updateProgress.
		 */
		protected long _totalBytes;
		protected long _bytesDownloaded;
		protected long _bytesValidated;
		protected long _bytesExtracted;
		private final Content<?> _content;

		public Progress(Content<?> content) {
			// The total is the content's download size, the same unit as every counter.
			this(content.getDownloadSize(), content);
		}

		public Progress(long totalBytes, Content<?> content) {
			_totalBytes = totalBytes;
			_content = content;
		}

		public long getTotalBytes() {
			return _totalBytes;
		}

		public long getBytesDownloaded() {
			return _bytesDownloaded;
		}

		public long getBytesValidated() {
			return _bytesValidated;
		}

		public long getBytesExtracted() {
			return _bytesExtracted;
		}

		public Content<?> getContent() {
			return _content;
		}

		@Override
		public Progress clone() {
			Progress other = new Progress(_totalBytes, _content);
			other._bytesDownloaded = _bytesDownloaded;
			other._bytesValidated = _bytesValidated;
			other._bytesExtracted = _bytesExtracted;
			return other;
		}
	}

	/**
	 * One 32 KiB buffer size serves downloading, hashing and extracting.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;

	@Inject
	DistributionService _distributionService;

	@Inject
	StreamFactory _streamFactory;

	@Inject
	FileUtils _fileUtils;

	@Inject
	LoggingService _loggingService;

	private final FolioPart<?> _part;

	private File _tempFile = null;

	public PartDownload(FolioPart<?> part) {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_part = part;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// The part announces its new operation to listeners that attach to its signals at once,
		// so it is registered only once the signals exist.
		setOwner(_part);
	}

	public FolioPart<?> getPart() {
		return _part;
	}

	@Override
	public Progress getProgress() {
		// The lock makes concurrent first calls share one Progress rather than each creating its
		// own.
		synchronized (_progressLock) {
			if (super.getProgress() == null) {
				setProgress(new Progress(_part));
			}
			return super.getProgress();
		}
	}

	@Override
	protected void doWork() throws Throwable {
		// The installed version is recorded before any transfer; cleanUp sets it back to -1 on
		// cancel.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());
		try {
			_tempFile = _part.getTempFile(_key);
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "No temp file for " + _part, e);
		}
		// Bytes kept from an earlier attempt count as downloaded. With 40,000 of 100,000 bytes on
		// disk, progress starts at 40%.
		getProgress()._bytesDownloaded = _tempFile.length();
		updateProgress(getProgress());

		// A pause ends the transfer; the next one resumes at the new length once resumed.
		while (_tempFile.length() < _part.getDownloadSize() && download(_tempFile.length())) {
			checkForInterruption();
		}
		// This check catches an interruption that came after the last chunk.
		checkForInterruption();

		validate();
		extract();

		// The temp file is deleted only after extraction succeeds, and the part is marked
		// installed last. Any earlier failure leaves the part not installed.
		_tempFile.delete();
		_part.setInstalled(_key, true);
	}

	@Override
	protected void cleanUp() {
		// Only a cancel discards the temp file. A failure keeps it, so the next doWork resumes
		// from its length.
		if (isCancelled()) {
			if (_tempFile != null) {
				_tempFile.delete();
			}
			_part.setInstalledVersion(_key, -1);
		}
	}

	/**
	 * Appends the part from offset to the temp file (or rewrites it when the server ignores the
	 * range). Returns true if the transfer stopped because the operation was interrupted, false at
	 * the end of the response.
	 */
	private boolean download(long offset) throws Exception {
		HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, offset);
		try {
			int responseCode;
			InputStream input = null;
			try {
				responseCode = connection.getResponseCode();
				// Only 200 and 206 responses are read; any other code fails with BAD_RESPONSE.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					input = connection.getInputStream();
				}
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to download " + _part, e);
			}
			if (input == null) {
				log(ClientEventErrorType.FAILURE_RESPONSE, ClientEventUnderlyingReason.ARTICLE_DOWNLOAD_FAILED);
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Unable to download " + _part + ". ", null,
						connection.getURL(), responseCode);
			}

			// A 206 means the server honoured the range, so bytes are appended. A 200 carries the
			// whole body, so the file is rewritten and the counter restarts: asked from offset
			// 40,000, a 200 truncates the file and counts from 0.
			boolean append = responseCode == HttpURLConnection.HTTP_PARTIAL;
			getProgress()._bytesDownloaded = append ? offset : 0;
			try (OutputStream output = _streamFactory.createFileOutputStream(_tempFile, append)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = read(input, buffer)) >= 0) {
					output.write(buffer, 0, count);
					getProgress()._bytesDownloaded += count;
					updateProgress(getProgress());
					// Bytes written so far stay in the temp file, and doWork's loop requests the
					// rest from the new length.
					if (wasInterrupted()) {
						return true;
					}
				}
				return false;
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write " + _tempFile, e);
			}
		} finally {
			// The connection is closed however the transfer ends, including by return or
			// exception.
			connection.disconnect();
		}
	}

	/**
	 * Read errors are reported as network failures, apart from write errors, which are filesystem
	 * failures.
	 */
	private int read(InputStream input, byte[] buffer) throws PartDownloadException {
		try {
			return input.read(buffer);
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " interrupted", e);
		}
	}

	/**
	 * Checks the size and the MD5 (hexadecimal, when the manifest gives one) of the temp file. A
	 * bad archive is deleted so that the retry downloads it again.
	 */
	private void validate() throws Exception {
		long length = _tempFile.length();
		// Any length other than the manifest size fails, whether longer or shorter, and the file
		// is deleted so the retry starts from zero.
		if (length != _part.getDownloadSize()) {
			_tempFile.delete();
			log(ClientEventErrorType.INCOMPLETE_DOWNLOAD, ClientEventUnderlyingReason.ARTICLE_SIZE_MISMATCH);
			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
					"Downloaded " + length + " bytes of " + _part + " instead of " + _part.getDownloadSize());
		}

		MessageDigest digest = _streamFactory.getMD5Digest();
		// The counter restarts from zero on every validation, including repeats after a retry.
		getProgress()._bytesValidated = 0;
		try (InputStream input = _streamFactory.createFileInputStream(_tempFile)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = input.read(buffer)) >= 0) {
				digest.update(buffer, 0, count);
				getProgress()._bytesValidated += count;
				updateProgress(getProgress());
				// Interruption is checked after every buffer, so a large archive can be paused or
				// cancelled while it is hashed.
				checkForInterruption();
			}
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + _tempFile, e);
		}

		String md5 = _part.getMd5();
		// A null or empty MD5 skips the hash check. Otherwise the hex digest is compared without
		// regard to case.
		if (!Strings.isNullOrEmpty(md5) && !BaseEncoding.base16().encode(digest.digest()).equalsIgnoreCase(md5)) {
			_tempFile.delete();
			log(ClientEventErrorType.VALIDATE, ClientEventUnderlyingReason.MD5_MISMATCH);
			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 mismatch for " + _part);
		}
	}

	/**
	 * Unzips the temp file into the part's root, overwriting files already there.
	 */
	private void extract() throws Exception {
		File root = _part.getRoot();
		getProgress()._bytesExtracted = 0;
		try (CountingInputStream counter = new CountingInputStream(_streamFactory.createFileInputStream(_tempFile));
				ZipInputStream zip = _streamFactory.createZipInputStream(counter)) {
			ensureDir(root);
			// Each entry's canonical path must start with the root's canonical path plus a
			// separator. The separator stops a sibling such as /a/bc/f from passing for root /a/b,
			// and entries that resolve outside the root through ".." are rejected.
			String rootPath = root.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = _fileUtils.createFile(root, entry.getName());
				if (!(file.getCanonicalPath() + File.separator).startsWith(rootPath)) {
					throw new ZipException("Entry " + entry.getName() + " lies outside " + root);
				}
				if (entry.isDirectory()) {
					// A directory entry only creates the directory.
					ensureDir(file);
					continue;
				}
				// The parent is created here because an archive need not list directory entries
				// before their files.
				ensureDir(file.getParentFile());
				try (OutputStream output = _streamFactory.createFileOutputStream(file, false)) {
					int count;
					while ((count = zip.read(buffer)) >= 0) {
						output.write(buffer, 0, count);
						// Extraction progress counts compressed archive bytes read, so it is
						// measured against the same total as the other counters.
						getProgress()._bytesExtracted = counter.getCount();
						updateProgress(getProgress());
						checkForInterruption();
					}
				}
			}
		} catch (ZipException | EOFException e) {
			log(ClientEventErrorType.EXTRACTION, ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED);
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract " + _part, e);
		} catch (IOException e) {
			log(ClientEventErrorType.EXTRACTION, ClientEventUnderlyingReason.FILE_SYSTEM_ERROR);
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to extract " + _part + " into " + root, e);
		}
		// The counter can stop before the archive's last bytes, so completion is set to the total
		// explicitly.
		getProgress()._bytesExtracted = getProgress()._totalBytes;
		updateProgress(getProgress());
	}

	private File ensureDir(File dir) throws IOException {
		// A null directory, such as a missing parent, fails the same way as a directory that
		// cannot be created.
		if (dir == null || _fileUtils.ensureDirExists(dir) == null) {
			throw new IOException("Unable to create directory " + dir);
		}
		return dir;
	}

	private void log(ClientEventErrorType type, ClientEventUnderlyingReason reason) {
		// Each error is reported with the folio's id as issue and the part's id as article.
		_loggingService.createLogBuilder()
				.setIssueId(_part.getFolio().getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(type)
				.setArticleId(_part.getId())
				.setClientEventUnderlyingReason(reason)
				.send();
	}
}
