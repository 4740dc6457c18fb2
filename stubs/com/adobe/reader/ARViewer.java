// Stand-in for ARViewer of the native PDF library (package com.adobe.reader): runs the SDK's work on one worker
// thread and trims its caches.
package com.adobe.reader;

import android.content.Context;

import com.ey.performance.android.pdf.PdfDocument;
import com.ey.performance.android.pdf.TetraPdfDocument;
import com.ey.performance.android.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
	private final TetraPdfLibrary _library;
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			final Thread thread = new Thread(runnable, "ARViewerWorker");
			thread.setDaemon(true);
			return thread;
		}
	});

	public ARViewer(Context context, TetraPdfLibrary library)
	{
		_library = library;
	}

	public void postToWorkerThread(Runnable runnable)
	{
		_worker.execute(runnable);
	}

	/**
	 * Drops cached pages of every document but {@code docViewManager}, or when it is null, of the library's current
	 * document.
	 */
	public void trimCache(ARDocViewManager docViewManager)
	{
		final PdfDocument current = _library.getCurrentPdf();
		if (docViewManager == null && current instanceof TetraPdfDocument)
		{
			docViewManager = ((TetraPdfDocument) current).getPageView().getDocViewManager();
		}
		ARApp.getBitmapPool().trim(docViewManager);
	}
}
