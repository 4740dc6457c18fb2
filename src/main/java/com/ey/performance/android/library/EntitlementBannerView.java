/*
 * A WebView showing a bundled HTML banner page wired to native code. The constructor injects
 * WebViewUtils from the application graph and applies its viewer config. onFinishInflate registers
 * the JavaScript bridge, loads the page and disables scroll bars and long-press. onTouchEvent
 * forwards taps but not drags, so the page never scrolls.
 */
package com.ey.performance.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.jsapi.LibraryApiMediator;
import com.ey.performance.android.web.DpsWebChromeClient;
import com.ey.performance.android.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView
{
    @Inject
    WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Injection must come first because the field is null until then; the cast requires the
        // application context to be a MainApplication.
        _webViewUtils.applyViewerConfig(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate()
    {
        // Registered before loadUrl so scripts in the banner page find the bridge on first load.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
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

        setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_SCROLL))
        {
            super.onTouchEvent(event);
        }

        // always consume the event; move and scroll actions are not passed on
        return true;
    }
}
