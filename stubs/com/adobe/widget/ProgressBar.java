// Stand-in for com.adobe.widget.ProgressBar, the reader SDK's copy of android.widget.ProgressBar: a plain bar
// (filled part for progress, a sliding segment when indeterminate) set up from R.styleable.ProgressBar.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ey.performance.android.R;

public class ProgressBar extends View
{
	private final Paint _trackPaint = new Paint();
	private final Paint _barPaint = new Paint();
	private final boolean _indeterminateOnly;
	private final int _indeterminateDuration;
	private final int _minHeight;
	private final int _max;
	private int _progress;
	private boolean _indeterminate;

	public ProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.progressBarStyle);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
		_max = Math.max(0, a.getInt(R.styleable.ProgressBar_max, 100));
		_progress = Math.max(0, Math.min(_max, a.getInt(R.styleable.ProgressBar_progress, 0)));
		_indeterminateOnly = a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false);
		_indeterminate = _indeterminateOnly || a.getBoolean(R.styleable.ProgressBar_indeterminate, false);
		_indeterminateDuration = Math.max(1, a.getInt(R.styleable.ProgressBar_indeterminateDuration, 2000));
		_minHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight,
				(int) (4 * getResources().getDisplayMetrics().density));
		a.recycle();
		_trackPaint.setColor(0x40808080);
		_barPaint.setColor(0xFF33B5E5);
	}

	/**
	 * May be called from any thread; the redraw is posted to the UI thread.
	 */
	public synchronized void setProgress(int progress)
	{
		_progress = Math.max(0, Math.min(_max, progress));
		postInvalidate();
	}

	/**
	 * May be called from any thread; ignored when the bar is indeterminate only.
	 */
	public synchronized void setIndeterminate(boolean indeterminate)
	{
		_indeterminate = _indeterminateOnly || indeterminate;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(_minHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		final int left = getPaddingLeft(), top = getPaddingTop();
		final int right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
		final int width = right - left;
		canvas.drawRect(left, top, right, bottom, _trackPaint);
		if (_indeterminate)
		{
			// A segment a third as wide as the bar slides across once per indeterminateDuration.
			final float phase = (SystemClock.uptimeMillis() % _indeterminateDuration) / (float) _indeterminateDuration;
			final float start = left + (width * 4 / 3f) * phase - width / 3f;
			canvas.drawRect(Math.max(left, start), top, Math.min(right, start + width / 3f), bottom, _barPaint);
			if (getVisibility() == VISIBLE)
			{
				postInvalidateDelayed(16);
			}
		}
		else if (_max > 0)
		{
			canvas.drawRect(left, top, left + width * (float) _progress / _max, bottom, _barPaint);
		}
	}
}
