package com.ey.performance.android.library.preview;

import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;

import java.util.Collection;

public interface PreviewCache extends PreviewProvider {
    
    /**
     * Adds a bitmap representing a preview of the passed {@link Folio} with the given
     * orientation and dimension to the cache. Ensures that only
     * one version of any given permutation of the aforementioned will ever be
     * added.
     * 
     * Retains bitmap.
     */
    public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);
    
    /**
     * Checks if a preview of the exact dimensions has been cached.
     */
    public boolean isCached(PreviewDescriptor descriptor);
    
    /**
     * Ensures the cache only contains previews for the provided foliosToCache.
     */
    public void trimCache(Collection<Folio> foliosToCache) throws InterruptedException;
}
