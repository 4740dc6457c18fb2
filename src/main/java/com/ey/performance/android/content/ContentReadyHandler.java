/*
 * Tracks whether every item in a group of content has reached a required ready state, and tells a
 * listener when the group becomes fully ready or stops being ready. Each item is sorted into a
 * pending or ready set by comparing its ready-state ordinal with the target's ordinal. The handler
 * registers for ready-state signals from every item and updates the sets on the main thread. It
 * reports only transitions of the shown flag, and setEnabled can suspend tracking by unregistering
 * and clearing both sets.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.IOverlayView;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    /**
     * Both callbacks receive the key given to the constructor, so one listener can tell several
     * handlers apart.
     */
    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }


    private final Object _key;
    private final ThreadUtils _threadUtils;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    private final ContentReadyListener _listener;

    private boolean _enabled = true;
    private boolean _contentShown = false;
    /**
     * An item counts as ready when its state ordinal is at or above _readyStateOrdinal. For
     * example, with a target ordinal of 2, an item at ordinal 1 stays pending and one at ordinal 3
     * is ready.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final int _readyStateOrdinal;


    /**
     * The constructor may call the listener before it returns. With an empty list, or when every
     * item is already ready, onShowContent fires at once.
     */
    public ContentReadyHandler(Object key, 
                                List<IContent> contentList,
                                ContentReadyListener listener, 
                                IContentLifecycle.ReadyState readyState,
                                ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();
        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        updateContentShown();
    }


    /**
     * Disabling does not reset _contentShown and does not call the listener. After re-enabling,
     * the items are sorted again, and the listener fires only if the recomputed state differs from
     * the state recorded before disabling.
     */
    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;
            for (IContent content : _contentList) {
                if (_enabled) {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            if (_enabled) {
                updateContentShown();
            }
        }
    }


    @Override
    public void onDispatch(final IContent data) {
        // Signals from other threads are re-posted to the UI thread, so the unsynchronized sets
        // and _contentShown are only touched there.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() { public void run() { onDispatch(data); } });
        } else {
            if (_enabled) {
                final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
                // The ready state can move backward. An item that drops below the target returns
                // to pending, which can trigger onHideContent.
                if (readyState.ordinal() >= _readyStateOrdinal) {
                    _readyContent.add(data);
                    _pendingContent.remove(data);
                } else {
                    _pendingContent.add(data);
                    _readyContent.remove(data);
                }

                DpsLog.v(DpsLogCategory.FOLIO_VIEW, 
                        "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                        _key,
                        readyState,
                        _readyState,
                        _pendingContent.size(),
                        _readyContent.size(),
                        data.getClass().getSimpleName(),
                        (data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null
                        );

                updateContentShown();
            }
        }
    }


    /**
     * The listener fires only on a change. Repeated dispatches that leave the pending set empty
     * call onShowContent once, until some item becomes pending again.
     */
    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }

}
