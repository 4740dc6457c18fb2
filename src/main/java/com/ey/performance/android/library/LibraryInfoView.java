/*
 * A LinearLayout that shows two HTML-formatted info strings whose links are reported to a listener
 * instead of being opened by the system. onFinishInflate finds the sign-in and learn-more
 * TextViews, either of which may be absent, and passes their string resources through
 * setTextViewHTML. That method swaps each URLSpan for a ClickableSpan via makeLinkClickable, and
 * each click hands the link's URL to whatever listener is set at click time.
 */
package com.ey.performance.android.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ey.performance.android.R;

public class LibraryInfoView extends LinearLayout
{
    /**
     * Receives the href of the tapped link as written in the HTML string.
     */
    public interface OnLinkClickListener
    {
        void onClick(String url);
    }

    private OnLinkClickListener _onLinkClickListener;

    private TextView _learnMoreTextView;
    private TextView _signInTextView;

    public LibraryInfoView(Context context)
    {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener)
    {
        _onLinkClickListener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        _signInTextView = (TextView) findViewById(com.ey.performance.android.R.id.signInTextView);
        if (_signInTextView != null)
        {
            // Without LinkMovementMethod, the TextView doesn't dispatch taps to the ClickableSpans
            // set up below.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInText = getResources().getString(R.string.library_info_sign_in);
            setTextViewHTML(_signInTextView, signInText);
        }
        _learnMoreTextView = (TextView) findViewById(com.ey.performance.android.R.id.libraryLearnMoreTextView);
        if (_learnMoreTextView != null)
        {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreText = getResources().getString(R.string.library_info_learn_more);
            setTextViewHTML(_learnMoreTextView, learnMoreText);
        }
    }

    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        // Copied into a mutable builder because spans are replaced in place. The URLSpan array is
        // collected in full before the loop, so removals during it don't disturb the iteration.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The replacement reuses start, end and flags so it covers exactly the text and span
        // behaviour of the link it replaces.
        int start = strBuilder.getSpanStart(span);

        int end = strBuilder.getSpanEnd(span);

        int flags = strBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                // With no listener set, tapping the link does nothing.
                if(_onLinkClickListener != null)
                {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // Draw the link without the default underline.
                ds.setUnderlineText(false);
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan leaves the new span as the only clickable one over that text, so
        // the URLSpan's own handling, which opens the URL in another app, never runs.
        strBuilder.removeSpan(span);
    }
}
