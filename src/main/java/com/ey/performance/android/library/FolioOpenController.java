package com.ey.performance.android.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioOpenController
{
	@Inject SettingsService _settingsService;

	/** Cached from settings. The default (if not set) is false. */
	private Boolean _autoOpenConfig = null;

	@Inject
	public FolioOpenController()
	{
	}

	/**
	 * Determine whether the specified folio should be automatically opened after a download completes, based on
	 * app settings. This method avoids re-checking the settings repeatedly by caching the config value.
	 *
	 * @param folio The folio to check.
	 * @return True if the folio should be automatically opened.
	 */
	public boolean canAutoOpenFolio(Folio folio)
	{
		if (_autoOpenConfig == null)
		{
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
			if (_autoOpenConfig == null)
			{
				_autoOpenConfig = false;
			}
		}

		return _autoOpenConfig && folio.isViewable();
	}

	/**
	 * Open a downloaded folio in a folio viewer, using FolioActivity.
	 * @param folio Folio to be opened. Must not be null.
	 */
	public void openFolio(Folio folio){
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folioId", folio.getId());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}

	/**
	 * Open a local folio in FolioActivity.
	 * @param folioDir Local folio directory.
	 */
	public void openFolio(File folioDir){
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null) {
			Intent intent = new Intent(currentActivity, FolioActivity.class);
			intent.putExtra("folio_dir", Uri.fromFile(folioDir));
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
