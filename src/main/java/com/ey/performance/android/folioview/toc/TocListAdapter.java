/*
 * Adapts a signaling list of articles for a ListView. It shows only the articles not hidden from
 * the table of contents, reversed for right-bound folios. Add, remove and reorder signals on the
 * list, and change signals on any article touching a listed property, all lead to the shared
 * update runnable, which rebuilds _filteredArticles and then calls notifyDataSetChanged. onDestroy
 * must be called to detach the handlers that the constructor and each rebuild register.
 */
package com.ey.performance.android.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.collection.SignalingList;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter
{

	/**
	 * Property names whose change can alter a row's text or image, or whether the article is
	 * listed at all; changes to any other property are ignored.
	 */
	private static final String[] DATA_SET_CHANGE_PROPERTIES =
	{ "title", "kicker", "tocThumbnail", "hideFromToc" };

	@Inject
	ThreadUtils _threadUtils;

	private final SignalingList<Article> _articles;
	private final boolean _isRightBinding;
	private final List<Article> _filteredArticles = new ArrayList<>();
	private final List<Article> _subscribedArticles = new ArrayList<>();
	private final LayoutInflater _layoutInflater;
	private final Runnable _updateArticlesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};
	private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>()
	{
		@Override
		public void onDispatch(List<Article> list)
		{
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
		}
	};
	/**
	 * Scans a batch and returns after the first match, so one batch posts at most one refresh; for
	 * example, a batch naming "page" and then "title" posts once, on "title".
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> propertyChanges)
		{
			/* only trigger the update new list of articles if some of the
			 * properties that make an article appear in the data source have
			 * changed */
			for (PropertyChange<Article> pc : propertyChanges)
			{
				String s = pc.getPropertyName();
				for (String p : DATA_SET_CHANGE_PROPERTIES)
				{
					if (p.equals(s))
					{
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0L,
								true);
						return;
					}
				}
			}
		}
	};

	public TocListAdapter(Context context, SignalingList<Article> articles,
			boolean isRightBinding)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Expected a non-null context.");
		}
		if (articles == null)
		{
			throw new IllegalArgumentException(
					"Expected a non-null list of articles.");
		}
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_articles = articles;
		_layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = isRightBinding;

		articles.getAddSignal().add(_articleListChangeHandler);
		articles.getRemoveSignal().add(_articleListChangeHandler);
		articles.getReorderSignal().add(_articleListChangeHandler);

		// Builds the initial rows directly instead of posting, so getCount is already correct when
		// the constructor returns.
		updateFilteredArticles();
	}

	/**
	 * Unregisters from the list and from every article it has subscribed to.
	 */
	public void onDestroy()
	{
		// Removes the change handler from both the articles now in the list and those recorded at
		// the last rebuild, so articles removed since then are released too.
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);
		Article[] articleArray = new Article[_articles.size()];
		_articles.toArray(articleArray);
		for (Article article : articleArray)
		{
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		for (Article article : _subscribedArticles)
		{
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();
	}

	@Override
	public int getCount()
	{
		return _filteredArticles.size();
	}

	@Override
	public Object getItem(int i)
	{
		// Valid indices run from 0 to size-1; with an empty filtered list every index throws.
		if ((i < 0) || (i > (_filteredArticles.size() - 1)))
		{
			throw new IllegalArgumentException(
					"Requested item that doesn't exist!");
		}
		return _filteredArticles.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		if ((i < 0) || (i > (_filteredArticles.size() - 1)))
		{
			throw new IllegalArgumentException(
					"Requested id for item that doesn't exist!");
		}
		// The id is simply the row position, so ids shift whenever the list is rebuilt or
		// reversed.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		TocListItemView itemView = null;
		if (view != null)
		{
			itemView = (TocListItemView) view;
		}
		else
		{
			// A fresh row is inflated from list_item and cast, so that layout's root must be a
			// TocListItemView, as must any recycled view passed in.
			itemView = (TocListItemView) _layoutInflater.inflate(
					R.layout.list_item, viewGroup, false);
		}
		itemView.setArticle(_filteredArticles.get(i));
		return itemView;
	}

	private void updateFilteredArticles()
	{
		_filteredArticles.clear();
		// Detaches from every previously subscribed article before resubscribing, so no article
		// collects duplicate handlers across rebuilds.
		for (Article a : _subscribedArticles)
		{
			a.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();
		Article[] articleArray = new Article[_articles.size()];
		_articles.toArray(articleArray);
		for (Article a : articleArray)
		{
			// Hidden articles are subscribed too, so a change to hideFromToc on a hidden article
			// still triggers the rebuild that lists it again.
			a.getChangedSignal().add(_articleChangeHandler);
			_subscribedArticles.add(a);
			/* only add items that are not hidden from the ToC */
			if (!a.hideFromToc())
			{
				_filteredArticles.add(a);
			}
		}
		/* reverse the list for right bound folios to account for the page
		 * order being right-to-left instead of left-to-right */
		if (_isRightBinding)
		{
			// Applied after filtering; for example, visible articles A, B and C become rows C, B
			// and A.
			Collections.reverse(_filteredArticles);
		}
	}

}
