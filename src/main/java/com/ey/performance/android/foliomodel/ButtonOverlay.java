/*
 * Button overlay model with assets for several button states across orientations and a state
 * transition duration that defaults to 500.
 */
package com.ey.performance.android.foliomodel;

public class ButtonOverlay extends BindableOverlay {
    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeDisabledAsset;
    public int stateTransitionDuration = 500;
    
    public ButtonOverlay(String id)
    {
        super(id);
    }
}
