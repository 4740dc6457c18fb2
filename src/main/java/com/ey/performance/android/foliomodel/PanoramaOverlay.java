package com.ey.performance.android.foliomodel;

/**
 * <p>Panorama overlay built from six face assets per orientation.</p>
 */
public class PanoramaOverlay extends Overlay {

	//Initial rotation around x, y
	public float rotX = 0.0f, rotY = 0.0f;

    /**
     * @param id The overlay identifier for the overlay.
     */
    public PanoramaOverlay( String id ) {
        super( id );
    }
    
    /**
     * The maximum upward rotation relative to center.
     */
    public float upLimit = 0.0f;
    
    /**
     * The maximum downward rotation relative to center.
     */
    public float downLimit = 0.0f;
    
    /**
     * The maximum leftward rotation relative to center.
     */
    public float leftLimit = 0.0f;
    
    /**
     * The maximum rightward rotation relative to center.
     */
    public float rightLimit = 0.0f;
    
    /**
     * Fixed length of six, one slot per face, filled by index; the slots start null.
     */
    public Asset[] portraitAssets = new Asset[6],
                   landscapeAssets = new Asset[6];
    
    /**
     * Defaults start at 55 within a range of 0 to 100. The rotation limits above default to zero.
     */
    public float initialFieldOfView = 55.0f;
    public float minFieldOfView = 0.0f;
    public float maxFieldOfView = 100.0f;
    
    public boolean useRectilinearFieldOfView = false;
}
