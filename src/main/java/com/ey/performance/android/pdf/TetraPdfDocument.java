/*
 * Renders pages asynchronously through a PageView. It opens the document on the first request and
 * fetches bitmaps on later ones, with results delivered through the inherited sink notification.
 * Worker-thread posting and cache trimming are passed on to the owning library, which must be a
 * TetraPdfLibrary for the casts to work.
 */
package com.ey.performance.android.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.ey.performance.android.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument {

    private final PageView _pageView;

    public TetraPdfDocument(final TetraPdfLibrary pdfApi, final String filePath) {
        super(pdfApi, filePath);
        _pageView = new PageView(this);
    }

    @Override
    public synchronized void close() {
        super.close();
        _pageView.closeDocument();
    }

    public void postToWorkerThread(final Runnable runnable) {
        if (_pdfLibrary == null) {
            throw new IllegalStateException("_pdfLibrary is null");
        }
        ((TetraPdfLibrary) _pdfLibrary).postToWorkerThread(runnable);
    }

    @Override
    public synchronized void getPageBitmapAsync(final PdfPageBitmapRequest request) {
        // The pending flag is cleared by onPageBitmapReady, cancelGetPageBitmap or close; until
        // then a second request throws.
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        _pdfLibrary.onGetPageBitmap(this);
        // Only onOpened sets _opened, so requests made before then go to openDocument.
        if (!_opened) {
            _pageView.openDocument(request);
        }
        else {
            _pageView.getPageBitmap(request);
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request) {
        // Always returns null, because this document renders only asynchronously.
        return null;
    }

    @Override
    public void cancelGetPageBitmap() {
        // getAndSet ensures the PageView is told to cancel only when a request was actually
        // pending.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    public void trimCache(final ARDocViewManager docViewManager) {
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary) _pdfLibrary).trimCache(docViewManager);
        }
    }

    public void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }

}
