// Stand-in for PageView of the native PDF library (package com.adobe.reader), which opens a document and renders its
// pages on the SDK worker thread. The stand-in reads the page sizes plainly (PdfFile) and hands back a white bitmap
// of the asked size with the page's media box as crop box, through TetraPdfDocument.onPageBitmapReady(status, page,
// bitmap, box).
package com.adobe.reader;

import android.graphics.Bitmap;

import com.ey.performance.android.pdf.PdfPageBitmapRequest;
import com.ey.performance.android.pdf.TetraPdfDocument;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView
{
	private static final int OK = 0, WRONG_PAGE = 1, OPEN_FAILED = 2, OUT_OF_MEMORY = 7;

	private final TetraPdfDocument _document;
	/** Bumped by each request, cancel and close; a result is delivered only if no bump came after its request. */
	private final AtomicInteger _generation = new AtomicInteger();
	private volatile ARDocViewManager _docViewManager;

	public PageView(TetraPdfDocument document)
	{
		_document = document;
	}

	/**
	 * Opens the document, then renders the requested page.
	 */
	public void openDocument(final PdfPageBitmapRequest request)
	{
		final int generation = _generation.incrementAndGet();
		_document.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (_docViewManager == null)
				{
					try
					{
						_docViewManager = new ARDocViewManager(PdfFile.readPageBoxes(_document.getFilePath()));
					}
					catch (IOException e)
					{
						deliver(generation, OPEN_FAILED, request.pageNum, null, null);
						return;
					}
					_document.onOpened();
					_document.trimCache(_docViewManager);
				}
				render(generation, request);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request)
	{
		final int generation = _generation.incrementAndGet();
		_document.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				render(generation, request);
			}
		});
	}

	public void cancelGetPageBitmap()
	{
		_generation.incrementAndGet();
	}

	public void closeDocument()
	{
		_generation.incrementAndGet();
		_docViewManager = null;
	}

	ARDocViewManager getDocViewManager()
	{
		return _docViewManager;
	}

	private void render(int generation, PdfPageBitmapRequest request)
	{
		final ARDocViewManager document = _docViewManager;
		if (document == null || request.pageNum < 0 || request.pageNum >= document.getPageCount()
				|| request.srcRect.isEmpty())
		{
			deliver(generation, WRONG_PAGE, request.pageNum, null, null);
			return;
		}
		final Bitmap bitmap;
		try
		{
			bitmap = ARApp.getBitmapPool().getPageBitmap(document, request.srcRect.width(), request.srcRect.height());
		}
		catch (OutOfMemoryError e)
		{
			deliver(generation, OUT_OF_MEMORY, request.pageNum, null, null);
			return;
		}
		deliver(generation, OK, request.pageNum, bitmap, document.getPageBox(request.pageNum));
	}

	private void deliver(int generation, int status, int pageNum, Bitmap bitmap, android.graphics.Rect cropBox)
	{
		if (_generation.get() == generation)
		{
			_document.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}
}
