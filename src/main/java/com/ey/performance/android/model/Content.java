package com.ey.performance.android.model;

import com.ey.performance.android.library.operation.OperationOwner;
import com.ey.performance.android.persistence.Persistable;

/**
 * Interface managing any item that is cataloguable content capable of being downloaded, installed, updated, etc.
 */
public interface Content <T> extends OperationOwner, Persistable {
	/**
	 * The locally unique ID of this object.
	 *
	 * @return Gets the locally unique ID of this object
	 */
	public String getLocalStorageId();

	/**
	 * The estimated download size of the content
	 * @return the download size
	 */
	public long getDownloadSize();

}
