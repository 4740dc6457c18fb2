/*
 * The constructor starts one worker thread and blocks until its message loop is ready.
 * newPdfDocument then hands out one shared, reference-counted document per file path. The worker
 * thread and bitmap pool are static, so all instances share them, and each new instance replaces
 * the thread.
 */
package com.ey.performance.android.pdf;

import android.content.Context;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {

    private static MuPdfWorkerThread _workerThread = null;
    @Inject
    static BitmapPool                _bitmapPool;

    public MuPdfLibrary(final Context context) {
        super(context);
        MuPdfLibrary._initialized = true;
        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        // Waiting in a loop under the lock copes with a notify sent before wait starts. If the
        // wait is interrupted, it ends early with the worker possibly not ready, and posts made
        // before its handler exists are dropped with an error log.
        synchronized (readySignal) {
            try {
                while (!_workerThread.isReady()) {
                    readySignal.wait();
                }
            }
            catch (InterruptedException e) {
            }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(final String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // Repeat calls for one path return the same document. Each call adds a reference, which
        // must be balanced by releasePdfDocument.
        MuPdfDocument pdf = (MuPdfDocument) _pdfDocMap.get(filePath);
        if (pdf == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            // _bitmapPool is filled only by static injection, so that must have run before the
            // first document is created.
            pdf = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdf);
        }

        pdf.AddRef();
        return pdf;
    }

    @Override
    public void postToWorkerThread(final Runnable runnable) {
        _workerThread.post(runnable);
    }

}
