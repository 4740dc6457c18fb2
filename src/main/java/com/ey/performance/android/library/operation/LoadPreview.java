/*
 * Resolves a folio's preview image for one orientation to a local file path. doWork asks the
 * distribution service for the URL, looks up the image loader's disc cache file for it, downloads
 * synchronously when that file is absent, and records the file's absolute path. It runs through
 * Operation.run, so any exception marks the operation FAILED.
 */
package com.ey.performance.android.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void> {
	
	@Inject
	DistributionService _distributionService;
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	@Inject
	ImageLoader _imageloader;
	
	private String _previewImageURL;
	private Folio _folio;
	private Orientation _orientation;
	
	protected LoadPreview (Folio folio, Orientation orientation, int previewHeight, int previewWidth) {
		super(false);
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after the base class has created the signals and registered with the operation
		// manager; a null folio leaves no owner set.
		setOwner(_folio);
	}
	
	@Override
	protected void doWork() throws Throwable {
		String URL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		File temp = _imageloader.getDiscCache().get(URL) ;
		if (!temp.exists()) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(),
					_folio.getId());
			Bitmap result2 = _imageloader.loadImageSync(URL);
			if (result2 == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(),
						_folio.getId());
				// Operation.run catches this, stores it as the throwable and sets the state to
				// FAILED.
				throw new FileNotFoundException(_folio.getId() + " download failed.");				
			}
			else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(),
						_folio.getId());				
			}
		}
		
		_previewImageURL = temp.getAbsolutePath();
	}
	
	public String getPreviewImagePath() {
		// Stays null until doWork reaches the path assignment, so read it only after the work-done
		// signal.
		return _previewImageURL;
	}
}
