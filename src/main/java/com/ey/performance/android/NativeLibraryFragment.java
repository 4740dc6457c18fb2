/*
 * Shows the library as a grid of folio covers and drives that grid from the library model,
 * network, authentication and purchasing services. The constructor injects dependencies from the
 * application graph. onCreate registers signal handlers that onDestroy removes, onCreateView
 * builds the grid and info view, onStart and onStop attach and detach a preview caching strategy,
 * and onResume requests a library update. Handlers fired from signals reach the UI through
 * runOnUiThread, where they toggle the progress bar, refresh the info view and invalidate the
 * options menu. Updates, sign-ins and subscriptions chain through operation signals: a completed
 * sign-in or subscription starts another update, and a metered network without stored permission
 * asks the user first.
 */
package com.ey.performance.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.ey.performance.android.analytics.TrackerServiceUtils;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.auth.ISignInHandler;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.library.CoverAdapter;
import com.ey.performance.android.library.CoverGridView;
import com.ey.performance.android.library.LibraryInfoView;
import com.ey.performance.android.library.PreviewCachingStrategy;
import com.ey.performance.android.library.PreviewCachingStrategyFactory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.model.LibraryViewModel;
import com.ey.performance.android.library.operation.LibraryUpdate;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.library.operation.SignOut;
import com.ey.performance.android.library.operation.Subscribe;
import com.ey.performance.android.library.operation.exceptions.DistributionException;
import com.ey.performance.android.library.operation.exceptions.PurchasingException;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.library.settings.SettingsActivity;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.placeholder.SdcardBrowserActivity;
import com.ey.performance.android.purchasing.PurchasingService;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.PdfUtils;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * The LibraryFragment class manages and displays the layout of the bookshelf grid and library
 * info messages, if appropriate. It also creates the options menu.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler {
	/**
	 * The application graph fills these fields in the constructor through the inject adapter,
	 * which writes them directly. They must therefore stay non-private and be kept in step with
	 * that adapter.
	 */
	@Inject
	NetworkUtils 					_networkUtils;
	@Inject
	LibraryModel 					_libraryModel;
	@Inject
	LibraryViewModel 				_libraryViewModel;
	@Inject
	BackgroundExecutor 				_executor;
	@Inject
	FolioPreviewProvider 			_previewProvider;
	@Inject
	BitmapFactory 	 				_bitmapFactory;
	@Inject
	SettingsService 				_settingsService;
	@Inject
	PreviewCachingStrategyFactory 	_cachingStrategyFactory;
	@Inject
	PreferencesService	 			_preferencesService;
	@Inject
	PurchasingServiceFactory 		_purchasingServiceFactory;
	@Inject
	ExternalIntentHandler 			_externalIntentHandler;
	@Inject
	TrackerServiceUtils				_trackerServiceUtils;
	@Inject
	AuthenticationProvider 			_authenticationProvider;
	@Inject
	AlertUtils 						_alertUtils;
	
	@Inject
	ThreadUtils 					_threadUtils;
	@Inject
	DeviceUtils 					_deviceUtils;

	/**
	 * Created in onStart from the current grid and dropped in onStop, so it observes the adapter's
	 * data and the grid's scrolling only while the fragment is started.
	 */
	private PreviewCachingStrategy 	_cachingStrategy = null;
	private CoverGridView 			_gridView;
	private ProgressBar 			_progressBar;
	private MenuItem 				_searchItem;
	private SearchView 				_searchView;
	

	/**
	 * True from onStart until a LibraryUpdate completes. The network handler starts an update only
	 * while this flag is set.
	 */
	private boolean 				_libraryUpdateNeeded = true;
	/**
	 * Set once onCreateOptionsMenu has run. Before that, workaroundMenuPrerendering does nothing
	 * because there is no menu to invalidate.
	 */
	private boolean 				_optionsMenuCreated = false;
	private LibraryInfoView 		_libraryInfoView;
	/**
	 * Non-null while the metered-network dialog is showing. updateLibrary checks it so repeated
	 * calls don't stack dialogs, and every dialog button clears it.
	 */
	private AlertDialog 			_meteredAlertDialog = null;
	
	/**
	 * The constructor is the only place that assigns this flag, and it assigns false, so
	 * onCreateOptionsMenu takes the branch that removes the search item.
	 */
	private final boolean _folioFilterOn;

	/**
	 * This responds to changes in the current state-changing operation. If the changing operation
	 * matches one of the listed operations, the {@link #_libraryOperationDoneHandler} is registered
	 * with the operation's {@link Operation#getWorkDoneSignal()} signal. Additionally, if a
	 * {@link Subscribe} operation is set, a listener for when work is done is registered.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			for (PropertyChange<LibraryModel> change : changes)
			{
				if (change.getPropertyName().equals("currentStateChangingOperation"))
				{
					// The property change carries only a name, so the operation is read back from
					// the model. It can be null, and null fails all three instanceof checks.
					Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
					if ((currentStateChangingOperation instanceof LibraryUpdate)
					||  (currentStateChangingOperation instanceof SignOut)
					||  (currentStateChangingOperation instanceof Subscribe))
					{
						// addOnce makes the done handler fire for this operation only once. The
						// progress bar shown here is hidden again by that handler.
						currentStateChangingOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{ _progressBar.setVisibility(View.VISIBLE); }
						});
					}
					
					// Show an error dialog to the user only for purchasing exceptions of a subscribe operation
					if (currentStateChangingOperation instanceof Subscribe)
					{
						((Subscribe)currentStateChangingOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}
				// _subscribedChangeHandler reacts to the same property on the same signal, so a
				// subscription change invalidates the menu once from each handler.
				if (change.getPropertyName().equals("isCurrentlySubscribed"))
				{
					workaroundMenuPrerendering();
				}
			}
		}
	};
	
	/**
	 * Registered with addOnce on a Subscribe operation's work-done signal. Only a
	 * PurchasingException produces a dialog, using its message id, and alert shows nothing when
	 * that id is 0; every other outcome passes silently.
	 */
	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> subscribeOperation)
		{
			Throwable subscribeThrowable = subscribeOperation.getThrowable();
			if (subscribeThrowable instanceof PurchasingException)
			{
				alert(((PurchasingException) subscribeThrowable).getAlertMessageId());
			}
		}
	};
	
	/**
	 * This is notified when the user's network connectivity changes. Upon connection to a network,
	 * a library update is performed if one is still needed and no state-changing operation is running.
	 */
	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override
		public void onDispatch(NetworkInfo networkInfo)
		{
			// Null network info counts as not connected. No update starts while a state-changing
			// operation is running. The flag stays set until an update completes, so each later
			// reconnect tries again.
			if (_libraryUpdateNeeded && (networkInfo != null) && networkInfo.isConnected() && (_libraryModel.getCurrentStateChangingOperation() == null))
				updateLibrary();
		}
	};
	
	/**
	 * Clears the update-needed flag after a completed library update, signs out on an invalid
	 * ticket, then hides the progress bar and refreshes the library info view.
	 */
	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(final Operation<Void> operation)
		{
			// A failed update leaves _libraryUpdateNeeded set, so the next reconnect retries it.
			// SignOut and Subscribe operations skip this block and only reach the UI refresh
			// below.
			if (operation instanceof LibraryUpdate)
			{
				if (operation.getState() == OperationState.COMPLETED)
					_libraryUpdateNeeded = false;
				else
				{
					Throwable exception = operation.getThrowable();
					if (exception instanceof DistributionException)
					{
						DistributionException distributionException = (DistributionException)exception;
						if(distributionException.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
							_libraryModel.signOut();
					}
				}
			}
			
			// This runs whatever the operation's outcome, so the bar shown when the handler was
			// registered is hidden again even after a failure.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{ 
					_progressBar.setVisibility(View.INVISIBLE); 
					setupLibraryInfoView();
				}
			});
		}
	};
	
	/**
	 * This screens notification from the authentication provider that authentication has changed.
	 * A handler listens for the event, and updates the menu (by calling
	 * {@link #workaroundMenuPrerendering()}) and the library info view when it occurs.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(Boolean isAuthenticated)
		{
			// workaroundMenuPrerendering posts to the UI thread by itself, so only the info view
			// update needs wrapping here.
			workaroundMenuPrerendering();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{ setupLibraryInfoView(); }
			});
		}
	}; 
	
	/**
	 * Shares the model's changed signal with _libraryChangeHandler and only invalidates the menu
	 * when the subscription status changes.
	 */
	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			for (PropertyChange<LibraryModel> change : changes)
			{
				if (change.getPropertyName().equals("isCurrentlySubscribed"))
					workaroundMenuPrerendering();
			}
		}
	};
	
	/**
	 * Informed when a sign-in operation has been removed from {@link LibraryModel}'s operation
	 * queue; updates the library if it completed.
	 */
	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> signInOperation)
		{
			// Fired from the removed signal, so the operation has ended in some state. Only
			// COMPLETED triggers an update, which leaves the library as it is after a failed
			// sign-in.
			if (OperationState.COMPLETED.equals(signInOperation.getState()))
			{
				updateLibrary();
			}
		}
	};
	
	/**
	 * Registered by subscribe on each Subscribe operation's removed signal. It refreshes the
	 * library only after the subscription has COMPLETED.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> subscribeOperation)
		{
			if (OperationState.COMPLETED.equals(subscribeOperation.getState()))
			{
				updateLibrary();
			}
		}
	};
	
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
	{
		@Override
		public void onClick(String url)
		{
			// The literal sign-in link opens the authentication screen. Any other link is handed
			// to the system as a view intent.
			if (url.equals("acv:signIn"))
				showAuthentication();
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	};
	
	public NativeLibraryFragment()
	{
		super();
		// Injection happens before any lifecycle callback, so the injected fields are ready by
		// onCreate. setRetainInstance keeps this instance across activity recreation, and onCreate
		// and onDestroy are not called again for a retained fragment on a configuration change, so
		// the handler registrations survive it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setRetainInstance(true);
		_folioFilterOn = false;
	}
	
	/**
	 * Sets up the options menu and registers the library, network and authentication handlers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		// Each add here has a matching remove in onDestroy, and remove must receive the same
		// handler objects, which is why the handlers are fields.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	
		View root = inflater.inflate(R.layout.fragment_library, container, false);
		_progressBar = (ProgressBar) root.findViewById(R.id.libmgr_progress);
		// Indeterminate because it only signals that an operation is running; the handlers toggle
		// it between VISIBLE and INVISIBLE.
		_progressBar.setIndeterminate(true);
		_gridView = (CoverGridView) root.findViewById(R.id.libmgr_grid_view);
		
	
		
		// The splash and info view exist only under the content-viewer setting. Otherwise
		// _libraryInfoView stays null, and setupLibraryInfoView checks the same setting before
		// touching it.
		if(_settingsService.isAdobeContentViewer())
		{
			FrameLayout splashFrame = (FrameLayout) root.findViewById(R.id.libmgr_splash);
			inflater.inflate(R.layout.item_library_splash, splashFrame);
			
			_libraryInfoView = (LibraryInfoView)root.findViewById(R.id.library_info_message);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}
		

		// The adapter starts from the current displayable folios, and the asynchronous refresh
		// updates them afterwards. The grid has its adapter before onStart, which registers the
		// caching strategy on that adapter.
		CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider,
				_libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFoliosAsync();
		_gridView.setAdapter(adapter);
		

		return root;
	}
		

	/**
	 * Marks a library update as needed and starts the preview caching strategy for the grid.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		

		// Reset on every start, so a reconnect after returning to the fragment refreshes the
		// library again.
		_libraryUpdateNeeded = true;
		// A fresh strategy per start, bound to this grid and registered as both data set observer
		// and scroll listener. onStop must unregister this same instance before dropping it.
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();

		// The opt-in prompt appears only when the setting is true and the user has never answered,
		// which the preference reports as null. A stored true or false skips the prompt.
		Boolean showOptInDialog = (Boolean)_settingsService.getBoolean("Analytics/ShowOptInDialog");
		if (showOptInDialog != null && showOptInDialog.booleanValue() == true)
		{
			Boolean enableTracking = (Boolean)_preferencesService.getBoolean(R.string.opt_in_key);
			if (enableTracking == null)
			{
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
		
		// Every resume requests an update, which may show the metered-network dialog instead.
		updateLibrary();
	}

	/**
	 * Stops the preview caching strategy and releases cached previews and bitmap resources.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();

		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false); 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// The full menu is inflated first, then items are removed according to configuration.
		inflater.inflate(R.menu.options_library, menu);
		
		// The user item is removed only when there is no integrator id but there is an account id.
		// For example, an empty IntegratorId with AccountId set removes it; with both set, or both
		// empty, the item stays.
		if(Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
		&& !Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
			menu.removeItem(R.id.menu_user);
		
		// Without a default subscription product id the subscription item is removed;
		// showSubscription reads the same key.
		if(Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")))
			menu.removeItem(R.id.menu_subscription);
		
		String uri = _settingsService.getString("PrivacyPolicyUrl");
		// The privacy item stays only for a URI that is valid and is not a valid file URI.
		if (!UriUtils.isUriValid(uri) || UriUtils.isFileUriValid(uri))
		{
			menu.removeItem(R.id.menu_privacy_policy);
		}
		
		menu.removeItem(R.id.menu_browse_sd_card);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_continuous_render);
		menu.removeItem(R.id.menu_disableMuPdf);
		
		//Check for the folio filteration data bind.
		if (_folioFilterOn)
		{
			_searchItem = menu.findItem(R.id.menu_search);
			setupSearchView();
		}
		else
		{
			menu.removeItem(R.id.menu_search);
		}
		 // Set last, once the menu exists, which lets workaroundMenuPrerendering invalidate it
		 // from then on.
		 _optionsMenuCreated = true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// Items removed in onCreateOptionsMenu come back null, hence the null checks. This runs
		// again after each invalidateOptionsMenu, so the title and visibility follow the current
		// sign-in and subscription state.
		MenuItem signInMenuItem = menu.findItem(R.id.menu_user);
		if (signInMenuItem != null)
		{
			if (_libraryModel.isSignedIn())
				signInMenuItem.setTitle(getResources().getString(R.string.menu_sign_out));
			else
				signInMenuItem.setTitle(getResources().getString(R.string.menu_sign_in));
		}
		
		MenuItem subscribeMenuItem = menu.findItem(R.id.menu_subscription);
		if (subscribeMenuItem != null)
		{
			if (_libraryModel.isCurrentlySubscribed())
				subscribeMenuItem.setVisible(false);
			else
				subscribeMenuItem.setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_user)
		{
			// The user item toggles: it signs out when signed in and otherwise opens
			// authentication.
			if (_libraryModel.isSignedIn())
				_libraryModel.signOut();
			else
				showAuthentication();
		}
		else if (item.getItemId() == R.id.menu_subscription)
		{
			showSubscription();
		}
		else if (item.getItemId() == R.id.menu_privacy_policy)
		{
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
		else if (item.getItemId() == R.id.menu_about)
		{
			showAboutDialog();
		}
		else if (item.getItemId() == R.id.menu_browse_sd_card)
		{
			startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), Activity.RESULT_CANCELED);
		}else if(item.getItemId() == R.id.menu_refresh){
			updateLibrary();
		}else if (item.getItemId() == R.id.menu_continuous_render){
			// These toggle static PdfUtils flags, so the change applies to the whole process and
			// not just this fragment.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		}else if (item.getItemId() == R.id.menu_disableMuPdf){
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		}
		else if(item.getItemId() == R.id.menu_settings){
			Intent settings = new Intent(getActivity(), SettingsActivity.class);
			// REORDER_TO_FRONT brings an existing settings activity forward instead of starting a
			// second copy.
			settings.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(settings, Activity.RESULT_CANCELED);
		}

		
		// No branch returns true by itself; every selection falls through to the superclass
		// result.
		return super.onOptionsItemSelected(item);
	}

	
	
	public void showAuthentication()
	{
		// Authentication is delegated only when the host is a LibraryActivity; any other host
		// makes this call do nothing.
		if (getActivity() instanceof LibraryActivity)
		{
			LibraryActivity libraryActivity = (LibraryActivity)getActivity();
			libraryActivity.showAuthentication();
		}
	}
	
	public void showSubscription()
	{
		// The activity is read on the calling thread before the task is queued, because the
		// purchase call needs it.
		final LibraryActivity activity = (LibraryActivity)getActivity();
		// The purchase runs on the background executor. An ERROR response is only logged, any
		// other response starts a subscribe operation, and exceptions are caught and logged.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

					PurchasingService.PurchaseResponse response = 
							_purchasingServiceFactory.getPurchasingService().purchase(activity, productId, "");
					if (response.response == PurchasingService.Response.ERROR)
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					else
						subscribe(productId, response);
				}
				catch (Exception ex)
				{
					DpsLog.i(DpsLogCategory.PURCHASING, ex, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}
	
	private void showAboutDialog()
	{
		// The message is the app name, a blank line, the marketing version if present, then the
		// client version in parentheses. When the client version is empty, the viewer version
		// prefixed with v is used instead; for example, marketing version 2.0 with no client
		// version gives "2.0" then "(v" plus the compact viewer version and ")".
		String message = getResources().getString(R.string.app_name) + "\n\n";
		
		String marketingVersion = _deviceUtils.getMarketingVersion();
		if(!Strings.isNullOrEmpty(marketingVersion))
			message += marketingVersion;
		
		String clientVersion = _deviceUtils.getClientVersion();
		if (!clientVersion.isEmpty())
		{
			message += "\n("+clientVersion+")";

		}
		else
		{
			message += "\n(v"+MainApplication.VIEWER_VERSION.toCompactString()+")";

		}

		

		if(_settingsService.isAdobeContentViewer())
		{
			message += "\n\n";
			message += getResources().getString(R.string.about_trackers);
		}
		
		// Uses the application's current activity rather than getActivity. When there is none, an
		// error is logged instead of showing the dialog.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			
	        AlertDialog.Builder alertBox = new AlertDialog.Builder(currentActivity)
	        		.setMessage(message)
	        		.setPositiveButton(R.string.ok, null);
	 
	        alertBox.show();
        } else
        {
        	DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
        }
	}
	
	private void alert(final int messageId)
	{
		// The activity is captured before posting, so the dialog uses the activity attached when
		// alert was called. A message id of 0 shows nothing.
		final Activity activity = getActivity();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (messageId != 0)
				{
			        AlertDialog.Builder alertBox = new AlertDialog.Builder(activity)
			        		.setMessage(messageId)
			        		.setPositiveButton(R.string.ok, null);
			 
			        alertBox.show();
				}
			}
		});
	}
	
	/**
	 * Invalidates the options menu on the UI thread once it has been created, so it is rebuilt
	 * with the current state.
	 */
	private void workaroundMenuPrerendering()
	{
		// Skipping before the menu exists loses nothing, because onPrepareOptionsMenu reads the
		// current state when the menu is built. getActivity is checked again on the UI thread
		// because the fragment may be detached by the time the runnable runs.
		if (_optionsMenuCreated)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (getActivity()!=null)
						getActivity().invalidateOptionsMenu();
				}
			});
		}
	}
	
	private void setupLibraryInfoView()
	{
		// The info view shows only when the user is not authenticated and the library has no
		// folios. For example, a signed-in user with an empty library sees it hidden.
		if(_settingsService.isAdobeContentViewer())
		{
			// Display info view if necessary
			if (!_authenticationProvider.isAuthenticated() && _libraryModel.getFolios().isEmpty())
			{
				_libraryInfoView.setVisibility(View.VISIBLE);			
			}
			else
			{
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}	
		}
	}
	
	/**
	 * Runs the contents of the given runnable on the UI Thread.
	 */
	private void runOnUiThread(Runnable runnable)
	{ _threadUtils.runOnUiThread(runnable); }
	
	private void updateLibrary()
	{
		Boolean allowMetered = _preferencesService.getBoolean(R.string.allow_metered_network_key);
		// A missing preference counts as false. When folios exist, the network is unmetered or
		// permission is stored, the else branch starts the update at once.
		allowMetered = (allowMetered != null) ? allowMetered.booleanValue() : false;

		/*only ask if we have a metered network, and required to ask, and we have no folios, and the meteored network error is
		not already showing*/
		if (    (_libraryModel.getFolios().size() == 0) &&
				(_networkUtils.isNetworkMetered()       &&
				allowMetered == false))
		{
			// While a dialog is up, this call does nothing and the existing dialog's buttons
			// decide whether an update runs.
			if (_meteredAlertDialog == null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.metered_network_warning_title);
						builder.setMessage(R.string.metered_network_warning_body);
						// Not cancelable, so the user must pick a button. OK updates once,
						// allow-this-device also stores permission so later calls skip the dialog,
						// and cancel starts no update; each button clears the field so the next
						// call can ask again.
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.metered_network_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						builder.setNeutralButton(R.string.metered_network_allow_this_device, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								_preferencesService.setBoolean(R.string.allow_metered_network_key, true);
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						builder.setNegativeButton(R.string.metered_network_cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						// show returns the displayed dialog, so the field is set on the UI thread
						// once the dialog is up.
						_meteredAlertDialog = builder.show();
					}
				});
			}
		} else
			_libraryModel.update();
	}
	
	/**
	 * References the SearchView Object from menu.
	 */
	private void setupSearchView()
	{
		// The action view may be null, in which case no listeners are attached.
		_searchView = (SearchView) _searchItem.getActionView();
		if (_searchView != null)
		{
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						// Losing focus with an empty query collapses the search and resets the
						// query; a non-empty query stays expanded.
						if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)
						{
							
							_searchItem.collapseActionView();
							_searchView.setQuery("", false);
						}
					}
				}
			});
			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Filtering runs on every text change. Submit filters the same way and also
					// hides the keyboard.
					informAdapterToProcessFilter(newText);

					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					informAdapterToProcessFilter(query);

					InputMethodManager imm = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

					return true;
				}
			});
		}
	}
	
	/**
	 * Informs to filter which can be invoked on GridView Adapter.
	 */
	private void informAdapterToProcessFilter(String newText)
	{
					
		// The constraint is stored on the view model first. The adapter is then unwrapped from a
		// HeaderViewListAdapter when the grid has added headers, and it is filtered only if it is
		// a CoverAdapter.
		_libraryViewModel.setFilterConstraint(newText);

		ListAdapter iListAdapter = _gridView.getAdapter();
		
		if (iListAdapter instanceof HeaderViewListAdapter)
			iListAdapter = ((HeaderViewListAdapter) iListAdapter).getWrappedAdapter();
		
		
		if (iListAdapter instanceof CoverAdapter)
		{	
			
			((CoverAdapter) iListAdapter).getFilter().filter(newText);
		}
			
	}

	
	@Override
	public SignIn signIn(String username, String password)
	{
		// A null operation gets no handler and is returned unchanged. The removed signal fires
		// when the operation leaves the model's queue, and addOnce keeps the handler from firing
		// for that operation again.
		SignIn operation = _libraryModel.signIn(username, password);
		if (operation != null)
			operation.getRemovedSignal().addOnce(this._signInFinishedHandler);
		return operation;
	}
	
	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response)
	{
		// A null result means another state-changing operation is in the way. The handler
		// registered below calls subscribe again when that operation is removed, and that call may
		// wait once more if a new operation has started. The value returned is from the first
		// attempt, so it is null when a retry has been scheduled.
		Subscribe operation = _libraryModel.subscribe(productId, response);
		if (operation != null)
		{
			operation.getRemovedSignal().addOnce(this._subscribeFinishedHandler);
		}
		else
		{
			// Retry once the conflicting state-changing operation has been removed
			Operation conflictingOperation = _libraryModel.getCurrentStateChangingOperation();
			conflictingOperation.getRemovedSignal().addOnce(new Signal.Handler()
				{
					@Override
					public void onDispatch(final Object removedOperation)
					{
						subscribe(productId, response);
					}
				});
		}
		return operation;
	}


}
