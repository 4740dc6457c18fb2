/*
 * Fetches a folio's preview for one orientation from the distribution service and scales it to the
 * descriptor's width and height, blocking the calling thread during the download. It returns null
 * when the download yields nothing, and otherwise a bitmap at the requested size.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {
    
    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;
    
    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor pd) throws InterruptedException {
        
        final Folio folio = pd.folio;
        final Orientation orientation = pd.orientation;
        final int width = pd.dimensions.width;
        final int height = pd.dimensions.height;
        
        RefCountedBitmap bitmapRef = null;
        final RefCountedBitmap downloadedBitmap;
        
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), pd);
        
        downloadedBitmap = _distributionService.getLibraryPreview(folio, orientation);
        
        if (downloadedBitmap != null)
        {
            bitmapRef = _bitmapFactory.createScaledBitmap(downloadedBitmap, width, height);
            // When scaling produced a new bitmap, the downloaded one is no longer needed and its
            // reference is released. When the factory returned the same object, that reference
            // becomes the result and is kept.
            if (bitmapRef != downloadedBitmap)
            {
                downloadedBitmap.release();
            }
            
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), pd);
        }
        else
        {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), pd);
        }
        
        // Stays null when the download returned nothing.
        return bitmapRef;
    }

}
