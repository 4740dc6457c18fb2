/*
 * Injectable singleton that creates the main views: a 2D scroll view and a drawer-based folio view
 * inflated from layout resources, and an article view built directly. Each call returns a new,
 * unattached view for the caller to add to a parent.
 */
package com.ey.performance.android.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.ey.performance.android.R;
import com.ey.performance.android.folioview.toc.TocListView;
import com.ey.performance.android.folioview.view.ArticleView;
import com.ey.performance.android.folioview.view.FolioDrawerLayout;
import com.ey.performance.android.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {
	
	@Inject public ViewFactory() {}

	public ScrollView2D createScrollView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout params of the XML root are not applied until
		// the view is added to a parent.
		return (ScrollView2D) inflater.inflate(R.layout.scroll_view, null);
	}

	public ArticleView createArticleView(Context context) {
		return new ArticleView(context);
	}

	public FolioDrawerLayout createFolioView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FolioDrawerLayout folioView = (FolioDrawerLayout) inflater.inflate(
				R.layout.folio_view, null);
		// findViewById returns null when the layout has no view with that id, and the following
		// call would then throw.
		TocListView toclistView = (TocListView) folioView
				.findViewById(R.id.folio_toc_list_view);
		// Links the table-of-contents list to the drawer that encloses it, before the folio view
		// is returned.
		toclistView.setDrawerLayout(folioView);

		return folioView;
	}

}
