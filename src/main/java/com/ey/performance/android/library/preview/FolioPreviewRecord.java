package com.ey.performance.android.library.preview;

import com.ey.performance.android.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * This class is the persisted record used by {@link DiskPreviewCache.RecordManager} for disk caching images used by the
 * FolioPreviewProvider.
 */

@DatabaseTable
public class FolioPreviewRecord {

	/**
	 * The auto-generated ID of the record
	 */
	@DatabaseField(generatedId=true)
	protected int _id;

	/**
	 * The width of the blob on disk
	 */
	@DatabaseField(columnName="width", uniqueCombo=true)
	protected int width = 0;
	
	/**
	 * The height of the blob on disk
	 */
	@DatabaseField(columnName="height", uniqueCombo=true)
	protected int height = 0;

	/**
	 * The folio ID of the blob on disk
	 */
	@DatabaseField(columnName="folioId", uniqueCombo=true)
	protected String folioId = null;

	/**
	 * The orientation of the blob on disk
	 */
	@DatabaseField(columnName="orientation", uniqueCombo=true)
	protected Orientation orientation = null;
	
	/**
	 * The version of the image on disk
	 */
	@DatabaseField(columnName="version")
	protected int version = 0;
	
	/**
	 * The file that represents the location of the blob on disk
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	protected File cachedImageFile = null;

	/**
	 * No-arg constructor for creation by ORMLite during reflection.
	 */
	FolioPreviewRecord(){
	}
}
