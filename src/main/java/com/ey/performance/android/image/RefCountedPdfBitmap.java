package com.ey.performance.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A rendered PDF page or part of one: the viewport it was rendered for, the scaling factor it was rendered at and the
 * page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
	private volatile Rect _viewport = null;
	private volatile float _scalingFactor = 1.0f;
	private volatile Rect _cropBox = null;

	RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
	{
		super(bitmap, options, pool);
	}

	RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool, AtomicInteger count)
	{
		super(bitmap, options, pool, count);
	}

	@Override
	public Rect getViewport()
	{
		return _viewport;
	}

	public void setViewport(Rect viewport)
	{
		_viewport = viewport;
	}

	@Override
	public float getScalingFactor()
	{
		return _scalingFactor;
	}

	public void setScalingFactor(float scalingFactor)
	{
		_scalingFactor = scalingFactor;
	}

	public Rect getCropBox()
	{
		return _cropBox;
	}

	public void setCropBox(Rect cropBox)
	{
		_cropBox = cropBox;
	}

	@Override
	public RefCountedPdfBitmap toPdf()
	{
		retain();
		return this;
	}
}
