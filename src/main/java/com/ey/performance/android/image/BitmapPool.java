package com.ey.performance.android.image;

import android.graphics.Bitmap;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.utils.BitmapUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out {@code RefCountedBitmap}s and takes their {@code Bitmap}s back when the last reference is released. Idle
 * mutable bitmaps are kept by size and config and handed out again for the same size and config; the idle ones take
 * at most an eighth of the heap. All methods lock this pool.
 */
@Singleton
public class BitmapPool
{
	private final BitmapUtils _bitmapUtils;
	private final Map<String, Deque<Bitmap>> _idleBitmaps = new HashMap<String, Deque<Bitmap>>();
	private long _idleBytes = 0;

	@Inject
	public BitmapPool(BitmapUtils bitmapUtils)
	{
		_bitmapUtils = bitmapUtils;
	}

	/**
	 * Returns a mutable bitmap of exactly this size and config, holding one reference: an idle pooled one if there is
	 * one, else a new one (the pool is drained first when memory is short).
	 *
	 * @param clear true to erase the pixels of a reused bitmap; false when the caller overwrites all of them.
	 */
	public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean clear)
	{
		final Deque<Bitmap> idle = _idleBitmaps.get(key(size.width, size.height, config));
		Bitmap bitmap = idle == null ? null : idle.poll();
		if (bitmap != null)
		{
			_idleBytes -= bitmap.getByteCount();
			if (clear)
			{
				bitmap.eraseColor(0);
			}
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap reused %s", size);
		}
		else
		{
			if (!canCreateBitmap(size.width, size.height, config))
			{
				drain();
			}
			bitmap = Bitmap.createBitmap(size.width, size.height, config);
			DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap created %s", size);
		}
		return new RefCountedBitmap(bitmap, null, this);
	}

	/**
	 * Wraps a bitmap decoded elsewhere; it joins the pool when its last reference is released.
	 */
	public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options)
	{
		return bitmap == null ? null : new RefCountedBitmap(bitmap, options, this);
	}

	public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options)
	{
		return bitmap == null ? null : new RefCountedPdfBitmap(bitmap, options, this);
	}

	/**
	 * @return whether the heap has room for a bitmap of this size and config.
	 */
	public boolean canCreateBitmap(int width, int height, Bitmap.Config config)
	{
		final Runtime runtime = Runtime.getRuntime();
		final long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) < available;
	}

	/**
	 * Recycles every idle bitmap.
	 */
	public synchronized void drain()
	{
		for (Deque<Bitmap> idle : _idleBitmaps.values())
		{
			for (Bitmap bitmap : idle)
			{
				bitmap.recycle();
			}
		}
		DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain freed %d bytes", _idleBytes);
		_idleBitmaps.clear();
		_idleBytes = 0;
	}

	public void releaseResources(boolean isLowMemory)
	{
		DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.releaseResources(isLowMemory=%b)", isLowMemory);
		drain();
	}

	/**
	 * Called when the last reference to {@code bitmap} is released: keeps it for reuse if it is mutable and fits in
	 * the pool, else recycles it.
	 */
	synchronized void onReleased(Bitmap bitmap)
	{
		if (bitmap.isRecycled())
		{
			return;
		}
		final int bytes = bitmap.getByteCount();
		if (bitmap.isMutable() && bitmap.getConfig() != null && _idleBytes + bytes <= Runtime.getRuntime().maxMemory() / 8)
		{
			final String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Deque<Bitmap> idle = _idleBitmaps.get(key);
			if (idle == null)
			{
				idle = new ArrayDeque<Bitmap>();
				_idleBitmaps.put(key, idle);
			}
			idle.push(bitmap);
			_idleBytes += bytes;
		}
		else
		{
			bitmap.recycle();
		}
	}

	private static String key(int width, int height, Bitmap.Config config)
	{
		return width + "x" + height + ":" + config;
	}
}
