package com.ey.performance.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Kept as a single injected instance; it holds no state, so sharing one instance across callers is
 * enough.
 */
@Singleton
public class BitmapUtils
{
	@Inject
	public BitmapUtils()
	{
		// do nothing
	}

	/**
	 * Creates a BitmapFactory.Options object pre-configured to recycle an existing bitmap
	 * 
	 * @param inBitmap the bitmap to be recycled (may be null)
	 * @param inSampleSize an integer value to control the amount of down-sampling to apply
	 * @return a BitmapFactory.Options object configured to re-use the supplied bitmap
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize)
	{
		// prepare to set the recycled bitmap in options
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// With a null inBitmap the decoder allocates a new bitmap. Otherwise the decoded image
		// must fit in this bitmap for reuse to take place.
		bitmapOptions.inBitmap = inBitmap;
		// Scales each side down by this factor. For example, 2 decodes half the width and half the
		// height, which is a quarter of the pixels.
		bitmapOptions.inSampleSize = inSampleSize;

		// Because we'd like to recycle the bitmap that is being passed for replacement, we need to set
		// inMutable to true
		bitmapOptions.inMutable = true;

		return bitmapOptions;
	}

	/**
	 * Returns the estimated amount of memory needed to contain a bitmap of the given width and height
	 * 
	 * @param width the width of the bitmap (px)
	 * @param height the height of the bitmap (px)
	 * @return the estimated size to hold the bitmap (bytes)
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height)
	{
		// default to using the common ARGB_8888 configuration
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns the estimated amount of memory needed to contain a bitmap of the given width and height using the specified bitmap format
	 * 
	 * @param width the width of the bitmap
	 * @param height the height of the bitmap
	 * @param format the format of the bitmap
	 * @return the estimated size to hold the bitmap (bytes)
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config format)
	{
		// Example: 1080 x 1920 in ARGB_8888 is 1080 * 1920 * 4 = 8,294,400 bytes. The product is
		// an int, so it must stay below 2^31.
		return width * height * getBytesPerPixel(format);
	}

	/**
	 * Gets the number of bytes needed to store each pixel, given the specified Bitmap.Config bitmap format
	 * 
	 * @param config bitmap format
	 * @return the number of bytes per pixel
	 */
	public int getBytesPerPixel(Bitmap.Config config)
	{
		// A null config throws NullPointerException here, because switching on an enum
		// dereferences it.
		switch (config)
		{
		// 4 bytes per pixel, 8 bits per component
		case ARGB_8888:
			return 4;

			// 2 bytes per pixel
		case ARGB_4444:
			// counted as 4 bytes per pixel from API 19 on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				return 4;
			}
			return 2;

		case RGB_565:
			return 2;

			// 1 byte per pixel. Only ALPHA is stored; color is black
		case ALPHA_8:
			return 1;

		// Any config not listed above throws rather than guessing a size.
		default:
			throw new IllegalArgumentException("Unsupported config: " + config);
		}
	}
}
