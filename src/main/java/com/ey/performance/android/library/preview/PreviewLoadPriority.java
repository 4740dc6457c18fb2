/*
 * Orders preview loads first by reason, in the enum's declaration order, then by a tiebreaker
 * drawn from one counter shared by every generator. Among loads with the same reason, the one
 * generated earlier compares lower.
 */
package com.ey.performance.android.library.preview;

import java.util.concurrent.atomic.AtomicLong;

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> 
{
    /**
     * Incremented atomically for each priority generated, so no two generated priorities share a
     * tiebreaker.
     */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    public static class PreviewLoadPriorityGenerator {
        
        private final LoadReason _reason;
        
        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }
    
    public enum LoadReason
    {
        /**
         * Declaration order drives compareTo: IN_VIEW compares below MEMORY_PRE_CACHE, which
         * compares below DISK_PRE_CACHE.
         */
        IN_VIEW, MEMORY_PRE_CACHE, DISK_PRE_CACHE;
    }
    
    private final Long _tiebreaker;

    private final LoadReason _reason;

    @Override
    public int compareTo(PreviewLoadPriority another) {
        
        // A null argument is reported as an IllegalArgumentException rather than a
        // NullPointerException.
        if (another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }
        
        final int reasonResult = _reason.compareTo(another._reason);
        final int retval;
        
        if (reasonResult == 0) {
            retval = _tiebreaker.compareTo(another._tiebreaker);
        } else {
            retval = reasonResult;
        }
        
        return retval;
    }
    
    @Override
    public String toString()
    {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }
    
    PreviewLoadPriority(LoadReason reason, Long tiebreaker)
    {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }
    
    private static Long getLowestPriorityTiebreaker()
    {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }
}
