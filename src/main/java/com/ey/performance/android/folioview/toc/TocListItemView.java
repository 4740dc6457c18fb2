/*
 * Renders one table-of-contents row from an Article: thumbnail, kicker and title, with a highlight
 * background when the list checks it. While attached and holding an article, it listens to the
 * article's change signal and posts a weakly referenced UpdateRunnable that re-reads the article
 * later on the view's thread. setArticle moves the subscription from the old article to the new
 * one, and attach and detach add and remove it again.
 */
package com.ey.performance.android.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable
{
	/**
	 * Resolved once when the class loads, from the application's resources, so MainApplication
	 * must be available before any row class is used.
	 */
	private static final int CHECKED_ITEM_COLOR = MainApplication
			.getApplication().getResources().getColor(R.color.cyan);

	@Inject
	BitmapFactory _bitmapFactory;

	private Article _article = null;
	private boolean _isChecked = false;
	private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> propertyChanges)
		{
			// Every change, whatever its property, schedules a full resync, and the re-read
			// happens later through post rather than inside the dispatch.
			post(new UpdateRunnable(TocListItemView.this));
		}
	};

	public TocListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		((MainApplication) context.getApplicationContext())
				.getApplicationGraph().inject(this);
	}

	public void setArticle(Article article)
	{
		if (article == null)
		{
			throw new IllegalArgumentException("Expected non-null article!");
		}
		// Unsubscribes from the previous article first, so a recycled row stops updating from an
		// article it no longer shows.
		if (_article != null)
		{
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}
		_article = article;
		_article.getChangedSignal().add(_propertyChangedHandler);
		syncWithArticle();
	}

	public Article getArticle()
	{
		return _article;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (_article != null)
		{
			_article.getChangedSignal().add(_propertyChangedHandler);
			syncWithArticle();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Dropping the subscription on detach stops the article's signal from holding this view
		// after it leaves the window.
		if (_article != null)
		{
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}
		super.onDetachedFromWindow();
	}

	private void syncWithArticle()
	{
		// These defaults are used when no article is set: no image and empty texts. A missing
		// thumbnail URI or a null decode result also leaves the image empty.
		Bitmap thumbnail = null;
		String kicker = "";
		String title = "";

		if (_article != null)
		{
			Uri thumbnailUri = _article.getTocThumbnail();
			if (thumbnailUri != null)
			{
				RefCountedBitmap refCountedBitmap = _bitmapFactory
						.decodeFile(thumbnailUri.getPath());
				if (refCountedBitmap != null)
				{
					thumbnail = refCountedBitmap.getBitmap();
				}
			}
			kicker = _article.getKicker();
			title = _article.getTitle();
		}
		((ImageView) findViewById(R.id.list_item_thumbnail))
				.setImageBitmap(thumbnail);
		TextView kickerView = (TextView) findViewById(R.id.list_item_kicker);
		kickerView.setText(kicker);
		kickerView.setContentDescription(kicker);
		TextView titleView = (TextView) findViewById(R.id.list_item_title);
		titleView.setText(title);
		titleView.setContentDescription(title);
	}

	@Override
	public void setChecked(boolean checked)
	{
		// Color 0 is fully transparent, so unchecking clears the highlight.
		setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);
		_isChecked = checked;
	}

	@Override
	public boolean isChecked()
	{
		return _isChecked;
	}

	@Override
	public void toggle()
	{
		setChecked(!_isChecked);
	}

	static class UpdateRunnable implements Runnable
	{
		/**
		 * Held weakly so a queued update does not keep a discarded view alive; run does nothing
		 * once the view has been collected.
		 */
		final WeakReference<TocListItemView> _view;

		public UpdateRunnable(TocListItemView view)
		{
			_view = new WeakReference<>(view);
		}

		@Override
		public void run()
		{
			TocListItemView listItem = _view.get();
			if (listItem != null)
			{
				listItem.syncWithArticle();
			}
		}

	}
}
