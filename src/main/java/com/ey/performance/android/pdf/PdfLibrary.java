/*
 * Base class for a PDF backend that maps file paths to open documents and tracks one current
 * document. Most of its state is static, so all instances share it and each new instance replaces
 * the map. releasePdfDocument closes and unmaps a document once its count reaches zero.
 * releaseResources drops the current document and force-closes any documents still left in the
 * map.
 */
package com.ey.performance.android.pdf;

import android.content.Context;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary {

    public abstract PdfDocument newPdfDocument(final String filePath);

    public abstract void postToWorkerThread(final Runnable runnable);

    /**
     * Nothing in this class sets this flag; MuPdfLibrary's constructor sets it, and until then
     * release calls do nothing.
     */
    protected static boolean                        _initialized  = false;
    protected static Context                        _appContext   = null;
    protected static PdfDocument                    _currentPdf   = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap  = null;

    public PdfLibrary(final Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }
        PdfLibrary._appContext = context;
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public synchronized void releasePdfDocument(final PdfDocument pdf) {
        if (_initialized && pdf != null) {
            // Example: a document got through newPdfDocument and then made current has a count of
            // 2, and it closes only after both references are released.
            final int p = pdf.Release();
            if (p == 0) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());
                pdf.close();
                _pdfDocMap.remove(pdf.getFilePath());
            }
        }
    }

    public synchronized void onGetPageBitmap(final PdfDocument pdf) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());
        // The current document holds its own reference, so it stays alive even after its other
        // owners release it.
        releasePdfDocument(_currentPdf);
        _currentPdf = pdf;
        _currentPdf.AddRef();
    }

    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;
            // Any document still mapped here was not released as often as it was referenced. Such
            // documents are closed and the map is cleared, whatever their counts.
            if (!_pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
                for (final Map.Entry<String, PdfDocument> e : _pdfDocMap.entrySet()) {
                    e.getValue().close();
                }
                _pdfDocMap.clear();
            }
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }
}
