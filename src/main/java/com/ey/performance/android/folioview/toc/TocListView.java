/*
 * Displays the current folio's table of contents as a single-choice list and navigates to an
 * article when a row is tapped. The constructor takes the folio from the injected view model,
 * wraps its articles in a TocListAdapter and checks the row of the article in focus.
 * setDrawerLayout lets taps close the drawer and re-syncs the checked row as the drawer starts to
 * open. onDestroy releases the adapter's signal handlers.
 */
package com.ey.performance.android.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.view.FolioDrawerLayout;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;

import javax.inject.Inject;

public class TocListView extends ListView
{
	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	NavigationController _navController;

	@Inject
	FolioViewModel _viewModel;

	private Folio _folio = null;
	private FolioDrawerLayout _drawerLayout = null;
	private final TocListAdapter _adapter;

	public TocListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Injection has to come before the next line, which reads the injected _viewModel.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_folio = _viewModel.getCurrentFolio();
		if (_folio == null)
		{
			throw new IllegalStateException("Folio must be set before creating "
					+ "the ToC");
		}

		_adapter = new TocListAdapter(context, _folio.getArticles(),
				_folio.isRightBinding());

		setAdapter(_adapter);

		setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Reads the article from the row view rather than from the position, because rows
				// are filtered and may be reversed, so they do not match folio indices.
				Article a = ((TocListItemView) view).getArticle();
				_navController.setFolioPosition(a,
						NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
				if (_drawerLayout != null)
				{
					_drawerLayout.closeDrawers();
				}
			}
		});
		setContentDescription(getResources().getString(
				R.string.folio_table_of_contents));
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		/* scroll to the current item without animation */
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	public void setDrawerLayout(FolioDrawerLayout drawerLayout)
	{
		_drawerLayout = drawerLayout;
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener()
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
				switch (newState)
				{
					case 1:
						/* the drawer starts being dragged while still hidden:
						 * select the article that is currently shown */
						if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
						{
							updateSelectedArticle(_folio.getScrollPosition()
									.getFocusIndex());
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onDrawerOpening(int drawerGravity)
			{
				updateSelectedArticle(_folio.getScrollPosition()
						.getFocusIndex());
			}
		});
	}

	private void updateSelectedArticle(int articleIndex)
	{
		Article[] fullArticleList = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(fullArticleList);
		// Clamps the focus index into the folio's range; with ten articles, 12 becomes 9 and -1
		// becomes 0.
		articleIndex = Math.max(0,
				Math.min(fullArticleList.length - 1, articleIndex));
		int selectedId = 0;
		int itemCount = _adapter.getCount();
		Article articleToSelect = fullArticleList[articleIndex];
		// Walks backward past advertisements and hidden articles to the nearest earlier article
		// that is neither; it stops at index 0 even if that article is one of them.
		while ((articleToSelect.isAdvertisement() || articleToSelect
				.hideFromToc()) && articleIndex > 0)
		{
			articleToSelect = fullArticleList[--articleIndex];
		}
		String articleID = articleToSelect.getId();
		// Maps the chosen article to its row by id; if no row matches, selectedId keeps its
		// default of 0 and the first row is checked.
		for (int i = 0; i < itemCount; i++)
		{
			Article a = (Article) _adapter.getItem(i);
			if (a.getId() == articleID)
			{
				selectedId = i;
				break;
			}
		}
		/* if we didn't find the article, just select the first item */
		if (selectedId == itemCount)
		{
			selectedId = 0;
		}

		// In single-choice mode, setItemChecked drives the row's Checkable highlight, and
		// setSelection brings the row into view.
		setItemChecked(selectedId, true);
		setSelection(selectedId);
	}

	public void onDestroy()
	{
		_adapter.onDestroy();
	}
}
