/*
 * Lays out one row of covers. The constructor inflates a fixed number of CoverViews that share one
 * load-priority generator. onMeasure splits the width into equal cover widths and sizes the row to
 * its tallest cover plus the vertical spacing. onLayout then places the covers left to right with
 * their bottoms aligned above that spacing. The column count never changes for the life of the
 * group.
 */
package com.ey.performance.android.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ey.performance.android.R;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.library.preview.FolioPreviewProvider;
import com.ey.performance.android.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable-width panel of CoverViews.
 */
public class CoverGroup extends ViewGroup {

	private List<CoverView> _coverViews;
	private int _numColumns;
	private final int _horizontalSpacing;
	private final int _verticalSpacing;
	private final int _paddingLeft;
	private final int _paddingRight;
	private Dimension _coverDimension = new Dimension(0, 0);
	private int _coverWidth = 0;

	private FolioPreviewProvider _previewProvider;

	public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
			PreviewLoadPriority.PreviewLoadPriorityGenerator previewPriorityGenerator, FolioPreviewProvider previewProvider) {
		super(context);
		_numColumns = numColumns;
		// just use ArrayList, since we know the size exactly
		_coverViews = new ArrayList<CoverView>(_numColumns);
		_previewProvider = previewProvider;

		_horizontalSpacing = horizontalSpacing;
		_verticalSpacing = verticalSpacing;
		// Left and right padding both equal the horizontal spacing, so the outer gaps match the
		// gaps between covers.
		_paddingLeft = _horizontalSpacing;
		_paddingRight = _horizontalSpacing;

		CoverView cover;
		for (int col = 0; col < numColumns; col++) {
			cover = (CoverView) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.cover_view, null);

			cover.setLoadPriorityGenerator(previewPriorityGenerator);

			_coverViews.add(cover);
			addView(cover);
		}
	}

	public CoverView getCoverView(int index) {
		return _coverViews.get(index);
	}

	public int getNumColumns() {
		return _numColumns;
	}

	public int getCoverWidth() {
		return _coverWidth;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int x = _paddingLeft;

		for (int col = 0; col < _numColumns; col++) {
			CoverView cover = getCoverView(col);
			cover.layout(x, getMeasuredHeight() - cover.getMeasuredHeight()
					- _verticalSpacing, x + cover.getMeasuredWidth(),
					getMeasuredHeight() - _verticalSpacing);

			// Steps by the computed width rather than each cover's measured width; the two match
			// because onMeasure forces every cover to exactly _coverWidth.
			x += _coverWidth + _horizontalSpacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 1000, spacing 20 and 3 columns give 1000 - 40 - 20 - 20 = 920, and 920 /
		// 3 = 306, with integer division dropping the remainder.
		_coverWidth = ((width - _horizontalSpacing * (_numColumns - 1)
				- _paddingLeft - _paddingRight) / _numColumns);

		if (_coverDimension.width != _coverWidth) {
			_previewProvider.setPortraitWidthToCache(_coverWidth);
		}

		int heightMax = 0;

		for (int col = 0; col < _numColumns; col++) {
			CoverView cover = getCoverView(col);
			cover.setCoverWidth(_coverWidth);
			// forceLayout makes the measure below run again, even if the cover's last measure spec
			// was the same.
			cover.forceLayout();
			// Exact width and unbounded height, so each cover picks its own height for that width.
			cover.measure(
					MeasureSpec.makeMeasureSpec(_coverWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (cover.getMeasuredHeight() > heightMax) {
				heightMax = cover.getMeasuredHeight();
			}
		}

		setMeasuredDimension(width, heightMax + _verticalSpacing);
	}

}
