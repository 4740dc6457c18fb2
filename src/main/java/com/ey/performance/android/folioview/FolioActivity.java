/*
 * Hosts the reading screen for one folio. onCreate() finds the folio from the launch extras,
 * either by library id or by parsing a manifest from a directory or URI, and checks its
 * orientation rules. Unless a rotation must happen first, it then builds the HUD and folio view
 * controllers, registers navigation handlers and starts a background folio parse. Later callbacks
 * recreate the activity when the displayed orientation no longer matches the device, save the
 * folio on pause and tear everything down in onDestroy(). The parse operation is shared with its
 * completion handler under _folioParseOperationLock.
 */
package com.ey.performance.android.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.content.ContentFactory;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.parser.FolioReaderException;
import com.ey.performance.android.foliomodel.parser.FolioXmlReader;
import com.ey.performance.android.folioview.controller.FolioViewController;
import com.ey.performance.android.folioview.controller.HudViewController;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.controller.ViewControllerFactory;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.gesture.FolioViewGestureListener;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.view.FolioDrawerLayout;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.BitmapPool;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.FolioParse;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.ContentImpl;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.DpsActivity;
import com.ey.performance.android.utils.ModificationKey;
import com.ey.performance.android.utils.StorageLocation;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.io.Closeables;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

public class FolioActivity extends DpsActivity {
	
	/**
	 * The single in-flight parse operation; it is read and written only while holding
	 * _folioParseOperationLock, because the completion handler, onCreate() and onDestroy() all
	 * touch it.
	 */
	private FolioParse _folioParseOperation;
	private final Object _folioParseOperationLock = new Object();
	/**
	 * Fired once when the parse finishes. It clears the shared reference so that onDestroy() will
	 * not cancel a finished operation, logs the folio id (or "<unknown>" if the reference was
	 * already cleared), and reports a failure only when the operation carries a throwable.
	 */
	private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>> () {
		@Override
		public void onDispatch(Operation<FolioParse.Progress> parseOperation) {
			String folioId = null;
			synchronized (_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					folioId = _folioParseOperation.getFolioId();
				}
				_folioParseOperation = null;
			}
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId != null ? folioId : "<unknown>");
			
