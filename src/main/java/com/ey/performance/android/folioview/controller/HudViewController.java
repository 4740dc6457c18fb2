package com.ey.performance.android.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.model.Marketplace;
import com.ey.performance.android.model.Folio;

import java.lang.ref.WeakReference;

/**
 * The class responsible for managing the Folio heads-up display (HUD)
 */
public class HudViewController {
	
	private Runnable _hudTimerTask = null;
	/**
	 * Held weakly so the controller and a pending timer task don't keep the activity alive. Each
	 * use checks for null.
	 */
	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;

	HudViewController(Activity activity, SettingsService settingsService)
	{
		if(activity == null) throw new NullPointerException("Expected a non-null activity!");
		_activity = new WeakReference<>(activity);
		_settingsService = settingsService;
	}

	/**
	 * Initializes the HUD view with the Folio's magazine title and folio number
	 */
	public void initWithFolio(Folio folio)
	{

		Activity activity = _activity.get();
		if(activity != null) {
			// Android requires window features to be requested before the content view is set, so
			// call this early in the activity's setup.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			
			ActionBar actionBar = activity.getActionBar();
			if(_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
				// No "Up" arrow in Samsung versions
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			
			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
		
	}

	/**
	 * Restarts the HUD timer, which hides the HUD after a delay
	 */
	public synchronized void startHudTimer() {
		// Stopping first ensures at most one pending hide task.
		stopHudTimer();
		
		_hudTimerTask = new HudTimerTask(this);
		// Hides the HUD 3000 ms (3 seconds) after the last restart.
		getContentView().postDelayed(_hudTimerTask, 3000);
	}

	/**
	 * Stops the HUD timer.
	 */
	public synchronized void stopHudTimer() {
		if (_hudTimerTask != null) {
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}
	
	/**
	 * Hides the HUD and stops the HUD timer.
	 */
	@SuppressLint("InlinedApi")
	public void hideHud(){
		Activity activity = _activity.get();
		if(activity != null) {
			activity.getActionBar().hide();
		}

		View contentView = getContentView();
		if(contentView != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				contentView.setSystemUiVisibility(
						  View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
				// also set the window fullscreen flag
				if(activity.hasWindowFocus()) {
					activity.getWindow().addFlags(0x00000400);
				}
			}else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				if(activity.hasWindowFocus()) {
					activity.getWindow().addFlags(0x00000400);
				}
			}
			// The HUD is already hidden, so a pending hide is dropped.
			stopHudTimer();
		}
	}

	/**
	 * Shows the HUD and restarts the HUD timer.
	 */
	@SuppressLint("InlinedApi")
	public void showHud(){
		Activity activity = _activity.get();
		if(activity != null) {
			activity.getActionBar().show();
			@SuppressWarnings( { "deprecation"})
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
			// Clears the window flag hideHud sets on the same API range.
			if(SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				activity.getWindow().clearFlags(0x00000400);
			}
		}

		View contentView = getContentView();
		if(contentView != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				contentView.setSystemUiVisibility(
						  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				{
					contentView.setSystemUiVisibility(
							  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							);
				}
			}
			// Showing the HUD always re-arms the auto-hide.
			startHudTimer();
		}
	}

	/**
	 * Gets a boolean value that is true when the HUD is visible
	 */
	public boolean hudIsVisible() {
		Activity activity = _activity.get();
		if(activity != null)
		{
			return activity.getActionBar().isShowing();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Gets the root view that can be used to toggle system UI visibility
	 */
	private View getContentView() {
		Activity activity = _activity.get();
		if(activity == null)
		{
			return null;
		}
		else
		{
			// The activity's content root, used to toggle system UI visibility.
			return activity.findViewById(android.R.id.content);
			
		}
	}

	/**
	 * Runnable that hides the HUD when the timer fires.
	 */
	final static class HudTimerTask implements Runnable {
		/**
		 * Holds the controller strongly. The controller holds the activity only weakly.
		 */
		private final HudViewController _controller;
		
		HudTimerTask(HudViewController controller)
		{
			_controller = controller;
		}

		@Override
		public void run() {
			// Runs on the thread of the view it was posted to.
			_controller.hideHud();
		}
	}
}
