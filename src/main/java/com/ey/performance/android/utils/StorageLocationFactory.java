/*
 * Builds StorageLocation objects, either from a directory that the StorageLocation constructor
 * sets up on disk or from a known volume ID and byte total with no file.
 */
package com.ey.performance.android.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
	@Inject
	public StorageLocationFactory() {
	}

	/**
	 * A null file throws NullPointerException, which is not caught here.
	 */
	StorageLocation createStorageLocation(File file) {
		StorageLocation storageLocation = null;
		try {
			storageLocation = new StorageLocation(file);
		} catch (IOException e) {
			// Returns null when the location can't be set up
		}
		return storageLocation;
	}

	/**
	 * No disk access; the resulting location has a null file.
	 */
	StorageLocation createStorageLocation(String volumeId, long totalBytes) {
		return new StorageLocation(volumeId, totalBytes);
	}

}
