/*
 * A WebView that hosts the bundled library HTML page and routes its outgoing links. The
 * constructor injects dependencies from the application graph, applies the shared viewer config
 * and enables wide-viewport pinch zoom. onFinishInflate registers the JavaScript bridge, loads the
 * page, installs a WebViewClient that keeps non-file navigations out of the view, and sets a
 * chrome client with JavaScript alerts on.
 */
package com.ey.performance.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.jsapi.LibraryApiMediator;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.web.DpsWebChromeClient;
import com.ey.performance.android.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView
{
    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewUtils _webViewUtils;

    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        // setAllowUniversalAccessFromFileURLs exists only from API 16, so older devices skip it;
        // when set, script in the file-based page may request content from any origin.
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Overview mode with a wide viewport lays the page out at its declared width and zooms out
        // to fit the screen.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate()
    {
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        loadUrl("file:///android_asset/library/index.html");
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
        // Must follow setOnLongClickListener, which turns long-clicking back on.
        setLongClickable(false);

        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean result;

                Uri uri = Uri.parse(url);

                // Don't intercept file scheme uris.
                // Intercept for other scheme types; http/https never load in this view.
                if (!UriUtils.isFileUri(uri) &&
                        (_externalIntentHandler.handleUri(uri) || UriUtils.isHttpUri(uri)))
                {
                    result = true;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                }
                else // do nothing, dont handle
                {
                    result = false;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                }

                return result;
            }
        });

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(webChromeClient);
    }
}
