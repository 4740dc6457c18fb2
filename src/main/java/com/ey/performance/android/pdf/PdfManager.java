/*
 * Picks the PDF backend at call time from PdfUtils.enableMuPDF and returns one lazily built
 * library of each kind. Each library is created on first request by its holder class's static
 * initializer, which the JVM runs once and thread-safely.
 */
package com.ey.performance.android.pdf;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.utils.PdfUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory/facade of PdfLibrary.
 * 
 * Both instances of TetraPdfLibrary and MuPdfLibrary are created here.
 */
@Singleton
public class PdfManager {
    @Inject
    BackgroundExecutor _backgroundExecutor;
    PrioritizedTaskScheduler<Integer> _taskScheduler;

    @Inject
    public PdfManager() {
        // Injecting inside the constructor ensures _backgroundExecutor is set before the scheduler
        // is built from it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }

    /* Lazily created singletons (holder class idiom) */
    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    public PdfLibrary getPdfLibrary() {
        // The flag is read on every call, so changing it switches which library later callers get,
        // and both libraries can end up created.
        if (!PdfUtils.enableMuPDF) {
            return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
        }
        else {
            return MuPdfLibraryHolder.muPdfLibraryInstance;
        }
    }

}
