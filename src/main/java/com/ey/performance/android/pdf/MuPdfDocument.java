/*
 * Renders pages of a PDF file synchronously through a MuPDF core into bitmaps taken from a shared
 * pool. The constructor opens the file and counts its pages. A render first marks itself pending
 * so only one runs per document. It then makes this the library's current document and draws the
 * requested region at the zoomed page size. Closing marks the document closed at once, but
 * destroys the core later on the library's worker thread.
 */
package com.ey.performance.android.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.image.BitmapPool;
import com.ey.performance.android.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {
    private final BitmapPool _bitmapPool;
    private MuPDFCore        _muPdfCore   = null;
    private int              _numPages    = 0;

    public MuPdfDocument(final MuPdfLibrary pdfManager, final BitmapPool bitmapPool, final String filePath) {
        super(pdfManager, filePath);
        _bitmapPool = bitmapPool;
        try {
            // Any exception while opening leaves _opened false, so getPageBitmapSync later returns
            // null without touching the core.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        }
        catch (final Exception e) {
            _opened = false;
        }

        // A zero page count is only logged; the document still counts as opened.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        // _opened is already false when this is queued, so later sync renders return null instead
        // of using a core that is about to be destroyed.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void getPageBitmapAsync(final PdfPageBitmapRequest request) {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request) {
        RefCountedBitmap refBitmap = null;
        if (_opened) {
            // A second concurrent render on this document throws rather than waiting for the
            // first.
            if (!_renderPending.compareAndSet(false, true)) {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }
            // This adds a reference to this document and drops the one held on the previously
            // current document.
            _pdfLibrary.onGetPageBitmap(this);
            final Dimension bitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());
            try {
                // The pooled bitmap is sized to the source rectangle, not the whole page; a
                // 200x100 srcRect gives a 200x100 bitmap at any zoom.
                refBitmap = _bitmapPool.getBitmap(bitmapSize, Bitmap.Config.ARGB_8888, false);
                if (refBitmap != null) {
                    // Scale the declared page size by the zoom level to get the rendered page size.
                    final int targetWidth = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                    // Example: a declared size of 768x1024 at zoom 1.5 gives a 1152x1536 page, and
                    // srcRect picks the region of it that is drawn.
                    final int targetHeight = (int) Math.round(request.declaredSize.height * request.zoomLevel);

                    _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, targetWidth, targetHeight, request.srcRect.left,
                                    request.srcRect.top, request.srcRect.width(), request.srcRect.height(), request.isOverlay);
                    // Thread.interrupted also clears the interrupt flag. A render that was
                    // interrupted hands its bitmap back and returns null.
                    if (Thread.interrupted()) {
                        refBitmap.release();
                        refBitmap = null;
                    }
                }
            }
            catch (OutOfMemoryError e) {
                throw e;
            }
            finally {
                // The flag is cleared on every exit, including an OutOfMemoryError, so the next
                // request is not refused.
                _renderPending.set(false);
            }
        }
        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        // This only clears the pending flag; a drawPage call already running is not stopped.
        _renderPending.set(false);
    }

    private void closeInternal() {
        // Nulling the core after destroying it makes a repeated close do nothing.
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }

}
