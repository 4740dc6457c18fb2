// Stand-in for com.adobe.mupdf.MuPDFCore, the MuPDF JNI wrapper: opens the file and counts its pages plainly
// (com.adobe.reader.PdfFile); drawPage fills the patch plainly (white page, transparent overlay) instead of rendering.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.reader.PdfFile;

public class MuPDFCore
{
	private int _pageCount;

	public MuPDFCore(Context context, String path) throws Exception
	{
		_pageCount = PdfFile.readPageBoxes(path).size();
	}

	public int countPages()
	{
		return _pageCount;
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of page {@code page} laid out at pageW x pageH into
	 * {@code bitmap}, which is patch sized.
	 */
	public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
			int patchH, boolean isOverlay)
	{
		if (page < 0 || page >= _pageCount)
		{
			throw new IllegalArgumentException("No page " + page);
		}
		bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
	}

	public synchronized void onDestroy()
	{
		_pageCount = 0;
	}
}
