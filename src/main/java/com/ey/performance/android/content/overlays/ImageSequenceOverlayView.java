/*
 * Shows one decoded frame at a time from an orientation-specific asset list and moves through it
 * by a timer, a tap or a horizontal drag. The lifecycle delegate drives memory: near and in view
 * decode the current frame, while far, outside and exit-far stop playback and free the bitmap.
 * Playback is the self-reposting _nextFrame runnable, counted in passes. A drag computes its frame
 * from the distance travelled since the frame shown when the drag began. showFrame only records
 * the index while nothing is loaded, so that frame is decoded on the next load.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayStartTracker;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.ImageSequenceOverlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Image sequence ("360") overlay: draws one frame of the orientation's assets, stretched to the view. Frames play at
 * framesPerSecond when auto-started (after autoStartDelay ms) or tapped (tapEnabled; a tap pauses again); a
 * horizontal drag scrubs through them (swipeEnabled; the view width covers the whole sequence), wrapping around with
 * circularViewEnabled. Playing runs max(loopCount, 1) passes (below 0 for ever), then stops on the last frame with
 * autoPlayStopAtLast, else on the first. The frame bitmap is decoded near or in view, reusing its memory, and freed
 * when far; losing focus rewinds.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener
{
	private final Article _article;
	private final ImageSequenceOverlay _overlay;
	private final BitmapUtils _bitmapUtils;
	private final List<Asset> _frames;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;
	private final Rect _drawRect = new Rect();
	/**
	 * The single decoded frame, or null while unloaded; each decode replaces it.
	 */
	private Bitmap _bitmap = null;
	/**
	 * Index into _frames of the frame to show, kept even while no bitmap is loaded.
	 */
	private int _frame = 0;
	/**
	 * Frame the bitmap currently holds; -1 when nothing is decoded, so the next load decodes
	 * whatever _frame is.
	 */
	private int _decodedFrame = -1;
	private boolean _playing = false;
	/**
	 * Wraps from the last frame back to the first during the current play, compared with
	 * max(loopCount, 1).
	 */
	private int _passes = 0;

	public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
			BitmapUtils bitmapUtils, ActivityLifecycleService lifecycleService)
	{
		super(context);
		_article = article;
		_overlay = overlay;
		_bitmapUtils = bitmapUtils;
		List<Asset> frames = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
		// Copied into a new list so the reverse below leaves the overlay's own asset list
		// untouched; a missing list becomes empty, which load and play then skip.
		_frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
		if (overlay.reverseImageOrder)
		{
			Collections.reverse(_frames);
		}
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);
		if (overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(overlay.contentDescriptionForAutomation);
		}

		// no executor: the delegate calls onAutoStart inline, which posts the delayed start on this view
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, 0, null, lifecycleService, new SignalFactory())
		{
			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				load();
			}

			@Override
			public void onNear(int subPriority, WindowLocation location)
			{
				super.onNear(subPriority, location);
				// A delayed auto-start that is still pending is dropped on near.
				removeCallbacks(_autoStart);
				load();
			}

			@Override
			public void onFar(int subPriority, WindowLocation location)
			{
				// The pending auto-start is removed so it cannot fire after the view has gone far.
				removeCallbacks(_autoStart);
				unload();
				super.onFar(subPriority, location);
			}

			@Override
			public void onOutside()
			{
				unload();
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				unload();
				super.onExitFar();
			}

			@Override
			public void onUnfocus()
			{
				// Losing focus cancels any pending auto-start and playback, closes the tracked
				// session and returns to frame 0, decoding it only if a bitmap is loaded.
				super.onUnfocus();
				removeCallbacks(_autoStart);
				stop();
				_tracker.trackStop();
				showFrame(0);
			}

			@Override
			public void onAutoStart()
			{
				// Negative delays are clamped to 0, so the start runs as soon as the view's
				// message queue reaches it.
				postDelayed(_autoStart, Math.max(_overlay.autoStartDelay, 0));
			}
		};
	}

	private final Runnable _autoStart = new Runnable()
	{
		@Override
		public void run()
		{
			// true marks the start as automatic; taps and drags pass false.
			_tracker.trackStart(true);
			play();
		}
	};

	private final Runnable _nextFrame = new Runnable()
	{
		@Override
		public void run()
		{
			// Wrapping past the last frame counts a pass: with 10 frames and loopCount 2, playing
			// from frame 0 stops at the second wrap, after frames 0 to 9 have shown twice; a
			// loopCount below 0 never stops.
			int next = _frame + 1;
			if (next >= _frames.size())
			{
				_passes++;
				if (_overlay.loopCount >= 0 && _passes >= Math.max(_overlay.loopCount, 1))
				{
					stop();
					showFrame(_overlay.autoPlayStopAtLast ? _frames.size() - 1 : 0);
					return;
				}
				next = 0;
			}
			showFrame(next);
			// Reposts itself; stop() removes the pending post, which ends the chain.
			postDelayed(this, frameDelay());
		}
	};

	private long frameDelay()
	{
		// For example, 25 frames per second gives 40 ms; a rate of zero or below falls back to one
		// frame per second.
		return _overlay.framesPerSecond > 0 ? Math.round(1000 / _overlay.framesPerSecond) : 1000;
	}

	private void play()
	{
		// One frame or none has nothing to animate, and a play while already playing does not post
		// a second chain.
		if (!_playing && _frames.size() > 1)
		{
			_playing = true;
			// resting on the last frame: the first wrap starts a new pass rather than completing one
			_passes = _frame == _frames.size() - 1 ? -1 : 0;
			postDelayed(_nextFrame, frameDelay());
		}
	}

	private void stop()
	{
		_playing = false;
		// Only the timer is cancelled; the frame shown stays, so callers choose the resting frame
		// themselves.
		removeCallbacks(_nextFrame);
	}

	private void showFrame(int frame)
	{
		_frame = frame;
		// While unloaded only the index changes; the frame is decoded once near or in view calls
		// load.
		if (_bitmap != null)
		{
			load();
		}
	}

	/**
	 * Decodes the current frame into the bitmap of the previous one when it is not decoded yet.
	 */
	private void load()
	{
		if (_frames.isEmpty() || _decodedFrame == _frame)
		{
			return;
		}
		// Options are built by BitmapUtils on the current bitmap, so the decoder may write into
		// that bitmap's memory.
		BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(_bitmap, 1);
		Bitmap bitmap = BitmapFactory.decodeFile(_frames.get(_frame).uri.getPath(), options);
		// On a failed decode the previous bitmap and _decodedFrame stay, so the old frame keeps
		// showing and the next load tries again.
		if (bitmap == null)
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "Cannot decode frame %d of %s", _frame, _overlay.id);
			return;
		}
		// When the decoder reused the old bitmap it returns that same object, which must not be
		// recycled; only a distinct old bitmap is recycled.
		if (_bitmap != null && bitmap != _bitmap)
		{
			_bitmap.recycle();
		}
		_bitmap = bitmap;
		_decodedFrame = _frame;
		invalidate();
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	private void unload()
	{
		// Unloading also ends playback, so a view coming back near starts paused on the frame it
		// left.
		stop();
		if (_bitmap != null)
		{
			_bitmap.recycle();
			_bitmap = null;
			_decodedFrame = -1;
			invalidate();
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (_bitmap != null)
		{
			// The frame is stretched to the full view bounds, without keeping its aspect ratio.
			_drawRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(_bitmap, null, _drawRect, null);
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		/** 0 undecided, 1 scrubbing, -1 not this gesture */
		private int _scrubbing;
		private int _distance;
		private int _startFrame;

		@Override
		public boolean onDown(MotionEvent e)
		{
			_scrubbing = 0;
			_distance = 0;
			// The gesture is claimed only when a swipe or a tap can act on it.
			return _overlay.swipeEnabled || _overlay.tapEnabled;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta)
		{
			if (_scrubbing == 0)
			{
				// Decided once per gesture from the first movement: swiping must be enabled, there
				// must be at least two frames, and the horizontal part must dominate.
				_scrubbing = _overlay.swipeEnabled && _frames.size() > 1 && Math.abs(delta.x) > Math.abs(delta.y) ? 1 : -1;
				if (_scrubbing > 0)
				{
					stop();
					_startFrame = _frame;
					_tracker.trackStart(false);
				}
			}
			if (_scrubbing < 0)
			{
				return null;
			}
			ScrollDescriptor desc = new ScrollDescriptor();
			desc.delta = delta;
			// Only the horizontal part is consumed; the vertical part is left for other handlers.
			desc.consumed = new Vector2D(delta.x, 0);
			return desc;
		}

		@Override
		public Vector2D doScroll(Vector2D originalDelta, Vector2D delta, ScrollDescriptor desc)
		{
			_distance += delta.x;
			int count = _frames.size();
			// Example: a 360-pixel-wide view with 36 frames gives 10 pixels per frame, so 25
			// pixels of travel from frame 5 lands on frame 7; a view narrower than the frame count
			// moves one frame per pixel.
			int frame = _startFrame + _distance / Math.max(getWidth() / count, 1);
			// The double modulo keeps negatives in range, so frame -3 of 36 becomes 33; otherwise
			// the frame is clamped to 0..count-1.
			frame = _overlay.circularViewEnabled ? ((frame % count) + count) % count : Math.max(0, Math.min(count - 1, frame));
			if (frame != _frame)
			{
				showFrame(frame);
			}
			return delta;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (!_overlay.tapEnabled)
			{
				return false;
			}
			// A tap while playing pauses on the current frame; otherwise it tracks a manual start
			// and plays on from there.
			if (_playing)
			{
				stop();
			}
			else
			{
				_tracker.trackStart(false);
				play();
			}
			return true;
		}
	};

	@Override
	public ImageSequenceOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		// Memory is counted only near or in view, where one frame stays decoded, sized from the
		// first frame's asset; an unknown size counts 0.
		boolean loaded = lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW || lifecycleState == IContentLifecycle.LifecycleState.NEAR;
		if (!loaded || _frames.isEmpty() || _frames.get(0).size == null)
		{
			return 0;
		}
		return _bitmapUtils.getEstimatedBitmapSizeInBytes(_frames.get(0).size.width, _frames.get(0).size.height);
	}
}
