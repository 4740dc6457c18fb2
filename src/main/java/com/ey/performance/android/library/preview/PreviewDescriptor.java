/*
 * Identifies one preview request as a folio, an orientation and a pixel size derived from the
 * requested width. Two descriptors are equal when folio, orientation and width match.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;

public class PreviewDescriptor {
    public final Folio folio;
    public final Dimension dimensions;
    public final Orientation orientation;
    
    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;
        
        // Zero and negative widths are rejected before any dimensions are computed.
        if (width <= 0)
        {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }
        
        final TargetDimension  td = folio.getTargetDimensions();
        if (td != null)
        {
            // The height scales the folio's wide dimension by the same factor that maps its narrow
            // dimension to the requested width. Example: narrow 768, wide 1024 and width 384 give
            // a ratio of 2.0 and a height of 512.
            final double aspectRatio = (double) td.narrowDimension / (double) width;
            final int wide = (int) ((double) td.wideDimension / aspectRatio);
            dimensions = new Dimension(width, wide);
        }
        // If no target dimensions exist, fall back to a fixed aspect ratio
        else
        {
            // Example: width 300 gives 533.1, which is truncated to 533.
            int height = (int) (width * 1.777);
            dimensions = new Dimension(width, height);
        }
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean retval = false;
        
        if (o != null)
        {
            if (o == this)
            {
                retval = true;
            }
            else if (o instanceof PreviewDescriptor)
            {
                final PreviewDescriptor pd = (PreviewDescriptor) o;
                retval = pd.folio.equals(this.folio) && pd.orientation.equals(this.orientation) && pd.dimensions.width == this.dimensions.width;
            }
        }
        
        return retval;
    }
    
    @Override
    public int hashCode()
    {
        // Because + binds tighter than <<, this computes ((folio hash << 2) + orientation hash) <<
        // 2 and then adds the dimensions hash.
        return ((this.folio.hashCode() << 2) + this.orientation.hashCode() << 2) + this.dimensions.hashCode();
    }
    
    @Override
    public String toString()
    {
        return this.folio.getMagazineTitle() + ", " + this.orientation.toString() + ", " + this.dimensions.toString();
    }
}
