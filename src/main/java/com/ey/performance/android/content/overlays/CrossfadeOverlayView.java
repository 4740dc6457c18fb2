/*
 * Adds overlay identity to a CrossfadeView built from left, right and opaque content and a memory
 * class. It keeps the article and overlay model it was created for and returns them from getData
 * and getArticle, inheriting all other behavior.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;

import com.ey.performance.android.content.CrossfadeView;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    /**
     * The content pieces, content type, signal factory and memory class are passed unchanged to
     * CrossfadeView.
     */
    public CrossfadeOverlayView(
            final Context context, LoadPriority.ContentType contentType,
            final IContent leftContent, 
            final IContent rightContent,
            final IContent opaqueContent,
            SignalFactory signalFactory, Article article, Overlay overlay,
            int memoryClass
            ){
        super(context, contentType, leftContent, rightContent, opaqueContent, signalFactory, memoryClass);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
