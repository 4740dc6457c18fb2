/*
 * Routes WebView console output into DpsLog by severity and logs every JavaScript alert. Unless
 * setJsAlertsEnabled(true) was called, it dismisses alerts without a dialog, and it answers
 * database quota requests by doubling the estimated size.
 */
package com.ey.performance.android.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * Add some functionality to the default WebChromeClient.
 * Takes care of handling JavaScript alerts. Starts disabled, must call setJsAlertsEnabled(boolean) to enable.
 */
public class DpsWebChromeClient extends WebChromeClient
{
    /**
     * Read on each alert; stays false until setJsAlertsEnabled(true) is called.
     */
    private boolean _jsAlertsEnabled = false;

    /**
     * Maps ERROR to error, LOG to info, WARNING to warning and any other level to debug, appending
     * source id and line; returning true marks the message as handled.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        if(ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel()))
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if(ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel()))
        {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if(ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel()))
        {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        // confirm() completes the alert so the page's script resumes, and returning true keeps the
        // WebView from showing its own dialog.
        if (!_jsAlertsEnabled)
        {
        	result.confirm();
        	return true;
        }

        // Returning false leaves the alert to the WebView's default handling.
        return false;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // An estimate of 5,000,000 bytes yields a 10,000,000-byte quota; the current and total
        // quotas are not consulted.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    public void setJsAlertsEnabled(boolean enable)
    {
        _jsAlertsEnabled = enable;
    }
}
