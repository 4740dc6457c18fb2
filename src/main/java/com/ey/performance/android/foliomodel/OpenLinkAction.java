/*
 * Action carrying a URI to open plus flags for requesting confirmation and opening inside the app,
 * all set from the constructor arguments.
 */
package com.ey.performance.android.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
    public Uri uri;
    public boolean requestConfirmation;
    public boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
    {
        this.uri = null;
        this.requestConfirmation = false;
        this.openInApp = false;

        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}
