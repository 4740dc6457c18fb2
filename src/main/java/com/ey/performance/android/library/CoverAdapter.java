/*
 * Feeds folios to a ListView as rows of covers. Each adapter position is one row of _numColumns
 * folios, drawn by a CoverGroup. The list is replaced when the view model's changed signal fires,
 * and the owning grid sets the column count. Filtering only asks the view model to recompute, so
 * any new data arrives through that same signal path.
 */
package com.ey.performance.android.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.ey.performance.android.library.model.LibraryViewModel;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.library.preview.PreviewLoadPriority;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {

	private final Activity _activity;
	private final Signal.Handler<Void> _changeHandler;

	// The vertical spacing between CoverViews. This value will be applied to the bottom of the
	// view.
	private int _verticalSpacing;
	// The horizontal spacing between CoverViews, also used as the left and right padding of each
	// row.
	private int _horizontalSpacing;
	private int _numColumns;
	private List<Folio> _folioList = null;
	
	private LibraryViewModel _libraryViewModel;
	private CoverFilter _coverFilter = null;
	
	/**
	 * One generator, with the IN_VIEW load reason, shared by every CoverGroup this adapter
	 * creates.
	 */
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

	FolioPreviewProvider _previewProvider;
	
	public CoverAdapter(final Activity activity, LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList) {
		super();
		
		_numColumns = 1;
		_previewProvider = previewProvider;
		_activity = activity;
		_folioList = folioList;
		_libraryViewModel = libraryViewModel;
		
    	_changeHandler = new Signal.Handler<Void>() {
    		@Override
    		public void onDispatch(Void value) {      		            	
					// The signal may fire off the UI thread, for example from a filter's worker
					// thread, so setFolioList switches to the UI thread before touching the list.
					setFolioList(libraryViewModel.getDisplayableFolios());
    		}
    	};
    	
    	libraryViewModel.getChangedSignal().add(_changeHandler);
    	
    	_loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
	}

	public void setNumColumns(int count) {
		// Zero, negative and unchanged counts are ignored, so repeated measure passes do not
		// trigger a refresh each time.
		if (count > 0 && _numColumns != count) {
			_numColumns = count;
			notifyDataSetChanged();
		}
	}
	
	public void setSpacing(int horizontal, int vertical) {
		// No notifyDataSetChanged here: new spacing only reaches CoverGroups built after this
		// call.
		_verticalSpacing = vertical;
		_horizontalSpacing = horizontal;
	}
	
	@Override
	public int getCount() {
		// Rows round up: 7 folios in 3 columns gives ceil(7/3) = 3 rows, the last one holding a
		// single folio; a null list counts as 0.
		int count = _folioList == null ? 0 : ((int) Math.ceil((double)_folioList.size() / _numColumns));
		return count;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the list of Folios shown in the row
		int start = position * _numColumns;
		int end = Math.min(start + _numColumns, _folioList.size());
		return _folioList == null ? null : _folioList.subList(start, end);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View reuseView, ViewGroup parent) {
		CoverGroup group;
		// A recycled row is reused only when its column count matches, because a CoverGroup's
		// covers are fixed when it is built.
		if (reuseView instanceof CoverGroup
				&& ((CoverGroup) reuseView).getNumColumns() == _numColumns) {
			group = (CoverGroup) reuseView;
		} else {
			group = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
		}
		
		for (int col = 0; col < _numColumns; col++) {
			int folioPosition = position * _numColumns + col;
			CoverView coverView = group.getCoverView(col);			
			// With 7 folios and 3 columns, row 2 maps to positions 6, 7 and 8; only 6 exists, so
			// columns 1 and 2 get null.
			if (folioPosition < _folioList.size()) {
				coverView.setFolio(_folioList == null ? null : _folioList
						.get(folioPosition));
			} else {
				// We have fewer Folios than expected. Normally by the last CoverGroup.
				coverView.setFolio(null);
			}

		}

		return group;
	}

	private void setFolioList(final List<Folio> newList) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null lists and lists equal to the current one are skipped, so an unchanged model
				// update causes no refresh.
				if (newList != null && !newList.equals(_folioList)) {
					_folioList = newList;
					notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public Filter getFilter() {
		if (_coverFilter == null) {
			_coverFilter = new CoverFilter();
		}
		return _coverFilter;
	}
	
	private class CoverFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the Filter's worker thread and ignores the constraint; the adapter's list
			// changes only through _changeHandler.
			_libraryViewModel.updateDisplayableFolios();
			// The filter itself is essentially a no-op. The ViewModel function calls update
			// the necessary information in the adapter.
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Just like with the filtering, this is a no-op
		}
	}
}
