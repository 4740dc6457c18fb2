package com.ey.performance.android.content;

import android.graphics.Rect;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HorizontalJustification;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.foliomodel.VerticalJustification;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Holds at most one pending render task, and concurrent renderAsync calls share it until it
 * completes or is cancelled.
 */
public abstract class AbstractRenderer {

  private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
  private LoadPriority _loadPriority = null;
  private ListenableFutureTask<RefCountedBitmap> _renderTask = null;


  public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
    _taskScheduler = taskScheduler;
  }

  /**
   * Starts an asynchronous render and returns a future to be notified of errors and completions.
   *
   * @param callback the callback to notify
   *
   * @return the future representing the pending results
   */
  public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
    // setLoadPriority must be called with a non-null value before the first render.
    if (_loadPriority == null) {
      throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
    }

    // Check for a pending render task
    ListenableFutureTask<RefCountedBitmap> resultTask;
    if (_renderTask != null) {
      // The pending task is returned unchanged, and the callback passed on this call is not
      // attached to it; such callers must listen on the returned future.
      resultTask = _renderTask;
    } else {
      // Create the task and apply the callback
      resultTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
        @Override
        public RefCountedBitmap call() throws Exception {
          return render();
        }
      });

      // Set the pending task to null when complete
      Futures.addCallback(resultTask, new FutureCallback<RefCountedBitmap>() {
        @Override
        public void onFailure(Throwable error) {
          clearRenderTask();
        }

        @Override
        public void onSuccess(RefCountedBitmap result) {
          clearRenderTask();
        }
      }, MoreExecutors.directExecutor());

      if (callback != null) {
        Futures.addCallback(resultTask, callback, MoreExecutors.directExecutor());
      }

      // Run the task
      _taskScheduler.schedule(resultTask, _loadPriority);

      // Store this as the pending task
      _renderTask = resultTask;
    }

    return resultTask;
  }

  public synchronized void setLoadPriority(LoadPriority loadPriority) {
    if (loadPriority != _loadPriority) {
      // If currently pending, update the priority
      if (_renderTask != null) {
        // The pending task is handed to the scheduler again under the new priority. A null
        // priority makes the next renderAsync throw.
        _taskScheduler.schedule(_renderTask, loadPriority);
      }

      // Set the priority
      _loadPriority = loadPriority;
    }
  }
  
  public synchronized void cancel() {
	  if (_renderTask != null) {
		  // true interrupts a render already running; the slot is cleared here and again by the
		  // completion callback.
		  _renderTask.cancel(true);
	  }
	  _renderTask = null; 
  }

  private synchronized void clearRenderTask() {
    _renderTask = null;
  }

  /**
   * Runs on a scheduler thread. Anything it throws, OutOfMemoryError included, reaches the
   * callbacks through onFailure.
   */
  public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

  /**
   * Determines if this renderer supports scaling of the viewport.
   *
   * @return true if the viewport rect can be scaled, false if not
   */
  public boolean isViewportScalable() {
    return false;
  }

  /**
   * This and the setters below do nothing here; subclasses override the ones they support.
   */
  public void setScalingFactor(float width, float height) {
  }

  /**
   * Sets the source rectangle of the content to be rendered.
   *
   * @param rect the source rectangle to render into the output window, or null to remove all viewport manipulation
   */
  public void setViewport(Rect rect) {
  }

  /**
   * Gets the current viewport rectangle used for scaling.
   *
   * @return the rectangle object used for rendering, or null if there is none
   */
  public Rect getViewport() {
    return null;
  }

  /**
   * Sets the declared size of the content to be used for scaling.
   *
   * @param size the declared size of the content
   */
  public void setContentDeclaredSize(Dimension size) {
  }

  /**
   * Sets the scaling behavior for the content.
   *
   * @param scalingBehavior the scaling behavior to use for the current viewport
   */
  public void setScalingBehavior(ScalingBehavior scalingBehavior) {
  }

  /**
   * Unloads the resources held by this renderer.  The default does nothing.
   */
  public void unload() {
  }

  /**
   * Sets the size of the output window to render to.
   *
   * @param size an object that represents the output window size
   */
  public void setWindowSize(Dimension size) {
  }

  public void setHorizontalJustification(HorizontalJustification justification) {
  }

  public void setVerticalJustification(VerticalJustification justification) {
  }
}
