/*
 * Shows an HTML asset in a web view with scale-to-fit and user interaction on, and starts hidden
 * behind its own visibility blocker. The blocker stays until the lifecycle delegate lifts it. An
 * optional analytics tracker, set by setAnalyticsContentTracker and cleared by
 * detachAnalyticsContentTracker, receives the content height once and every vertical scroll
 * offset. navToNamedAnchor moves to an anchor by running a script, and only on the main thread.
 */
package com.ey.performance.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.ey.performance.android.analytics.AnalyticsFolioController;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.concurrent.CalledFromWrongThreadException;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView
            implements IScalableContent {
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;
    
    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;
    
    public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType,
            String namedAnchor, boolean allowRemoteConfigControlledFeatures, 
            SignalFactory signalFactory, ActivityLifecycleService service) {
        super(context, "HTMLArticle", service);
        
        // Both the asset and its size must be present; the size is checked here but not read.
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        } else if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        
        _asset = asset;
        _contentType = contentType;
        
        _namedAnchor.set(namedAnchor);
        
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        
        // The delegate comes from the injected factory, so the injected fields must already be set
        // when the constructor reaches this point.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(
                this, _contentType, signalFactory);
        
        // Start blocked from display until the delegate lifts this blocker
        _lifecycleDelegate.addVisibilityBlocker(this);

        // Turns the reading API on or off according to the remote-config flag given by the caller.
        setReadingApiEnabled(allowRemoteConfigControlledFeatures);
    }
    
    /**
     * Viewport changes are ignored for this content.
     */
    @Override
    public void setViewportWhenScaled(Rect viewportRect, boolean forceAction) {
    }
    
    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        // Throws CalledFromWrongThreadException on any other thread, before any script runs.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        // Quote the anchor as a JavaScript string literal so it cannot break out of the assignment
        String jsCommand = "window.location.hash=" + JSONObject.quote(namedAnchor) + ";";
        
        // evaluateJavascript needs API 19, so older devices run the same command as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT < 19) {
            loadUrl("javascript:" + jsCommand);
        } else {
            evaluateJavascript(jsCommand, null);
        }
    }
    
    /**
     * Set the analytics content tracker to track this html content.
     * Call detachAnalyticsContentTracker to release it.
     * 
     * @param analyticsTracker - used to track analytics for this view
     * @param shouldTrackContentHeightChanges - if true, the content height
     *       will be reported, and if false it won't.
     */
    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsTracker,
            boolean shouldTrackContentHeightChanges) {
        // Setting a tracker re-arms the one-time height report when the flag is true.
        _analyticsContentTracker = analyticsTracker;
        _shouldNotifyContentHeightChanges = shouldTrackContentHeightChanges;
    }
    
    public void detachAnalyticsContentTracker() {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
    
    @Override
    public void invalidate() {
        super.invalidate();
        
        // invalidate runs often, so the report waits until both heights are positive; for example,
        // content 0 before load waits, while content 2400 with a view height of 800 is sent once
        // and the flag is cleared.
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            int contentHeight = getContentHeight();
            int webViewHeight = getHeight();
            
            if (contentHeight > 0 && webViewHeight > 0) {
                // The heights are reported only once
                _shouldNotifyContentHeightChanges = false;

                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, webViewHeight);
            }
        }
    }
    
    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        
        // Tracker may not be set if no content analytics set up for this article
        if (_analyticsContentTracker != null) {
            // Passes only the vertical scroll offset y to the tracker.
            _analyticsContentTracker.markPageViewedForHtmlContent(y);
        } 
    }   
}
