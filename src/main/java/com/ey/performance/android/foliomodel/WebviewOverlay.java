package com.ey.performance.android.foliomodel;

import android.net.Uri;

/**
 * Overlay displays a WebKit view on top of the page.
 *
 */
public class WebviewOverlay extends Overlay {
    /**
     * Like every field here, this keeps its declared default unless it is assigned after
     * construction.
     */
    public boolean hasSoftBottom = false;

    /**
     * URI of the webview content.
     */
    public Uri uri;

    /**
     * Whether the webview content starts automatically.
     */
    public boolean autoStart = false;

    /**
     * Delay before starting auto transition.
     */
    public int autoStartDelay = 0;

    /**
     * Determines if the webview is embedded into a transparent view.
     */
    public boolean useTransparentBackground = false;

    /**
     * Defines if the webview relies on user interaction or not. 'NO' causes touch and gesture events to pass through
     * the view.
     */
    public boolean userInteractionEnabled = true;

    /**
     * True means that the content is scaled to fit the webview, and false means that the content is always the same
     * size.
     */
    public boolean scaleContentToFit = false;

    /**
     * Determines whether the contents of this web view are trusted or not.
     */
    public boolean isTrustedContent = false;

    /**
     * Constructor.
     *
     * @param id
     *            The overlay identifier.
     */
    public WebviewOverlay(String id) {
        // Only the id is passed up to Overlay; uri stays null and each flag keeps its declared
        // default until set.
        super(id);
    }
}
