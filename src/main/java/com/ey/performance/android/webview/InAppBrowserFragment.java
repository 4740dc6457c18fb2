package com.ey.performance.android.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.web.WebViewUtils;

import javax.inject.Inject;

/**
 * A fragment that manages the display of a webview, and an associated navigation bar for going back and forward, refreshing and opening externally.
 */
public class InAppBrowserFragment extends Fragment {

  @Inject
  WebViewUtils _webViewUtils;

  @Inject
  ExternalIntentHandler _externalIntentHandler;

  @Inject
  WebViewClientFactory _webViewClientFactory;

  private ViewGroup _containerView = null;
  private WebView _webView = null;

  private ProgressBar _progressBar = null;
  private ImageButton _backButton = null;
  private ImageButton _forwardButton = null;
  private ImageButton _cancelRefreshButton = null;
  private ImageButton _externalButton = null;

  private String _url = null;

  /**
   * Listener for the cancel refresh button.
   */
  private final OnClickListener _cancelRefreshClickListener = new OnClickListener() {

    @Override
    public void onClick(View view) {
      // Progress 100 means the load has finished, so the button acts as refresh. Otherwise it
      // stops the load in progress, which matches the icon set in updateProgress.
      if (_webView.getProgress() == 100) {
        _webView.reload();
      } else {
        _webView.stopLoading();
      }
    }

  };

  /**
   * Listener for the back button.
   */
  private final OnClickListener _goBackClickListener = new OnClickListener() {

    @Override
    public void onClick(View view) {
      _webView.goBack();
      // The history has just changed, so the back and forward buttons are enabled or disabled
      // again from it.
      updateNavigationButtons();
    }

  };


  /**
   * Listener for the forward button.
   */
  private final OnClickListener _goForwardClickListener = new OnClickListener() {

    @Override
    public void onClick(View view) {
      _webView.goForward();
      updateNavigationButtons();
    }

  };


  /**
   * Listener for the open externally button.
   */
  private final OnClickListener _openExternalClickListener = new OnClickListener() {

    @Override
    public void onClick(View view) {
      // This opens the page currently shown, not the initial _url, so opening externally follows
      // any navigation inside the app.
      _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
    }

  };

