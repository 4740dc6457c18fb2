/*
 * Keeps decoded folio previews in memory, grouped by folio id, with each entry tagged by
 * orientation, pixel size and the folio's preview version for that orientation. A lookup hits only
 * when all four match the descriptor, so once a folio's preview version changes, its old entries
 * stop matching. The cache holds one reference on each bitmap it stores and releases it when a
 * newer version displaces the entry or the folio is trimmed. Every public method locks the
 * instance, so the map and its lists are only touched under that lock.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class MemoryPreviewCache implements PreviewCache {
    
    /**
     * Maps a folio id to all entries cached for it; a list is created on the first insert for that
     * id and removed only by trimming.
     */
    private final HashMap<String,List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String,List<CacheEntry>>();
    
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor pd) {
        RefCountedBitmap preview = null;
        final Folio folio = pd.folio;
        final Orientation orientation = pd.orientation;
        final int width = pd.dimensions.width;
        final int height = pd.dimensions.height;
        // The version is read from the folio at lookup time, so entries cached under an older
        // portrait or landscape version no longer match.
        final int version = pd.orientation == Orientation.PORTRAIT ? pd.folio.getPortraitPreviewVersion() : pd.folio.getLandscapePreviewVersion();
        
        final List<CacheEntry> list = _folioIdToCacheEntries.get(folio.getId());
        if (list != null)
        {
            for (CacheEntry entry : list)
            {
                if (entry.width == width && entry.height == height && entry.orientation == orientation && entry.version == version)
                {
                    // Returns the same reference the cache holds; no retain is taken here.
                    preview = entry.bitmapRefCounter;
                    break;
                }
            }
        }
        
        return preview;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor pd) {
        
        final Folio folio = pd.folio;
        final Orientation orientation = pd.orientation;
        final int width = pd.dimensions.width;
        final int height = pd.dimensions.height;
        final int version = pd.orientation == Orientation.PORTRAIT ? pd.folio.getPortraitPreviewVersion() : pd.folio.getLandscapePreviewVersion();
        final String id = folio.getId();
        final List<CacheEntry> newList;
        
        boolean foundIdenticalEntry = false;
        
        final List<CacheEntry> existingList = _folioIdToCacheEntries.get(id);
        if (existingList != null)
        {
            for (CacheEntry existingEntry : existingList)
            {
                final boolean identicalEntry = height == existingEntry.height && width == existingEntry.width && orientation == existingEntry.orientation && version == existingEntry.version;
                
                // Skip adding a duplicate of an entry that is already cached
                if (identicalEntry)
                {
                    foundIdenticalEntry = true;
                    break;
                }
            }
            
            newList = existingList;
        }
        else
        {
            // A folio seen for the first time gets its list registered in the map at once, and the
            // new entry is added to this same list below.
            newList = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(id, newList);
        }
        
        if (!foundIdenticalEntry)
        {
            // The cache takes its own reference, which is released when the folio is trimmed or the
            // entry is replaced by a newer preview version.
            bitmap.retain();
            // Entries of another preview version for this orientation can no longer be matched.
            final Iterator<CacheEntry> iterator = newList.iterator();
            while (iterator.hasNext())
            {
                final CacheEntry staleEntry = iterator.next();
                // Only entries of the same orientation with a different version are evicted, so
                // other sizes of the current version and all entries of the other orientation
                // stay. Example: with portrait version 3 cached at 300x533, caching portrait
                // version 4 at 300x533 drops and releases the version 3 entry but keeps any
                // landscape entry.
                if (staleEntry.orientation == orientation && staleEntry.version != version)
                {
                    iterator.remove();
                    staleEntry.bitmapRefCounter.release();
                }
            }
            newList.add(new CacheEntry(bitmap, orientation, width, height, version));
        }
        
        // Returns true in every case, including when an identical entry was already cached and
        // nothing was added.
        return true;
    }
    
    @Override
    public synchronized boolean isCached(final PreviewDescriptor descriptor)
    {
        return getPreview(descriptor) != null;
    }
    
    @Override
    public synchronized void trimCache(Collection<Folio> foliosToCache) {
        
        // Construct a lookup set for folio ids to keep
        final Set<String> folioIdsToKeep = new HashSet<String>(foliosToCache.size());
        for (Folio folio : foliosToCache) {
            folioIdsToKeep.add(folio.getId());
        }
        
        // Go through ids in the cache and see which ones aren't in the lookup set, add them to a list to delete
        final List<String> foliosToTrim = new ArrayList<String>();
        // Ids are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would throw a ConcurrentModificationException.
        for (String folioId : _folioIdToCacheEntries.keySet()) {
            if (!folioIdsToKeep.contains(folioId)) {
                foliosToTrim.add(folioId);
            }
        }
        
        // Delete the folio ids per the list
        for (String folioToTrim : foliosToTrim) {
            uncachePreviewsByFolioId(folioToTrim);
        }
    }
    
    private synchronized void uncachePreviewsByFolioId(final String folioId) {
        // Drops the folio's whole list and releases the cache's reference on each bitmap in it; an
        // id with no list is ignored.
        final List<CacheEntry> list = _folioIdToCacheEntries.remove(folioId);
        if (list != null) {
            for (final CacheEntry cacheEntry : list) {
                cacheEntry.bitmapRefCounter.release();
            }
        }
    }
    
    /**
     * Immutable record of one cached bitmap and the key fields it is matched on.
     */
    private static class CacheEntry
    {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;
        
        CacheEntry(RefCountedBitmap refCountedBitmap, Orientation orientation, int width, int height, int version)
        {
            this.bitmapRefCounter = refCountedBitmap;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
    
}
