/*
 * Opens URIs in other apps by starting view intents from the application's current activity, and
 * can record HTTP link clicks with the tracker first. handleUriWithAnalytics tracks, then
 * delegates to handleUri. handleUri builds one intent, or two browser-targeted intents for local
 * HTML files, and passes them to handleIntent. handleIntent needs a current activity, and its
 * private overload starts an intent only when the package manager resolves an activity for it.
 * canHandleUri runs the same check without starting anything. Failures are logged, not thrown.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.analytics.UrlDestination;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class will first check the URIs intended to open and track it as an analytics event before opening it .
 */
@Singleton
public class ExternalIntentHandler
{
    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * HTTP URIs are tracked only while an activity is current, and the click is reported as going
     * to the device browser. Other schemes are logged and not tracked. The URI is handled in every
     * case, and handleUri's result is returned.
     */
    public boolean handleUriWithAnalytics(Uri uri, String urlCategory, OverlayType type)
    {
        if (UriUtils.isHttpUri(uri))
        {
            if (MainApplication.getCurrentActivity() != null)
            {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER, urlCategory, type);
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    public boolean handleUri(final Uri uri)
    {
        boolean success = false;
        String mimeType = UriUtils.getMimeType(uri);
        // Lowercasing with a fixed English locale keeps the html match independent of the device
        // locale, so a type such as TEXT/HTML still qualifies. The null check covers URIs for
        // which no MIME type is found.
        if (UriUtils.isFileUri(uri) && (mimeType != null) && (mimeType.toLowerCase(Locale.ENGLISH).contains("html")))
        {
            // Local HTML files: try Chrome first, then the stock browser.
            Intent chrome = new Intent(Intent.ACTION_VIEW);
            chrome.setDataAndType(uri, mimeType);
            chrome.setClassName("com.android.chrome", "com.android.chrome.Main");
            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setDataAndType(uri, mimeType);
            browser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            // The || short-circuits. For a local .html file with type text/html, the stock browser
            // intent is tried only when the Chrome intent finds no matching activity or no
            // activity is current.
            success = handleIntent(chrome) || handleIntent(browser);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            success = handleIntent(intent);
        }
        if (!success)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }
        return success;
    }

    public boolean canHandleUri(Uri uri)
    {
        boolean returnValue = false;

        if (uri != null)
        {
            // Resolution uses the current activity's package manager. With a null URI or no
            // current activity the answer is false, even if some app could open the URI.
            Context context = MainApplication.getCurrentActivity();

            if (context != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> list =
                        context.getPackageManager().queryIntentActivities(intent, 0);

                if (list != null && !list.isEmpty())
                {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    public boolean handleIntent(Intent intent)
    {
        boolean success = false;
        Activity context = MainApplication.getCurrentActivity();
        if (context == null)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        }
        else
        {
            success = handleIntent(intent, context);
        }
        return success;
    }

    /**
     * Queries activities for the intent with no flags; a null or empty result is logged and yields
     * false. Once a match exists, success becomes true whether startActivity completes or throws
     * ActivityNotFoundException, which is only logged.
     */
    private boolean handleIntent(Intent intent, Context context)
    {
        boolean success = false;
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list == null || list.isEmpty())
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }
        else
        {
            try
            {
                context.startActivity(intent);

            }
            catch (ActivityNotFoundException exc)
            {
                // The activity can still disappear after the query above; report it instead of crashing.
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, exc);
            }
            success = true;
        }
        return success;
    }
}
