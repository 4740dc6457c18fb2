/*
 * Builds a PreviewCachingStrategy for a given CoverGridView, handing each new strategy the one
 * FolioPreviewProvider injected into this factory.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory
{
	@Inject	FolioPreviewProvider _folioPreviewProvider;

	public PreviewCachingStrategy create(CoverGridView folioGridView)
	{
		PreviewCachingStrategy cachingStrategy = new PreviewCachingStrategy(folioGridView, _folioPreviewProvider);
		return cachingStrategy;
	}

	@Inject
	public PreviewCachingStrategyFactory()
	{
	}
}
