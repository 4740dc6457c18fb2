/*
 * Contract for a component that is told of folio archives, monitors folio downloads, and can clear
 * its download queue except the top entry.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.model.Folio;

public interface DownloadManager {
    void informOfArchive(Folio folio);

    void monitor(BaseFolioDownload<?> folioDownloadOperation);

    void clearDownloadQueueExceptTop();
}
