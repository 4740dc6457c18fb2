/*
 * Checks the app's packaged assets for an index.html page in the banner and library folders. Each
 * method lists its folder through the context's asset manager and reports false when the page is
 * missing. If the listing fails with an I/O error, the error is logged and false is returned.
 */
package com.ey.performance.android.utils;

import android.content.Context;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utils for handling Assets
 *
 */
@Singleton
public class AssetUtils {

    private Context _context;

    @Inject
    public AssetUtils(Context context) {
        super();
        _context = context;
    }

    /** @return true, if index.html is present in banner folder */
    public boolean evaluateBannerAvailability() {
        boolean isPresent = false;

        try {
            // Names are compared exactly, so a file whose name differs only in case does not
            // count.
            for (String pageName : _context.getAssets().list("banner")) {
                if ("index.html".equals(pageName)) {
                    isPresent = true;
                    break;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW,
                    "Unable to evaluate existence of EntitlementBanner. No Banner will be shown."); //$NON-NLS-1$
        }
        return isPresent;
    }

    /** @return true, if index.html is present in library folder */
    public boolean isHtmlLibraryAvailable() {
        boolean isIndexHtmlAvailable = false;

        try {
            String[] pages = _context.getAssets().list("library");
            // Same exact-name test as the banner check, done with contains instead of a manual
            // loop.
            isIndexHtmlAvailable = Arrays.asList(pages).contains("index.html");
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library."); //$NON-NLS-1$
        }

        return isIndexHtmlAvailable;
    }
}
