/*
 * Base for overlays that accept bindings; the bindings list is final and created once per
 * instance, so callers add to it rather than replace it.
 */
package com.ey.performance.android.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
    public BindableOverlay(String id)
    {
        super(id);
    }

    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
}
