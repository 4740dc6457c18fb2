package com.ey.performance.android.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * TetraPdf Android Secure Reader SDK JNI implementation.
 *
 */

public class TetraPdfLibrary extends PdfLibrary {
	/**
	 * Shared viewer used to run work on the PDF worker thread.
	 */
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context context) {
		super(context);
		String soLibPath = context.getApplicationInfo().dataDir +"/lib/libAdobeReader.so";

		// The native reader library is loaded from the app's data directory. If loading fails,
		// _initialized stays false and every later newPdfDocument call returns null.
		_initialized = JNIInitializer.ensureInit(soLibPath);
		if (_initialized) {
			ARApp.init(_appContext);
			// _arViewer is static, so the most recently constructed library's viewer handles all
			// worker posts and cache trims.
			_arViewer = new ARViewer(_appContext, this);
		} else {
			// TODO: How to handle this error? Kill app or use alternative PDF image renderer?
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}

	/**
	 * Allocate new document or get from internal cache.
	 *
	 * @param filePath
	 *            Local PDF file path. A PdfDocument of a PDF file is singleton.
	 *
	 * @exception IllegalArgumentException
	 *                if filePath argument is null or empty.
	 */
	@Override
	synchronized public PdfDocument newPdfDocument(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}
		PdfDocument pdfDoc = null; // null when the library is not initialized
		if (_initialized) {
			// Let the bitmap pool prepare for a new document.
			ARApp.getBitmapPool().onNewPDFDocument();
			pdfDoc = _pdfDocMap.get(filePath);
			if (pdfDoc == null) {
				// synchronized protected - no locking in this scope:
				DpsLog.d(DpsLogCategory.PDF,"PdfLibrary.newPdfDocument %s", filePath);
				pdfDoc = new TetraPdfDocument(this, filePath);
				_pdfDocMap.put(filePath, pdfDoc);
			}
			// A reference is added on every successful call, including cache hits. Each caller
			// holds its own reference on the shared document.
			pdfDoc.AddRef();
		}
		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnable) {
		// Until a successful initialization, posted work is dropped without running.
		if (_arViewer != null) {
			_arViewer.postToWorkerThread(runnable);
		}
	}

	/**
	 * Cleanup internal state.
	 */
	@Override
	synchronized public void releaseResources() {
		super.releaseResources();
		// Superclass cleanup runs first, then the viewer cache is trimmed, then the bitmap pool is
		// released.
		trimCache(null);
		ARApp.getBitmapPool().releaseResource();
	}

	public synchronized void trimCache(ARDocViewManager docViewManager) {
		if (_arViewer != null) {
			_arViewer.trimCache(docViewManager);
		}
	}

}
