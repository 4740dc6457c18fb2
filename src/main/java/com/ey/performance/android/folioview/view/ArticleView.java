package com.ey.performance.android.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container of one article in the folio scroll view: its placeholder, then its content view.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
