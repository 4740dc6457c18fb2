/*
 * A WebView base class that loads one URI, follows the folio activity's pause and resume, and
 * decides for each touch sequence whether gestures belong to the page or to the shared central
 * gesture detector. onTouchEvent resets per-gesture state on each down and keeps copies of the
 * latest down and up events. On API 15 it also caches events until setDownReturned marks the down
 * as answered, and falls back to a scroll-room test or a delayed replay when no answer comes.
 * routeEvent then forwards each event according to _gestureTarget and can hand a swipe back to the
 * web view partway through. loadContent subscribes the activity handlers and sets the ready state
 * to FULL; unloadContent blanks the page, clears the flags and unsubscribes them.
 */
package com.ey.performance.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.IScalableContent;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.gesture.FolioViewGestureListener;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.folioview.gesture.VisibilityOverrider;
import com.ey.performance.android.jsapi.JsApiMediator;
import com.ey.performance.android.jsapi.ReadingApiMediator;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.web.DpsWebChromeClient;
import com.ey.performance.android.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Base class for DPS-controlled WebViews.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    //--------------------------------------------------------------------
    // Protected Fields
    //--------------------------------------------------------------------

    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Used without a null check in onCreateInputConnection, loadContent, unloadContent and
     * makeVisible, so it must be non-null before any of them runs.
     */
    protected IContentLifecycle _lifecycleDelegate = null;
    /**
     * Read only on a first load, where it turns on overview mode and the wide viewport.
     */
    protected boolean _scaleContentToFit = true;
    /**
     * On a first load this sets a transparent background and a software layer on API 15 and on API
     * 19 and up.
     */
    protected boolean _useTransparentBackground = false;
    /**
     * Together with _loadCompleted, this decides whether onTouchEvent accepts a touch at all.
     */
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    /**
     * loadContent takes the anchor with getAndSet(null), so it applies to one load only and later
     * loads go without it unless a new one is stored.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * Becomes true only after loadUrl has been called; forceNextReload and unloadContent clear it
     * so that the next loadContent repeats the first-load branch.
     */
    protected boolean _hasLoaded = false;
    /**
     * Set by onPageFinished and cleared by unloadContent; until it is true, every touch event is
     * refused.
     */
    protected boolean _loadCompleted = false;
    protected final ActivityLifecycleService _activityLifecycleService;
    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    /**
     * Cleared on every down by resetGestureState.
     */
    protected boolean _hasSentDownToWebView = false;
    /**
     * Reset to UNKNOWN on each down; onTouchEvent or routeEvent later chooses WEBVIEW or CENTRAL.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    //--------------------------------------------------------------------
    // Private Fields
    //--------------------------------------------------------------------
    @Inject
    WebViewUtils _webViewUtils;
    /**
     * Declared volatile so that a write from setDownReturned on another thread is seen by the
     * touch code and by _replayToCentral.
     */
    private volatile boolean _downReturned;
    /**
     * Raw screen coordinates of the last accepted event, exposed through getLatestX and
     * getLatestY.
     */
    private float _latestX;
    private float _latestY;
    /**
     * Reacts only when the dispatched activity is a FolioActivity; loadContent subscribes it and
     * unloadContent removes it.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity value) {
            if (value instanceof FolioActivity) {
                onResume();
            }
        }
    };
    /**
     * Mirrors the resumed handler: it calls onPause only for a FolioActivity.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity value) {
            if (value instanceof FolioActivity) {
                onPause();
            }
        }
    };
    /**
     * Posted 100 ms after an up on API 15 while the target is still UNKNOWN, and cancelled by
     * setDownReturned. If it runs while the down is still unanswered, every cached event is fed to
     * the central detector in order.
     */
    private Runnable _replayToCentral = new Runnable() {
        @Override
        public void run() {
            if (!_downReturned) {
                for (MotionEvent ev : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(ev);
                }
            }
        }
    };
    /**
     * A copy made by MotionEvent.obtain; resetGestureState recycles it on the next down unless
     * retrieveLatestDownEventForConsumption has already taken it.
     */
    private MotionEvent _latestDownEvent = null;
    /**
     * Also a copy; it is recycled at the next down unless retrieveLatestUpEventForConsumption has
     * taken it first.
     */
    private MotionEvent _latestUpEvent = null;
    /**
     * Copies of the events seen while the down is unanswered, filled only on API 15 while the
     * target is UNKNOWN and cleared on each down.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    /**
     * Grows in step with _motionEventCache, so whenever this count is N the cache holds exactly N
     * events.
     */
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * A reusable buffer for getLocationOnScreen, so move events and GestureMotionState.reset do
     * not allocate.
     */
    private final int[] _viewLocation = new int[2];

    //--------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------

    public DpsAbstractWebView(Context context, String packageId, ActivityLifecycleService activityLifecycleService) {
        // Injection has to happen before initViews, which calls _webViewUtils; the local gesture
        // listener is created only after the views are set up.
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _activityLifecycleService = activityLifecycleService;
        initViews(packageId);
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    //--------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // On API 19 and up, if the content is in view and the keyboard is accepting text, the
        // layer is switched to software and straight back to hardware, so it always ends on
        // hardware whatever it was before.
        if (Build.VERSION.SDK_INT >= 19) {
            // Toggle hardware acceleration while the keyboard is accepting text
            if (IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isAcceptingText()) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Handles touch events and routes them either to the web view itself
     * or to the central gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Notify listeners that the scroll position may be about to change, even for very fast scrolls.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Passing the current position as both the new and the old values makes scroll
            // listeners re-read the position before each touch is handled.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        // Returning false from the else branch leaves the event to parent views.
        if (_userInteractionEnabled && _loadCompleted) { //Only accept touch events once interaction is enabled and loading has completed

            final int action = event.getActionMasked();
            // The flag is set on each down accepted here and cleared on up or cancel, so a new
            // down that arrives while it is still set is refused.
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                return false;
            }

            if (action == MotionEvent.ACTION_POINTER_DOWN) {

                /*
                 * Once a second finger goes down, the whole touch sequence is
                 * assumed to be meant for this WebView.
                 */
                setGestureTarget(GestureTarget.WEBVIEW);
                // Sending the web view a cancel and then the stored down restarts its touch
                // sequence, so that it sees the multi-finger gesture from its beginning.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    //On ICS, cancel and then replay the latest down event to the web view.
                    MotionEvent downClone = MotionEvent.obtain(_latestDownEvent);
                    downClone.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(downClone);
                    super.onTouchEvent(_latestDownEvent);
                }
            }

            final int[] location = new int[2];
            this.getLocationOnScreen(location);

            // A down claims the pointer and starts fresh gesture state; up and cancel release the
            // pointer.
            if (action == MotionEvent.ACTION_DOWN) {
                _centralGestureDetector.setDpsHandlingPointer(true);
                resetGestureState(event, location);
            }
            else if (action == MotionEvent.ACTION_UP) {
                _centralGestureDetector.setDpsHandlingPointer(false);
                // A copy is stored because the passed event belongs to the caller; it stays here
                // until the next down or until it is retrieved.
                setLatestUpEvent(MotionEvent.obtain(event));
            }
            else if (action == MotionEvent.ACTION_CANCEL) {
                _centralGestureDetector.setDpsHandlingPointer(false);
            }

            // Only on API 15, and only while no target has been chosen, are events counted and
            // cached so the view can wait for the down to be answered.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN) {
                // Worked trace: the down is cached with count 1, then three moves raise the count
                // to 4; the fifth event finds 4 > 3 and forces a decision while the cache holds 4
                // events, so get(0) and the last entry always exist here.
                if (_numUnansweredEvents > 3) {
                    //If the web view can scroll for the cached gesture, give it to the web view;
                    //otherwise hand the cached events to the central gesture detector.
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                    // Deltas are first minus last, so a finger moving left from x=300 to x=200
                    // gives dX=100, which asks whether the page can scroll right.
                    if (canWebViewScroll(Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX()),
                            Math.round((_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY())))) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                    else {

                        // The page cannot scroll in the gesture's direction, so the cached gesture
                        // is handed to the central detector, which then navigates the folio.
                        setGestureTarget(GestureTarget.CENTRAL);
                        for (MotionEvent cachedEvent : _motionEventCache) {
                            DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, cachedEvent.getRawX(), cachedEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(cachedEvent);
                        }

                        //Also send the web view a cancel
                        if (_latestDownEvent != null) {
                            // A copy is cancelled so the stored down itself stays intact; sending
                            // the cancel ends the page's half-started touch sequence.
                            MotionEvent cloneForCancel = MotionEvent.obtain(_latestDownEvent);
                            cloneForCancel.setAction(MotionEvent.ACTION_CANCEL);
                            consumeTouchEvent(cloneForCancel);
                        }
                    }
                }
                else {//Replay cached events to the viewer if JavaScript does not answer in time
                    // When fewer than four events are unanswered and the finger lifts, the replay
                    // is scheduled; setDownReturned within 100 ms cancels it.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        postDelayed(_replayToCentral, 100);
                    }
                }
                // This runs even right after a target was chosen above, so the deciding event is
                // cached as well; once the down is answered, nothing more is cached.
                if (!_downReturned) {
                    _numUnansweredEvents++;
                    _motionEventCache.add(MotionEvent.obtain(event));
                }
            }
            _latestX = event.getRawX();
            _latestY = event.getRawY();

            DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
            // Every accepted event is routed and reported as consumed, whichever target receives
            // it.
            routeEvent(event);

            return true;
        }
        else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
            return false;
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same DpsWebViewGestureListener serves as both the gesture listener and the
        // double-tap listener.
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return DpsAbstractWebView.this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Only hardware or software layers are applied; LAYER_TYPE_NONE or any other value leaves
        // the layer unchanged and returns false.
        boolean didSet = true;
        if (layerType == View.LAYER_TYPE_HARDWARE
            || layerType == View.LAYER_TYPE_SOFTWARE) {
            super.setLayerType(layerType, null);
        }
        else {
            didSet = false;
            //also available LAYER_TYPE_NONE
        }
        return didSet;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState fromLiveLifecycleState) {
        // No memory estimate is made for this wrapper
        return 0;
    }

    @Override
    public boolean actingVisible() {
        // Always reports the view as visible, with no check of its real state.
        return true;
    }

    //---------------------------------------------------------------------------
    // PUBLIC API
    //---------------------------------------------------------------------------

    @Override
    public void setScalingFactor(float xDelta, float yDelta, Rect pivot, boolean eyeBlinkAnimate) {
        //Disable HW acceleration on ICS while the web view is scaled/zoomed.
        if (android.os.Build.VERSION.SDK_INT == 15) { //ICS
            // On API 15 only unequal x and y scale factors switch the layer to software, and this
            // method never switches it back to hardware.
            if (Float.compare(xDelta, yDelta) != 0 && getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Clearing the field hands the event to the caller, so resetGestureState will not recycle it
     * at the next down; the caller becomes responsible for it.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        final MotionEvent latestDown = getLatestDownEvent();
        setLatestDownEvent(null);
        return latestDown;
    }

    /**
     * Same hand-off as for the down event: the caller now owns the returned up event, which may be
     * null.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        final MotionEvent latestUp = getLatestUpEvent();
        setLatestUpEvent(null);
        return latestUp;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Once true, onTouchEvent stops caching and counting, and any pending replay is removed;
     * removing it also happens when false is passed.
     */
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Receives webview gestures from central gesture detector and then 
     * processes the event roughly the way that central gesture detector
     * thinks is appropriate.
     */
    public void consumeTouchEvent(MotionEvent event) {
        // Calls WebView's own handler directly, so this skips the interaction and load checks and
        // the routing done in this class's onTouchEvent.
        if (event != null) {
            super.onTouchEvent(event);
        }
        else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True only when the content is scrolled right of its left edge, so a scroll position of 0
     * counts as no offset.
     */
    public boolean isOffsetX() {
        return this.getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return this.getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    /**
     * These wrappers make WebView's protected compute*Scroll* values readable from outside;
     * canWebViewScroll relies on them.
     */
    public int getVerticalScrollExtent() {
        return this.computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return this.computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return this.computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return this.computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return this.computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return this.computeHorizontalScrollRange();
    }

    /**
     * Returns true when this call ran the first-load branch, even if the URI was not resolvable
     * and nothing was loaded. Zoom settings, makeVisible and the FULL ready state are applied on
     * every call.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Captured before any layer change below so that, on API 19 and up, the layer can be put
        // back at the end of this method.
        final int layerType = getLayerType();
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        boolean reload = false;
        if (!_hasLoaded) {
            reload = true;
            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }
            if (_useTransparentBackground) {
                setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            // When the URI is not resolvable, no URL is loaded and _hasLoaded stays false, so the
            // next call runs this whole branch again.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                // Add the named anchor link as an encoded fragment
                Uri.Builder builder = _uri.buildUpon();
                // getAndSet(null) uses the anchor once, as an already-encoded fragment on a copy
                // of _uri.
                builder.encodedFragment(_namedAnchor.getAndSet(null));

                String uriString = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uriString);

                this.loadUrl(uriString);
                _hasLoaded = true;
            }
            //Only attach our listener once
            _activityLifecycleService.getActivityPausedSignal()
                .add(_activityPausedHandler);

            _activityLifecycleService.getActivityResumedSignal()
                .add(_activityResumedHandler);
        }
        // Runs on repeat calls as well, removing this view's visibility blocker and re-sending the
        // scroll position.
        makeVisible();

        // Set to FULL even when no URL was loaded on this call.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        // Restore the layer type in effect before loading
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(layerType, null);
        }

        return reload;
    }

    /**
     * Only clears the flag; the page itself is reloaded on the next loadContent, which also
     * subscribes the activity handlers again.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // Blocks visibility before the page is blanked; makeVisible, called by loadContent,
        // removes the blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);

        loadUrl("about:blank");
        _hasLoaded = false;
        // With _loadCompleted false, touches are refused until onPageFinished runs for a new load.
        _loadCompleted = false;

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // Undoes the subscriptions made in loadContent, so a view that has been unloaded no longer
        // pauses or resumes with the folio activity.
        _activityLifecycleService.getActivityPausedSignal()
            .remove(_activityPausedHandler);

        _activityLifecycleService.getActivityResumedSignal()
            .remove(_activityResumedHandler);
    }

    /**
     * Callback handler for web view client.
     */
    public void onPageFinished() {
        // The only place in this class that enables touch handling after a load.
        _loadCompleted = true;
    }

    //--------------------------------------------------------------------
    // Package Private Methods
    //--------------------------------------------------------------------

    void makeVisible() {
        // Ensure there are no visibility blockers
        _lifecycleDelegate.removeVisibilityBlocker(this);

        // Notify scroll listeners of the current scroll position
        onScrollChanged(this.getScrollX(),
            this.getScrollY(),
            this.getScrollX(),
            this.getScrollY());
    }

    @SuppressLint("NewApi")
    void initViews(String content_identifier) {
        // Called from the constructor, so this relies on _webViewUtils having been injected first.
        _webViewUtils.applyViewerConfig(this);
        // Allow JS in local pages to access content from other origins.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The bridge object wraps this view in a JavascriptEventToViewerGesture together with the
        // package id passed to the constructor.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), content_identifier), "_adobedps_native_overlay");
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }

    //--------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------

    private void setLatestDownEvent(MotionEvent motionEvent) {
        _latestDownEvent = motionEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent motionEvent) {
        _latestUpEvent = motionEvent;
    }

    /**
     * While the target is CENTRAL, each move tracks the view's on-screen x. If the view crosses
     * back over the x it had at the down and the page still has room to scroll in that direction,
     * the gesture is handed to the web view. Example: with the view at x=0 at the down, a move
     * from x=30 to x=-5 is LEFT and crosses 0, so the target becomes WEBVIEW unless the page is
     * already at its right edge.
     */
    private void routeEvent(MotionEvent event) {
        //Process touch events that TARGET folio
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                //Check to see if this touch event was intended for central gesture detector or was sent too early.
                getLocationOnScreen(_viewLocation);

                //Update direction
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                }
                else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }

                //If target is folio but horizontal swipe moves webview horizontally back through 0,
                //reset target to webview.
                if (_gestureMotionState.direction == Direction.LEFT
                    && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos
                    && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                else if (_gestureMotionState.direction == Direction.RIGHT
                    && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos
                    && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                // Updated after the crossing test so that the next move compares against this
                // position.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Up and cancel events sent to folio are also passed through to the web view.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // Up and cancel also reach the page so its own touch sequence ends cleanly.
                    super.onTouchEvent(event);
                }
            }
            else {
                // The move that caused the switch already goes to the page.
                super.onTouchEvent(event);
            }
        }
        //Process touch events that do not TARGET folio
        else {
            // UNKNOWN is handled the same way as WEBVIEW here: the event goes to the page.
            super.onTouchEvent(event);
        }
    }

    /**
     * The event's location is moved to its raw screen coordinates so the central detector reads
     * those through getX and getY. The local values are restored afterwards because routeEvent may
     * pass the same event on to the web view.
     */
    private void sendToCentral(MotionEvent event) {
        final float localX = event.getX();
        final float localY = event.getY();
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
        event.setLocation(localX, localY);
    }

    /**
     * Determines if web view will/can scroll for this gesture.
     * @param dX
     * @param dY
     * @return true if web view will/can scroll; otherwise false.
     */
    private boolean canWebViewScroll(int dX, int dY) {
        // The slope is |dY/dX|. For example, dX=100 and dY=30 give 0.3, a horizontal gesture; dX=0
        // with dY non-zero gives Float.MAX_VALUE, a vertical one. Both zero gives 1, which takes
        // the horizontal branch and returns false.
        final float slope;
        if (dX != 0) {
            slope = Math.abs((float) dY / (float) dX);
        }
        else if (dY != 0) {
            slope = Float.MAX_VALUE;
        }
        else {
            slope = 1;
        }

        // Exactly 1 counts as horizontal.
        if (slope > 1) { //Vertical scroll
            final int availableY;
            final int vScrollExtent = getVerticalScrollOffset();

            if (dY < 0) {//vertically DOWN 
                // Any positive value means content above the visible area is hidden, so the page
                // can scroll up.
                if (vScrollExtent > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollExtent);
                    return true;
                }
            }
            else if (dY > 0) {//vertically UP
                // There is room below when offset plus extent is less than range; for example, 400
                // + 800 < 2000 leaves 800 pixels.
                if ((vScrollExtent + this.getVerticalScrollExtent()) < this.getVerticalScrollRange()) {
                    availableY = this.getVerticalScrollRange() - (vScrollExtent + this.getVerticalScrollExtent());
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                        return true;
                    }
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        }
        else { //Horizontal scroll when slope is < 1
            final int availableX;
            final int hScrollExtent = getHorizontalScrollOffset();

            if (dX < 0) {//horizontally to the right
                // A positive value means content to the left is hidden, so the page can scroll
                // left.
                if (hScrollExtent > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollExtent);
                    return true;
                }
            }
            else if (dX > 0) {//horizontally to the left
                // There is room to the right when offset plus extent is less than range.
                if ((hScrollExtent + this.getHorizontalScrollExtent()) < this.getHorizontalScrollRange()) {
                    availableX = this.getHorizontalScrollRange() - (hScrollExtent + this.getHorizontalScrollExtent());
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                    return true;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }
        // Also reached when the gesture points toward an edge the page has already reached.
        return false;
    }

    /**
     * The previous up and down copies are recycled unless they were already handed off, and a copy
     * of the new down is stored. The target, the answer flag, the counter, the cache and the
     * motion state are then all reset, so nothing from the last gesture affects the next one.
     */
    private void resetGestureState(MotionEvent motionEvent, final int[] viewLocation) {
        MotionEvent oldUp = getLatestUpEvent();
        setLatestUpEvent(null);
        if (oldUp != null) {
            oldUp.recycle();
        }

        MotionEvent oldDown = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(motionEvent));
        if (oldDown != null) {
            oldDown.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());

        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;
        //Monitoring fingers to make sure javascript is handling touches.
        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        _gestureMotionState.reset();
    }

    /**
     * Both choices register their object under the same script name; objects added this way become
     * visible to scripts only from the next page load.
     */
    protected void setReadingApiEnabled(boolean readingApiEnabled) {
        if (readingApiEnabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        }
        else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * Determines whether the web view will scroll or not, given a particular
     * gesture state for the web view.
     *
     * @return true if web view will scroll; otherwise, false.
     */
    private boolean willWebViewScroll(GestureMotionState gestureState) {
        // LEFT returns true unless the page is at its right edge; for example, with range 2000,
        // width 800 and scrollX 1200, 1200 + 800 equals 2000, so the result is false. RIGHT
        // returns true unless scrollX is 0, and NONE returns false.
        int horizontalScrollMax = this.computeHorizontalScrollRange();
        int viewWidth = this.getWidth();
        int horizontalScrollPos = this.getScrollX();

        boolean willWebViewScroll = false;

        if (gestureState.direction == Direction.LEFT) {
            if ((horizontalScrollPos + viewWidth) != horizontalScrollMax) {
                willWebViewScroll = true;
            }
        }
        else if (gestureState.direction == Direction.RIGHT) {
            if (horizontalScrollPos != 0) {
                willWebViewScroll = true;
            }
        }
        return willWebViewScroll;
    }

    //--------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------

    private enum Direction {
        /**
         * NONE lasts until a move changes the view's on-screen x.
         */
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * A class which encapsulates the state for a motion event gesture,
     * keeping track of current horizontal position, offset, and direction.
     */
    private class GestureMotionState {

        /**
         * The view's on-screen x at the down, which routeEvent's crossing test compares against.
         */
        public int offsetXPos = 0;
        /**
         * The on-screen x seen at the previous move, used to work out the direction.
         */
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        /**
         * Called on each down: it writes the current on-screen x into both positions through the
         * shared _viewLocation buffer and clears the direction.
         */
        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }
}
