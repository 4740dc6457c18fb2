/*
 * Injectable singleton that builds buffered file streams, zip readers and MD5 digests, so callers
 * obtain I/O objects through one replaceable object. The nested MonitoredInputStream wraps another
 * stream and adds up the bytes each read overload returns. createMonitoredFileInputStream chains
 * it over a buffered file stream with the requested buffer size.
 */
package com.ey.performance.android.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

	@Inject
	public StreamFactory() {}

	public InputStream createFileInputStream(final File file)
			throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	public InputStream createFileInputStream(final File file, int size)
			throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), size);
	}

	/**
	 * The file is opened before wrapping, so a missing file throws FileNotFoundException here
	 * rather than on the first read.
	 */
	public MonitoredInputStream createMonitoredFileInputStream(
			final File file, int size) throws FileNotFoundException {
		return new MonitoredInputStream(createFileInputStream(file, size));
	}

	public OutputStream createFileOutputStream(File file, boolean append)
			throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}

	public OutputStream createFileOutputStream(File file, boolean append,
			int size) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append),
				size);
	}

	/**
	 * Wraps the stream without reading from it; entries are read later through getNextEntry.
	 */
	public ZipInputStream createZipInputStream(InputStream inputStream) {
		return new ZipInputStream(inputStream);
	}

	/**
	 * Asks the installed providers for MD5 on each call, so every caller gets its own digest;
	 * throws if no provider supports the algorithm.
	 */
	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	/**
	 * Wraps a data source inputstream in order to keep track of the number of
	 * bytes read from the input stream.
	 */
	public static class MonitoredInputStream extends InputStream {
		private final InputStream _fos;

		/**
		 * Running total of bytes delivered by the read overloads; end-of-stream results of -1 are
		 * never added.
		 */
		private int _bytesRead;

		public MonitoredInputStream(InputStream parentStream)
				throws FileNotFoundException {
			_bytesRead = 0;
			_fos = parentStream;
		}

		@Override
		public int read() throws IOException {
			// read() returns -1 at end of stream, so only a real byte adds one to the total.
			int result = _fos.read();

			if (result != -1) {
				_bytesRead += 1;
			}

			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Adds the count the wrapped stream reports, which may be fewer than the buffer
			// length; for example, a 100-byte buffer over 30 remaining bytes adds 30.
			int numRead = _fos.read(buffer);

			if (numRead != -1) {
				_bytesRead += numRead;
			}

			return numRead;
		}

		@Override
		public int read(byte[] buffer, int offset, int byteCount)
				throws IOException {
			int numRead = _fos.read(buffer, offset, byteCount);

			if (numRead != -1) {
				_bytesRead += numRead;
			}

			return numRead;
		}

		@Override
		public void close() throws IOException {
			// Closes the wrapped stream; the base InputStream close does nothing of its own.
			_fos.close();

			super.close();
		}
	}

}
