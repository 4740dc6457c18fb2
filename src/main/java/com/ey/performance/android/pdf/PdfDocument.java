/*
 * Base class for a PDF document shared by reference count: AddRef and Release change the count
 * under the instance lock, and the owning library closes the document when the count reaches zero.
 * It also keeps the sinks that are told when a page bitmap is ready, plus an atomic pending flag
 * that subclasses use to allow one render at a time. Both close and onPageBitmapReady clear that
 * flag.
 */
package com.ey.performance.android.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.ey.performance.android.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument {
    /**
     * Starts at zero; in MuPdfLibrary each newPdfDocument call adds one reference.
     */
    protected int                       _refCount         = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList         = new ArrayList<IPdfDocumentAdviseSink>();
    protected final String              _filePath;
    protected final PdfLibrary           _pdfLibrary;
    protected AtomicBoolean             _renderPending    = new AtomicBoolean(false);
    protected volatile boolean          _opened           = false;

    public PdfDocument(final PdfLibrary pdfLibrary, final String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    public synchronized void AddRef() {
        ++_refCount;
    }

    public synchronized int Release() {
        // Releasing more times than references were added throws, rather than letting the count go
        // negative.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        --_refCount;
        return _refCount;
    }

    public synchronized void attachSink(final IPdfDocumentAdviseSink sink) {
        // Null and duplicate sinks are ignored, so each attached sink gets each event once.
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(final IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    public abstract void getPageBitmapAsync(final PdfPageBitmapRequest request);

    public abstract RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request);

    public abstract void cancelGetPageBitmap();

    /**
     * Always reports success; the open state is tracked by _opened instead.
     */
    public boolean open() {
        return true;
    }

    public boolean isOpened() {
        return _opened;
    }

    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath() {
        return _filePath;
    }

    public void onPageBitmapReady(final int bitmapPageNum, final int pdfrc, final Bitmap bitmap, final Rect rect) {
        // The flag is cleared before the sinks run, so a sink may start the next request from
        // inside its callback.
        _renderPending.set(false);
        // we use a different list for raise sink event to prevent reentrancy issue.
        final List<IPdfDocumentAdviseSink> do_sinkList;
        synchronized (this) {
            // Because the list is copied under the lock, sinks can attach or detach during the
            // callbacks, and the callbacks run without holding the lock.
            do_sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }
        for (final IPdfDocumentAdviseSink sink : do_sinkList) {
            sink.onPageBitmapReady(bitmapPageNum, pdfrc, bitmap, rect);
        }
    }

}
