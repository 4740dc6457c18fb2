// Stand-in for IPdfDocumentAdviseSink of the native PDF library (package com.adobe.reader): receives a rendered page.
// status: 0 ok, 1 wrong page, 2 open failed, 5 timed out, 6 cancelled, 7 out of memory.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink
{
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
