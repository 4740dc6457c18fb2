/*
 * Persists a folio built from a descriptor with one section and two articles, then clears all
 * three DAO object caches so the read-back goes to the database. It then checks the articles'
 * fields, their links back to the folio and section, and the index comparator.
 */
package com.ey.performance.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.model.vo.SectionDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolioPersistenceTest
{
	/**
	 * The section name "main" matches the section descriptor, so each article is linked to that
	 * section.
	 */
	private static ArticleDescriptor article(String id, int index)
	{
		ArticleDescriptor d = new ArticleDescriptor();
		d.id = id;
		d.index = index;
		d.title = "Title " + id;
		d.section = "main";
		return d;
	}

	@Test
	public void folioSectionAndArticlesAreReadBackThroughTheDaos() throws Exception
	{
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "folio1";
		SectionDescriptor section = new SectionDescriptor();
		section.name = "main";
		section.serverVersion = 1;
		descriptor.sectionDescriptors.add(section);
		// Articles are added out of index order: index 1 first, then index 0.
		descriptor.articleDescriptors.add(article("second", 1));
		descriptor.articleDescriptors.add(article("first", 0));
		Folio folio = app.getApplicationGraph().get(FolioFactory.class).createFolio(descriptor);
		folio.persist();

		// All three caches are cleared, so the folio, sections and articles are rebuilt from
		// stored rows.
		Folio.getDao().clearObjectCache();
		Section.getDao().clearObjectCache();
		Article.getDao().clearObjectCache();
		Folio read = Folio.getDao().queryForId(folio.getLocalStorageId());

		List<Article> articles = new ArrayList<Article>(read.getArticles());
		assertEquals(2, articles.size());
		// The articles read back are ordered by index, with "first" (index 0) ahead of "second"
		// (index 1).
		assertEquals("first", articles.get(0).getId());
		assertEquals("Title second", articles.get(1).getTitle());
		assertEquals(1, articles.get(1).getIndex());
		// assertSame requires the loaded articles to refer to the very Folio instance that was
		// queried, and to its section.
		assertSame(read, articles.get(0).getFolio());
		assertSame(read.getSections().get("main"), articles.get(1).getSection());

		// With true, the comparator orders by descending index, so indexes 0 and 1 become 1 and 0.
		Collections.sort(articles, new Folio.ArticleComparatorByIndex(true));
		assertEquals("second", articles.get(0).getId());
		assertEquals("first", articles.get(1).getId());
	}
}
