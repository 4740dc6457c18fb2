/*
 * Shows a two-state image button overlay whose normal and pressed bitmaps are rendered
 * asynchronously and combined into a StateListDrawable. The lifecycle delegate drives it: the near
 * and in-view states load the bitmaps, and the far, outside and exit-far states unload them.
 * Exit-far also saves the pressed flag into the data store, which the constructor reads back.
 * Touches arrive through the gesture listener callbacks, and an up that no long press, scroll,
 * scale or double tap claimed dispatches a CLICK event on the event signal. Match bindings can set
 * the pressed state from any thread, and while any match binding exists, lifting the finger leaves
 * the pressed state unchanged.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayStartTracker;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.AbstractRenderer;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.binding.IBindableOverlayView;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.ButtonOverlay;
import com.ey.performance.android.foliomodel.IOverlayBinding;
import com.ey.performance.android.foliomodel.MatchOverlayBinding;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton
        implements ScaleGestureDetector.OnScaleGestureListener,
        ITrackableOverlay,
        IContent, IBindableOverlayView,
        HasOnDoubleTapListener,
        HasOnGestureListener {

    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final Article _article;
    private final ButtonOverlay _overlay;
    /**
     * True when at least one binding is a MatchOverlayBinding; onUp and onSingleTapUp then keep
     * the pressed state, so only handleMatch and the gesture-cancel paths change it.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * Sum of the estimated sizes of the chosen up and down bitmaps; an absent asset adds 0.
     */
    private final int _memoryEstimate;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured at onDown before it is forced on; restored when the gesture becomes a
     * scroll, scale or double tap, and used to skip tracker start and stop for an already pressed
     * button.
     */
    private boolean _isPressedBeforeOnDown = false;
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set when every bitmap arrives while the view has no handler; onAttachedToWindow consumes it
     * with compareAndSet so the drawable is built once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    /**
     * Mirrors the last value passed to setPressed so onWindowFocusChanged can put it back.
     */
    private boolean _pressed;
    private Orientation _orientation;
    /**
     * Cleared at onDown and set by any path that claims the gesture, so a CLICK is dispatched at
     * most once per gesture.
     */
    private boolean _gestureHandled;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private ContentLifecycleDelegate _lifecycleDelegate;

    ButtonOverlayView(Article article,
                      ButtonOverlay overlay,
                      IOverlayDataStore dataStore,
                      Context context,
                      Orientation orientation,
                      OverlayBindingActionService bindingService,
                      RendererFactory rendererFactory,
                      SignalFactory signalFactory,
                      ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);
        // Scans the bindings once; a null list means no match binding.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;
        // A transparent background, FIT_XY and zero padding make the state bitmap fill the whole
        // view bounds.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        initializeGestureDetector();

        // Every orientation other than LANDSCAPE uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        }else{
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null, so loadAssets skips it and allBitmapsAreLoaded
        // counts that state as loaded.
        if(_upStateAsset != null){
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }
        if(_downStateAsset != null){
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(dataStore);

        // Each unload override releases the bitmaps before calling super; exit-far also persists
        // the pressed flag into the same data store the constructor restored from.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory){
            @Override
            public void onNear(int loadPriorityIndex, WindowLocation location) {
                super.onNear(loadPriorityIndex, location);
                ButtonOverlayView.this.loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                ButtonOverlayView.this.loadAssets();
                // Counts a view each time the overlay enters the in-view state.
                _tracker.trackView();
            }

            @Override
            public void onFar(int loadPriorityIndex, WindowLocation location) {
                ButtonOverlayView.this.unloadAssets();
                super.onFar(loadPriorityIndex, location);
            }

            @Override
            public void onOutside() {
                ButtonOverlayView.this.unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                ButtonOverlayView.this.unloadAssets();
                ButtonOverlayView.this.storeIntoDataStore(dataStore);
                super.onExitFar();
            }
        };
        restoreFromDataStore(dataStore);

        _memoryEstimate = ((_upStateAsset == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
                ((_downStateAsset == null) ? 0 :  bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    /**
     * One listener object serves both getOnGestureListener and getOnDoubleTapListener.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener(){

            @Override
            public boolean onDown(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Must be read before setPressed(true), or every gesture would look like it began
                // on a pressed button.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // A tap on a button that is already pressed neither starts nor, in onUp, stops
                // tracking, so start and stop stay paired.
                if(!_isPressedBeforeOnDown){
                    _tracker.trackStart(false);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding, the pressed state is left for the binding to change
                // through handleMatch.
                if (!_hasMatchBinding){
                    setPressed(false);
                }

                // For example, after onDown clears the flag and a long press sets it, onUp
                // dispatches nothing; a plain tap dispatches CLICK once and then marks the gesture
                // handled.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                if(!_isPressedBeforeOnDown){
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event){
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding){
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D input){
                // Turning into a scroll undoes the press by restoring the state from before onDown
                // and suppresses the CLICK in onUp.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e){
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Starting a pinch cancels the press the same way a scroll or double tap does.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * When every bitmap is already held, this only reports FULL. Otherwise it refreshes each
     * renderer's priority and starts only the renders whose future is null. Futures are cleared
     * only by unloadAssets, so repeated near and in-view calls do not start duplicate renders.
     */
    private void loadAssets(){
        if (allBitmapsAreLoaded()){
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if(_upStateRenderer != null){
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if( _upStateFuture == null ){
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if(_downStateRenderer != null){
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if( _downStateFuture == null ){
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * The callback stores the bitmap in the field that matches the renderer's identity and builds
     * the drawable once all present assets are loaded.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>(){
            @Override
            public void onSuccess(final RefCountedBitmap image) {
                // A result that arrives after the delegate has moved to a state ordered before
                // NEAR is released at once, so it is not kept as a bitmap.
                if( _lifecycleDelegate.getLifecycleState().ordinal()
                        < IContentLifecycle.LifecycleState.NEAR.ordinal() ){
                    image.release();
                    return;
                }
                if(renderer == _downStateRenderer){
                    _downStateBitmap = image;
                }else if( renderer == _upStateRenderer ){
                    _upStateBitmap = image;
                }
                // getHandler returns null while the view is detached, so the drawable update is
                // deferred to onAttachedToWindow instead of being posted.
                if (allBitmapsAreLoaded()) {
                    if (getHandler() != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    } else {
                        _updateDrawableOnAttach.set(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so only other failures
                // are logged.
                if (!( t instanceof CancellationException ) ) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * An absent asset counts as loaded. For example, with no down asset and the up bitmap held,
     * this returns true.
     */
    private boolean allBitmapsAreLoaded() {
        return ((_downStateAsset == null) || (_downStateBitmap != null)) &&
                ((_upStateAsset == null) || (_upStateBitmap != null));
    }

    /**
     * StateListDrawable uses the first entry that matches. The pressed entry must be added before
     * the empty state set, which matches every state; in the reverse order, the pressed image
     * would never show.
     */
    private void updateDrawable(){
        StateListDrawable drawable = new StateListDrawable();
        if(_downStateBitmap != null) {
            drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if(_upStateBitmap != null) {
            drawable.addState(new int[] { }, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        setImageDrawable(drawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are handled through the gesture listener callbacks instead.
        return false;
    }

    /**
     * Clears the drawable first so the view stops showing bitmaps that are about to be released.
     * It then cancels futures and renderers, releases the bitmaps and nulls every field so the
     * next loadAssets starts fresh.
     */
    private void unloadAssets() {
        setImageDrawable(null);
        if(_downStateFuture != null){
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if(_downStateRenderer != null){
            _downStateRenderer.cancel();
        }
        if(_downStateBitmap != null){
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if(_upStateFuture != null){
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if(_upStateRenderer != null){
            _upStateRenderer.cancel();
        }
        if(_upStateBitmap != null){
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Declines the request by returning false and changes nothing.
     */
    @Override
    public boolean setLayerType(int i){
        return false;
    }

    /**
     * Only NEAR and IN_VIEW report the bitmap cost; every other state reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state){
            case NEAR:
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Only a stored Boolean is applied; no entry or any other type leaves the current pressed
     * state unchanged.
     */
    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object data = dataStore.retrieveDataForOverlay(getData());
        if (data instanceof Boolean) {
            setPressed((Boolean)data);
        }
    }

    /**
     * Only the "selected" attribute is handled, mapped to the pressed state; other attributes are
     * ignored.
     */
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean value) {
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(value);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Sends the event with this view as its source to the listeners on the event signal.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        //ButtonOverlayView never needs to register its children
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        //ButtonOverlayView never needs to unregister its children
    }

    /**
     * Android's View clears the pressed state when the window loses focus, so the saved flag is
     * reapplied after super runs.
     */
    @Override
    public void onWindowFocusChanged(boolean windowFocus) {
        boolean pressed = _pressed;
        super.onWindowFocusChanged(windowFocus);
        setPressed(pressed);
    }

    /**
     * Keeps _pressed in step with the platform state for onWindowFocusChanged.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * Binding callbacks may come from another thread; off the main thread, the change is posted to
     * the view's handler.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        }else {
            post(new Runnable() {

                @Override
                public void run() {
                    setPressed(pressed);
                }

            });
        }
    }
}
