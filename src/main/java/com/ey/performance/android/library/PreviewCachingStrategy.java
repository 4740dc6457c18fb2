/*
 * Keeps the preview provider's in-memory and on-disk caches matched to the part of a CoverGridView
 * near the screen. Each adapter item is a row holding a list of folios. updateCachingWindows
 * gathers the folios in rows within 8 of the visible range for memory and within 500 for disk, and
 * hands each list to the FolioPreviewProvider. Scroll callbacks recompute the windows as the first
 * visible row moves, and layout changes clear the stored positions so both windows are rebuilt.
 */
package com.ey.performance.android.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
    private final CoverGridView _view;
    private final FolioPreviewProvider _previewProvider;

    public PreviewCachingStrategy(CoverGridView folioGallery, FolioPreviewProvider previewProvider)
    {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        // Attach to the view and observe changes
        _view = folioGallery;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // not used
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * First visible row at the last memory and disk updates; -1 means none yet and forces the next
     * update.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // An empty view or adapter leaves the caches as they are.
        if (visibleItemCount > 0 && totalItemCount > 0)
        {
            // Update the in-memory caching window
            if (_lastMemoryUpdatePosition != firstVisibleItem)
            {
                // Example: first visible row 20, 5 rows visible and 30 total give lower 12 and
                // upper 20+5-1+8 = 32, clamped to 29, so rows 12 to 29 are cached in memory.
                int lowerCacheLimit = firstVisibleItem - 8;
                lowerCacheLimit = Math.max(0,  lowerCacheLimit);

                int upperCacheLimit = firstVisibleItem + visibleItemCount - 1 + 8;
                upperCacheLimit = Math.min(upperCacheLimit, totalItemCount - 1);
                upperCacheLimit = Math.max(0, upperCacheLimit);

                List<Folio> folios = new ArrayList<Folio>(upperCacheLimit - lowerCacheLimit + 1);
                for (int i = lowerCacheLimit; i <= upperCacheLimit; i++)
                {
                    // Each adapter item must be a List of Folio or this cast throws; null rows are
                    // skipped.
                    List<Folio> folioAtPosition = (List<Folio>)_view.getItemAtPosition(i);
                    if (folioAtPosition != null) {
                        folios.addAll(folioAtPosition);
                    }
                }

                _previewProvider.setFoliosToCacheInMemory(folios);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", lowerCacheLimit, upperCacheLimit);

                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // Update the on-disk caching window
            if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= 250)
            {
                // The disk window is rebuilt only on the first pass or once the first visible row
                // has moved at least 250 rows from the last rebuild. For example, scrolling from 0
                // to 249 keeps the window, and reaching 250 rebuilds it.
                int lowerCacheLimit = firstVisibleItem - 500;
                lowerCacheLimit = Math.max(0,  lowerCacheLimit);

                int upperCacheLimit = firstVisibleItem + visibleItemCount - 1 + 500;
                upperCacheLimit = Math.min(upperCacheLimit, totalItemCount - 1);
                upperCacheLimit = Math.max(0, upperCacheLimit);

                List<Folio> folios = new ArrayList<Folio>(upperCacheLimit - lowerCacheLimit + 1);
                for (int i = lowerCacheLimit; i <= upperCacheLimit; i++)
                {
                    List<Folio> folioAtPosition = (List<Folio>)_view.getItemAtPosition(i);
                    if (folioAtPosition != null) {
                        folios.addAll(folioAtPosition);
                    }
                }

                _previewProvider.setFoliosToCacheOnDisk(folios);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", lowerCacheLimit, upperCacheLimit);

                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }
    }

    private void invalidateCurrentCachingWindow()
    {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // In an AdapterView with no children, the last position is one below the first, which
        // gives 0 and skips the update.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
        if (visibleItemCount > 0)
        {
            // Resetting both markers forces both windows to be rebuilt even when the first visible
            // row hasn't changed, since the update checks compare against these markers.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