			Throwable throwable = parseOperation.getThrowable();
			if (throwable != null) {
				postParseError(throwable);
			}
		}
	};
	
	/**
	 * These fields are package-private rather than private so the generated inject adapter in this
	 * package can assign them.
	 */
	@Inject BackgroundExecutor _executor;
	@Inject BitmapFactory _bitmapFactory;
	@Inject BitmapPool _bitmapPool;
	@Inject ContentFactory _contentFactory;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;
	@Inject LibraryModel _libraryModel;
	@Inject OperationFactory _operationFactory;
	@Inject PdfManager _pdfManager;
	@Inject NavigationController _navigationController;
	@Inject MediaPlaybackManager _mediaPlaybackManager;
	@Inject RendererFactory _rendererFactory;
	@Inject PersistenceManager _persistenceManager;
	@Inject ThreadUtils _threadUtils;
	@Inject StorageUtils _storageUtils;
	@Inject FolioViewModel _viewModel;
	@Inject FolioXmlReader _folioXmlReader;

	/**
	 * Stays null until onCreateOptionsMenu() runs with a folio view controller present.
	 */
	private MenuItem _backButton = null;
	/**
	 * Set in onCreate() when the current device orientation is forbidden by the folio. When true,
	 * most of the setup is skipped because the activity is about to be rotated and recreated.
	 */
	private boolean _activityNeedsRotation = false;
	private FolioDrawerLayout _contentView = null;
	private FolioViewController _folioViewController;
	private HudViewController _hudController;
	
	/**
	 * Shows the back menu item whenever the navigation controller saves a new reading position.
	 * The update is posted to the UI thread, and the null check covers a signal that arrives
	 * before the menu has been created.
	 */
	private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void> () {
		@Override
		public void onDispatch(Void value) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_backButton != null && !_backButton.isVisible()) {
						_backButton.setVisible(true);
					}
				}
			});
		}
	};

	/**
	 * After a back navigation, hides the back item once there is no earlier position left to
	 * return to, and restarts the HUD timer. Both steps run on the UI thread.
	 */
	private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void> () {
		@Override
		public void onDispatch(Void value) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!_navigationController.canGoToPreviousReadingPosition()) {
						_backButton.setVisible(false);
					}
					_hudController.startHudTimer();
				}
			});
		}
	};
	
	/**
	 * Built in onCreate() only after the folio has been validated, so it stays null if onCreate()
	 * exits early.
	 */
	private Signal.Handler<Void> _storageChangedHandler = null;

	public FolioActivity() {
		super();
		// Injects the fields from the application graph during construction, so they are already
		// set by the time onCreate() runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Get intent extras.
		Folio folio = getFolioFromExtras(getIntent().getExtras());
		// Stop if a folio can't be found, if it's not viewable
		if (folio == null || !folio.isViewable()) {
			// A missing or non-viewable folio ends the activity before any controller or handler
			// is created.
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish();
			return;
		} else {
			_viewModel.setCurrentFolio(folio);
		}

		// Closes the reader when the volume holding the current folio disappears or is no longer
		// writable. The check is skipped while the view model has no current folio.
		_storageChangedHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void dummy) {
				Folio folio = _viewModel.getCurrentFolio();
				if (folio != null) {
					StorageLocation storageLocation = _storageUtils.getLocation(folio.getVolumeId());
					if (storageLocation != null && storageLocation.canWrite()) {
						// OK
					}
					else {
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
						finish();
					}
				}
			}
		};
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

		// The HUD controller is created, and hidden, before the orientation checks that may end
		// onCreate() early.
		_hudController = _controllerFactory.createHudViewController(this, folio);
		_hudController.hideHud();
		
		// See if there are orientation restrictions for the folio / article(s).
		// If so, and we're currently in one of the prohibited orientations, change it.
		SupportedOrientations supported = _viewModel.getOrientationToRequest();
		// NONE means the folio or its articles allow no orientation at all, so the activity shows
		// a toast and closes.
		if (supported == SupportedOrientations.NONE) {
			DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.error_orientation));
			finish();
			return;
		}

		// Works out whether a rotation is pending. For example, PORTRAIT_ONLY while the device
		// reports LANDSCAPE gives true; any other supported value leaves the flag false.
		Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
		if (supported == SupportedOrientations.PORTRAIT_ONLY) {
			_activityNeedsRotation = (currentOrientation == Orientation.LANDSCAPE);
		} else if (supported == SupportedOrientations.LANDSCAPE_ONLY) {
			_activityNeedsRotation = (currentOrientation == Orientation.PORTRAIT);
		}

		// The requested orientation is applied even when no rotation is needed, so the screen
		// stays locked to the orientations the folio allows.
		_deviceUtils.setRequestedOrientation(this, supported, true);

		// If the initial orientation is one that's allowed, we're not going to change orientations.
		// Set everything up.
		if (!_activityNeedsRotation) {
			// Makes the hardware volume keys control media audio while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			//Get the user ready to be directed to the correct turn to page.
			_navigationController.setCurrentFolio(folio);

			// These handlers are registered only on this no-rotation path; onDestroy() checks the
			// same flag before removing them.
			_navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
			_navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

			// Create the FolioViewController.
			_folioViewController = _controllerFactory.createFolioController(folio, this);
			// The cast requires the folio controller's root view to be a FolioDrawerLayout;
			// toggleToc() opens and closes its left drawer.
			_contentView = (FolioDrawerLayout) _folioViewController.getView();
			setContentView(_contentView);
			
			// Records the orientation the content was laid out for; shouldRecreate() compares this
			// value with the device's current orientation.
			_viewModel.setCurrentOrientation(currentOrientation);

			// Attach the gesture listener for taps to show/hide the HUD.
			_gestureListener.setRoot(_contentView);
			// Single taps that the gesture listener leaves unhandled dismiss the soft keyboard,
			// clear focus and toggle the HUD. Double taps return false and so stay unconsumed.
			_gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					boolean handled = false;

					InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					View focusedView = getCurrentFocus();
					if (focusedView != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
						//clearFocus - when touch outside.
						focusedView.clearFocus();
					}
					if (_hudController != null) {
						if (_hudController.hudIsVisible()) {
							_hudController.hideHud();
						} else {
							_hudController.showHud();
						}
						handled = true;
					}
					return handled;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return false;
				}
			});

			// Perform a lazy/side-car parse of the folio depending on tapping a
			// specific article first or not.
			final String folioId = folio.getId();
			// Chooses the article the parse starts from. At the beginning of a right-bound folio
			// with 12 articles this is index 11, the last one; at the beginning of any other folio
			// it is 0; otherwise it is the saved focus index.
			int index = folio.getScrollPosition().equals(ScrollPosition.BEGINNING) ? (folio.isRightBinding() ? folio.getArticles().size() - 1 : 0) : folio.getScrollPosition().getFocusIndex();
			
			// Any earlier parse is cancelled and replaced under the lock. The handler is attached
			// with addOnce before start(), so the completion cannot be missed, and a
			// DoubleStartException is only logged.
			synchronized (_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
				_folioParseOperation = _operationFactory.createFolioParse(folio, index);
				_folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
				try {
					_folioParseOperation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
			// Hides the HUD on every resume, then schedules a recreate if the displayed
			// orientation no longer matches the device.
			_hudController.hideHud();
		if (shouldRecreate()) {
			recreateActivity();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Passes every touch the views do not consume to the gesture detector and returns its
		// result as the handled flag.
		return _gestureDetector.onTouchEvent(event);
	}

	/**
	 * This will check the bundle extras passed to this activity and get a Folio
	 * object from the folioId passed in the bundle.
	 */
	private Folio getFolioFromExtras(Bundle extras) {
		// Returns null on every failure path: missing extras, an id not found in the library, a
		// null root, an unreadable or unparsable manifest, or a failed state setup.
		Folio folio = null;
		if (extras == null) {
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
					"Bundle extras are null. Arguments are required to start the folio activity");
		} else {
			// We might have come from inside the app or from an external app
			String folioId = extras.getString("folioId");
			if (folioId != null) {
				// A "folioId" extra wins over the directory extras and is looked up in the library
				// model's folio map.
				folio = _libraryModel.getFolios().get(folioId);
			} else {
				Object rootObject = extras.get("folio_dir");
				if (rootObject == null) {
					DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
				} else {
					Object scheme = extras.get("folio_scheme");
					if (!(scheme instanceof String)) {
						scheme = "file";  // default
					}
					Object manifestFilename = extras.get("folio_manifest");
					if (!(manifestFilename instanceof String)) {
						manifestFilename = "Folio.xml";  // default
					}

					// Figure out root dir, e.g., file:///storage/sdcard0/myfolio
					Uri rootUri;
					if (rootObject instanceof Uri) {
						rootUri = (Uri) rootObject;
					} else {
						String rootDir = scheme + "://" + rootObject.toString();
						rootUri = Uri.parse(rootDir);
					}
					Uri manifestUri = Uri.withAppendedPath(rootUri, (String) manifestFilename);
					Context context = getApplicationContext();
					try {
						// Goes through the content resolver, so both file and content URIs can be
						// opened. The stream is closed in the finally block whether or not parsing
						// succeeds.
						InputStream manifestIn = context.getContentResolver().openInputStream(manifestUri);
						try {
							folio = _folioXmlReader.readTopLevelFolioXml(manifestIn, rootUri);
						} finally {
							Closeables.closeQuietly(manifestIn);
						}
						// This is (horribly) needed for Folio to leave this code path in the same state as it would be if it had come from a parse
						try {
							// The setters below need the folio's private ModificationKey, so it is
							// read from ContentImpl by reflection. Then the folio and every part
							// are marked installed, the folio viewable and its volume "internal".
							Field field = ContentImpl.class.getDeclaredField("modificationKey");
							field.setAccessible(true);
							ModificationKey key = (ModificationKey) field.get(folio);
							folio.setInstalled(key, true);
							folio.setViewable(key, true);
							folio.setVolumeId(key, "internal");
							for (String partUrl : folio.getPartsMap().keySet()) {
								FolioPart part = (FolioPart) folio.getPartsMap().get(partUrl);
								part.setInstalled(key, true);
							}
						} catch (Exception ex) {
							// Any failure here, including a null folio from the reader, discards
							// the folio so the caller sees null.
							DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
							folio = null;
						}
					} catch (FolioReaderException ex) {
						// Couldn't parse manifest XML
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
					} catch (FileNotFoundException ex) {
						DpsLog.e(DpsLogCategory.FOLIO_VIEW, ex);
					}
				}
			}
		}

		return folio;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Goes fullscreen whenever the window regains focus while the HUD is hidden.
		if (hasFocus && !_hudController.hudIsVisible()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Persist the current folio model in the background
		final Folio folio = _viewModel.getCurrentFolio();
		if (folio != null) {
			// Saves the folio on the background executor. The folio is captured in a final local,
			// so the task still saves it even if onDestroy() clears the view model first; a
			// SQLException is logged, not rethrown.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
					try {
						folio.persist();
					} catch (SQLException ex) {
						DpsLog.e(DpsLogCategory.DATABASE, ex);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs only when the activity is finishing or being recreated for a configuration
		// change. The steps go in this order: cancel any running parse, destroy the view
		// controller, release the factory caches, clear the view model, and remove the handlers.
		if (isFinishing() || isChangingConfigurations()) {
			synchronized (_folioParseOperationLock) {
				if (_folioParseOperation != null) {
					_folioParseOperation.cancel();
					_folioParseOperation = null;
				}
			}
			
			// Destroy all view-facing contents.
			if (_folioViewController != null) {
				_folioViewController.onDestroy();
			}

			_folioViewController = null;
			
			//Release any resources that the factories were caching.
			_rendererFactory.releaseResources();
			_bitmapFactory.releaseResources(false);

			// Null out communication channels between the view and the model that are local to this activity.
			_viewModel.setCurrentFolio(null);
			_viewModel.setCurrentOrientation(null);

			// The navigation handlers were only added when no rotation was needed.
			if (!_activityNeedsRotation) {
				_navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
				_navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
			}
			_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when the folio view was built, meaning no rotation was
		// pending. The about item is removed from it, and the back item starts visible only if
		// there is a saved position to return to.
		if (_folioViewController != null) {
			//Inflate the menu and add whatever items we want to.
			getMenuInflater().inflate(R.menu.fragment_folio, menu);
			menu.removeItem(R.id.menu_about);
			_backButton = menu.findItem(R.id.menu_back);
			_backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for the four ids handled here; any other id goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_back:
			_navigationController.goToLastSavedPosition();
			break;
		case R.id.menu_toc:
			toggleToc();
			break;
		case R.id.menu_about:
			showAboutDialog();
			break;
		case android.R.id.home:
			_navigationController.gotoLibrary();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


	/**
	 * This will be called if the activity class has already been run and another intent is issued.
	 * It could be issued from inside or outside the app, so we need to handle both of those cases.
	 * The activity is only recreated for a different folio or a reset; otherwise the intent is consumed.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));
		Bundle bundle = intent.getExtras();
		// The new extras are parsed with the same rules as in onCreate().
		Folio folio = getFolioFromExtras(bundle);
		boolean shouldReset = bundle != null && bundle.getBoolean("isResetActivity");
		//If we've been asked to navigate to a different folio, or if we're resetting the activity, do so.
		Folio current = _viewModel.getCurrentFolio();
		// Recreates when a folio with a different id arrives (TextUtils.equals also handles null
		// ids) or when "isResetActivity" is set. setIntent() comes first so the recreated activity
		// reads the new extras.
		if ((folio != null && (current == null || !TextUtils.equals(folio.getId(), current.getId()))) || shouldReset) {
			setIntent(intent);
			recreate();
			return;
		}
		//otherwise, we don't need to do anything but consume the intent.
	}

	/**
	 * Show an error and close the activity when the folio parse failed.
	 */
	private void postParseError(Throwable throwable) {
		// Posts the toast and finish() to the UI thread, whatever thread dispatched the parse
		// completion.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.error_orientation));
				finish();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()",
                getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
		// The same orientation check as onResume() runs here, because a configuration change can
		// leave the displayed layout out of step with the device.
		if (shouldRecreate()) {
			recreateActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens or closes the table of contents instead of the options menu,
		// and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleToc();
			return true; // consumed
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This will toggle the local TOC drawer.
	 */
	private void toggleToc() {
		// Does nothing to the drawer if the content view was never built, but hides the HUD in
		// either case.
		if (_contentView != null) {
			if (_contentView.isDrawerOpen(Gravity.LEFT)) {
				_contentView.closeDrawer(Gravity.LEFT);
			} else {
				_contentView.openDrawer(Gravity.LEFT);
			}
		}
		_hudController.hideHud();
	}

	/**
	 * Display the about dialog.
	 */
	private void showAboutDialog() {
		Folio folio = _viewModel.getCurrentFolio();
		if (folio != null) {
			String aboutString = "Folio ID: " + folio.getLocalStorageId() + "\n";
			// Shows the local storage ids of the folio and of the article at the current focus
			// index.
			int focusIndex = folio.getScrollPosition().getFocusIndex();
			Article focusArticle = folio.getArticles().get(focusIndex);
			aboutString += "Article ID: " + focusArticle.getLocalStorageId();

			Activity currentActivity = MainApplication.getCurrentActivity();
			// The dialog is attached to whatever activity MainApplication reports as current; if
			// there is none, only an error is logged.
			if (currentActivity != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity).setMessage(aboutString)
							.setPositiveButton(R.string.ok,null);
					builder.show(); 
				} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
			}
		}
	}

	//////////////////////////////
	// Activity Lifecycle Utils //
	//////////////////////////////

	private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
		Orientation displayOrientation = _viewModel.getCurrentOrientation();
		Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
		// Reference comparison is enough here, since both values come from the Orientation type.
		return deviceOrientation == displayOrientation;
	}

	private boolean shouldRecreate() {
		// Recreates only when the keyguard is not restricting input, the screen is on, and the
		// orientation the folio was laid out for differs from the device's. For example, a
		// PORTRAIT layout on an unlocked, lit LANDSCAPE device gives true.
		boolean shouldRecreate = !isActivityPaused() &&
				((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn() &&
				!isDisplayedFolioOrientationMatchDeviceOrientation();
		return shouldRecreate;

	}

	private void recreateActivity() {
		// recreate() is posted to the UI thread instead of being called directly from the
		// lifecycle callback that asked for it.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				recreate();
			}
		}, 1, false);

	}

	private boolean isActivityPaused() {
		// Returns true while the keyguard is in restricted input mode, read through the
		// application context.
		KeyguardManager myKM = (KeyguardManager) MainApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
		boolean active = myKM.inKeyguardRestrictedInputMode();
		return active ? true : false;
	}

}
