/*
 * Checks BitmapPool reuse: pixels return to the pool only when the last holder releases them, and
 * are handed out again only for the same dimensions.
 */
package com.ey.performance.android.image;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest
{
	@Test
	public void bitmapReleasedByLastHolderIsReusedForSameSize()
	{
		BitmapPool pool = new BitmapPool(new BitmapUtils());
		RefCountedBitmap first = pool.getBitmap(new Dimension(40, 30), Bitmap.Config.ARGB_8888, false);
		Bitmap pixels = first.getBitmap();
		// retain makes two holders, so the following release leaves one.
		first.retain();
		first.release();
		// One holder left: the pool must not hand these pixels out.
		assertNotSame(pixels, pool.getBitmap(new Dimension(40, 30), Bitmap.Config.ARGB_8888, false).getBitmap());

		first.release();
		// 30x40 has the same pixel count (1200) as 40x30, yet the freed pixels must not be reused
		// for it.
		assertNotSame(pixels, pool.getBitmap(new Dimension(30, 40), Bitmap.Config.ARGB_8888, false).getBitmap());
		assertSame(pixels, pool.getBitmap(new Dimension(40, 30), Bitmap.Config.ARGB_8888, false).getBitmap());
	}
}
