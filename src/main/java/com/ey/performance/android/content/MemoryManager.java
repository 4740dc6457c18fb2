package com.ey.performance.android.content;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks estimated memory reserved by content during passes between startMemoryPass and
 * endMemoryPass. It shrinks the load windows after out of memory errors.
 */
@Singleton
public class MemoryManager {
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * The reservation of memory constitutes the planned consumption of memory by the content that has load priority.
     * The reservation of memory serves to minimize the probability of out of memory failures.
     *
     * The size that is used to calculate the reserved amount is not the actual size of the content, but an approximation
     * of that number. Thus the reserved amount will always be different than the actual amount of usage at any point in time.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    private boolean _memoryUpdateActive = false;
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    private boolean _inViewContentCanFit = true;
    /**
     * Keyed by content object. Each content's out of memory error is acted on at most once until
     * the windows are invalidated.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<>();
    /**
     * What each content reserves in this pass, so removeContent gives back what was reserved. Held
     * weakly, as this singleton outlives the content.
     */
    private final Map<IContent, Integer> _reservedByContent = new WeakHashMap<>();
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // getMaxMemory is treated as megabytes and converted to bytes. For example, 256 gives
        // 268435456 bytes, and the 0.4f cap below becomes 107374184.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Starts a memory pass
     */
    public synchronized void startMemoryPass() {
        // Passes cannot overlap, so a second start before endMemoryPass throws.
        if (_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        // Each pass rebuilds the reservation from zero, so content must be added again on every
        // pass.
        _reservedMemory = 0;
        _reservedByContent.clear();
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Attempts to a add a memory requirement based on the content and the given lifecycle state
     *
     * @param content The content type for which the add call requires memory
     * @param location The location of the content to which specified content belongs
     * @param lifecycleState The lifecycle state of the content
     *
     * @return true if the content can fit, false otherwise
     */
    public boolean addContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        // After an IN_VIEW item fails to fit, adding any non IN_VIEW content throws until the next
        // pass starts.
        if (!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        boolean canFit;

        // Every piece of content reserves a portion of memory
        int estimate = content.getMemoryEstimate(lifecycleState);
        // Add to the existing ask
        _reservedMemory += estimate;
        _reservedByContent.put(content, estimate);

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d",
                _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), estimate);

        // The estimate stays in the total even when it does not fit. Every later add in this pass
        // also fails unless content is removed first.
        if (_reservedMemory > _maxReservedMemory) {
            // Estimated memory has exceeded that which is usable
            canFit = false;

            if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                // The in view content can't be added. Only further IN_VIEW content may be added in this pass
                _inViewContentCanFit = false;
            }
        } else {
            canFit = true;
        }

        return canFit;
    }

    /**
     * Attempts to a remove a memory requirement based on the content and the given lifecycle state. Occurs when an
     * update that results in the removal or downgrading of content lifecycle state
     *
     * @param content The content type for which the add call requires memory
     * @param location The location of the content to which specified content belongs
     * @param lifecycleState The new state of the content after this processing
     *
     */
    public void removeContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        // Every piece of content was reserving a portion of memory; its new state keeps its own
        // estimate reserved
        int estimate = content.getMemoryEstimate(lifecycleState);
        Integer reserved = _reservedByContent.put(content, estimate);
        estimate = (reserved != null ? reserved : estimate) - estimate;
        // Subtract from the existing ask
        _reservedMemory -= estimate;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d",
                _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), estimate);
    }

    /**
     * Ends a memory pass
     */
    public synchronized void endMemoryPass() {
        // Ending a pass without a matching start throws.
        if (!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    /**
     * Indicates if the memory pass is currently active
     *
     * @return true if the memory pass is active
     */
    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    /**
     * Handler for out of memory notifications. Handles out of memory errors in the following manner
     * <ol>
     *   <li>
     *       The first out of memory error: collapses the load windows by setting every location other than
     *       IN_VIEW to OUTSIDE, and then invalidates the reserved memory.
     *   </li>
     *   <li>
     *       Any later out of memory error on an IN_VIEW: invalidates the reserved memory after a delay to allow
     *       the content to try again later.
     *   </li>
     *   <li>
     *       Any later out of memory error on a non IN_VIEW lifecycle: logged and ignored.
     *   </li>
     * </ol>
     * Content that already reported an out of memory error is ignored.
     *
     * @param content The content for which an out of memory error has occurred
     * @param lifecycleState The lifecycle state that caused the out of memory
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState lifecycleState) {
        if (_outOfMemoryContent.contains(content)) {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
                    lifecycleState, content);
        } else {
            _outOfMemoryContent.add(content);

            // Only the first error since the last invalidation collapses the windows. This flag is
            // cleared only by onLifecycleWindowsInvalidated.
            if (!_loadWindowsDecreased) {
                // Immediate decrease in loading
                _loadWindowsDecreased = true;

                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.",
                        lifecycleState, content);

                for (WindowLocation locationWindow : WindowLocation.values()) {
                    if (locationWindow != WindowLocation.IN_VIEW) {
                        // IN_VIEW keeps its state. Every other window is set to OUTSIDE.
                        locationWindow.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                // Listeners are told to recompute their reservation on the UI thread with no
                // delay.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
            } else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                // Retry after a delay
                int delay = 3000;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), delay);
                // Because content is recorded above, each IN_VIEW item triggers at most one
                // delayed retry until the windows are invalidated.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, delay, true);
            } else {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
            }
        }
    }

    /**
     * Resets all required state for fresh invalidation
     */
    public synchronized void onLifecycleWindowsInvalidated() {
        // Each window is reset and the out of memory record is cleared, so a later error collapses
        // the windows again.
        for (WindowLocation location : WindowLocation.values()) {
            location.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        // Signal listeners to invalidate their reserved memory
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
