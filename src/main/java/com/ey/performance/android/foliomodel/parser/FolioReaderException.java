/*
 * Checked exception for failures while processing or parsing a folio. Each constructor writes an
 * error entry in the folio processing log category, so an instance is logged even if it is never
 * thrown.
 */
package com.ey.performance.android.foliomodel.parser;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * Exceptions that occur while trying to process and parse a folio.
 *
 */
public class FolioReaderException extends Exception {

    private static final long serialVersionUID = -857706129862830410L;

    public FolioReaderException(String message) {
        super(message);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
    }

    public FolioReaderException(Throwable t) {
        super(t);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, t);
    }

}
