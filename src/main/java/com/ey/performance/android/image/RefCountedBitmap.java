package com.ey.performance.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@code Bitmap} with a thread-safe reference count, starting at one. {@code retain()} adds a reference,
 * {@code release()} drops one; when the count reaches zero the bitmap goes back to its {@code BitmapPool} and must
 * no longer be used. Views made with {@code toPdf()} share the count.
 */
public class RefCountedBitmap
{
	private final Bitmap _bitmap;
	private final BitmapPool _pool;
	private final AtomicInteger _count;
	private volatile BitmapFactory.Options _options;

	RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
	{
		this(bitmap, options, pool, new AtomicInteger(1));
	}

	RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool, AtomicInteger count)
	{
		_bitmap = bitmap;
		_options = options;
		_pool = pool;
		_count = count;
	}

	public Bitmap getBitmap()
	{
		return _bitmap;
	}

	/**
	 * @param options The options the bitmap was decoded with, or null when they cannot be used to decode into it again.
	 */
	public void setOptions(BitmapFactory.Options options)
	{
		_options = options;
	}

	public void retain()
	{
		if (_count.getAndIncrement() <= 0)
		{
			throw new IllegalStateException("RefCountedBitmap retained after its last release.");
		}
	}

	public void release()
	{
		final int count = _count.decrementAndGet();
		if (count == 0)
		{
			_pool.onReleased(_bitmap);
		}
		else if (count < 0)
		{
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released more often than retained (%d).", count);
		}
	}

	/**
	 * @return the rectangle of the content this bitmap was rendered for, or null when it holds the whole image.
	 */
	public Rect getViewport()
	{
		return null;
	}

	public float getScalingFactor()
	{
		return 1.0f;
	}

	/**
	 * @return a PDF view of the same pixels holding its own reference, which the caller must release.
	 */
	public RefCountedPdfBitmap toPdf()
	{
		retain();
		return new RefCountedPdfBitmap(_bitmap, _options, _pool, _count);
	}
}
