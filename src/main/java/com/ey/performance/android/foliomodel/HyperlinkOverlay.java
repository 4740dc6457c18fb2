package com.ey.performance.android.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    /**
     * Optional assets for the released (up) and pressed (down) states.
     */
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    /**
     * Both flags default to false: no confirmation prompt, and the link is not opened in the
     * application.
     */
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public String uriDescription;

    public HyperlinkOverlay(String id)
    {
    	super(id);
    }
}