  /**
   * Listener to handle changes in the progress of the webview.
   */
  private final WebChromeClient _webChromeClient = new WebChromeClient() {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      updateProgress(newProgress);
      // History can change while a page loads, so button states are refreshed on every progress
      // tick, not only at 100.
      updateNavigationButtons();
    }

  };



  /**
   * Instantiates a new instance of this class.
   */
  public InAppBrowserFragment() {
    // Fields are injected here so they are set before any lifecycle callback uses them. The
    // application graph must already exist when the fragment is constructed.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * This method is called when the fragment is no longer in use.
   */
  @Override
  public void onDestroy() {
    // Loading a blank page stops the current page before the fragment goes away.
    _webView.loadUrl("about:blank");
    super.onDestroy();
  }

  /**
   * This method will be called when the fragment is first created.
   * 
   * @param inflater - The inflater to use.
   * @param container - The parent viewgroup.
   * @param savedInstanceState - Saved instance.
   * @return A view to display with this fragment.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = null;

    // If _containerView is null, create it and set up the webview. Otherwise remove it from the prior parent.
    if (_containerView != null) {
      // The container is kept across view recreations so the webview keeps its page and history. A
      // view can have only one parent, so it is detached from the old parent before being returned
      // again.
      if (_containerView.getParent() instanceof ViewGroup) {
        ((ViewGroup) _containerView.getParent()).removeView(_containerView);
      }
      // The custom action bar view and the button fields are rebuilt each time, so the listeners
      // are attached to the new buttons.
      updateActionBar(inflater);

      view = _containerView; // Already created, so just display it.
    } else {
      _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_inappbrowser, null);
      _webView = (WebView) _containerView.findViewById(R.id.in_app_browser_web_view);
      _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_browser_progress_bar);

      updateActionBar(inflater);

      _webViewUtils.applyViewerConfig(_webView);

      // Load the content zoomed out, allow zooming but hide the on-screen zoom controls.
      _webView.getSettings().setLoadWithOverviewMode(true);
      _webView.getSettings().setUseWideViewPort(true);
      _webView.getSettings().setSupportZoom(true);
      _webView.getSettings().setBuiltInZoomControls(true);
      _webView.getSettings().setDisplayZoomControls(false);

      // Use the in-app browser client instead of the viewer's webview client.
      _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
      _webView.setWebChromeClient(_webChromeClient);

      // The URL comes from the "url" extra of the hosting activity's intent. It is loaded only on
      // first creation, and recreated views keep whatever page is showing.
      _url = getActivity().getIntent().getExtras().getString("url");
      _webView.loadUrl(_url);

      view = _containerView;
    }

    return view;
  }

  /**
   * Updates the action bar. The action bar layout used contains buttons for back, forward, refresh/cancel, and open externally.
   * 
   * @param inflater - The layout inflater to use.
   */
  private void updateActionBar(LayoutInflater inflater) {
    // Hide the home icon and title and show the custom navigation view instead.
    ActionBar actionBar = getActivity().getActionBar();

    // Each call clears only the bit named in the mask and leaves the other display options
    // unchanged.
    actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
    actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    actionBar.setDisplayShowCustomEnabled(true);
    View customActionBarView = inflater.inflate(R.layout.in_app_browser_actionbar, null);
    actionBar.setCustomView(customActionBarView);

    // Hook up the navigation buttons as necessary.
    _backButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_action_bar_back_button);
    _backButton.setOnClickListener(_goBackClickListener);

    _forwardButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_action_bar_forward_button);
    _forwardButton.setOnClickListener(_goForwardClickListener);
    // This needs _backButton and _forwardButton to be assigned above.
    updateNavigationButtons();

    _cancelRefreshButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_action_bar_cancel_refresh_button);
    _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
    // This syncs the refresh/cancel icon with any load already running, for example when the view
    // is recreated mid-load.
    updateProgress(_webView.getProgress());

    // External button opens the current page outside of the app.
    _externalButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_action_bar_external_button);
    _externalButton.setOnClickListener(_openExternalClickListener);
  }

  /**
   * Sets whether the buttons are enabled or not. This often allows the user to go back and forward as necessary.
   */
  private void updateNavigationButtons() {
    _backButton.setEnabled(_webView.canGoBack());
    _forwardButton.setEnabled(_webView.canGoForward());
  }

  /**
   * Updates the button state based on the progress.
   * 
   * @param progress - A number ranging from 0 - 100 that represents the progress of the web view.
   */
  private void updateProgress(int progress) {
    // Progress callbacks can arrive while the fragment is not attached, and getResources() would
    // then throw.
    if (isAdded()) {
      // If progress is under way, show the progress bar and set the button to the cancel button.
      if (progress < 100 && _progressBar.getVisibility() == View.GONE) {
        _progressBar.setVisibility(View.VISIBLE);
        _cancelRefreshButton.setImageResource(R.drawable.ic_av_cancel);
        _cancelRefreshButton.setContentDescription(getResources().getString(R.string.xt_btn_cancel));
      }

      _progressBar.setProgress(progress);

      if (progress == 100) {
        _progressBar.setVisibility(View.GONE);
        _cancelRefreshButton.setImageResource(R.drawable.ic_navigation_refresh);
        _cancelRefreshButton.setContentDescription(getResources().getString(R.string.xt_btn_refresh));
      }
    }
  }

  /**
   * This method gets called when the hosting activity is paused.
   */
  @Override
  public void onPause() {
    super.onPause();

    // The webview exists only after the first onCreateView.
    if (_webView != null) {
      _webView.onPause();
    }
  }

  /**
   * This method gets called when the hosting activity is resumed.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (_webView != null) {
      _webView.onResume();
    }
  }
}
