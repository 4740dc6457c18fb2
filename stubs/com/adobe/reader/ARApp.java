// Stand-in for ARApp of the native PDF library (package com.adobe.reader): the SDK's application state and its page
// bitmap pool. The stand-in renders every page blank, so the pool keeps one white bitmap per document and size.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public final class ARApp
{
	private static final BitmapPool BITMAP_POOL = new BitmapPool();

	private ARApp()
	{
	}

	/**
	 * The stand-in keeps no application state.
	 */
	public static void init(Context context)
	{
	}

	public static BitmapPool getBitmapPool()
	{
		return BITMAP_POOL;
	}

	public static final class BitmapPool
	{
		private final Map<ARDocViewManager, Map<String, Bitmap>> _pages = new HashMap<ARDocViewManager, Map<String, Bitmap>>();

		/**
		 * @return a white bitmap of this size, shared by the document's pages; receivers must not draw into it.
		 */
		synchronized Bitmap getPageBitmap(ARDocViewManager document, int width, int height)
		{
			Map<String, Bitmap> bitmaps = _pages.get(document);
			if (bitmaps == null)
			{
				bitmaps = new HashMap<String, Bitmap>();
				_pages.put(document, bitmaps);
			}
			Bitmap bitmap = bitmaps.get(width + "x" + height);
			if (bitmap == null)
			{
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				bitmaps.put(width + "x" + height, bitmap);
			}
			return bitmap;
		}

		/**
		 * Drops the bitmaps of every document but {@code keep} (all of them when null).
		 */
		synchronized void trim(ARDocViewManager keep)
		{
			final Map<String, Bitmap> kept = _pages.get(keep);
			_pages.clear();
			if (kept != null)
			{
				_pages.put(keep, kept);
			}
		}

		public void onNewPDFDocument()
		{
			trim(null);
		}

		public void releaseResource()
		{
			trim(null);
		}
	}
}
