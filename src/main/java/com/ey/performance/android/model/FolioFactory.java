/*
 * Builds folios, articles, other folio parts, sections and subscriptions, each in the same three
 * steps: construct it from its descriptor or receipt, inject its fields from the application
 * object graph, then call postConstruct. Articles, other parts and sections receive their parent
 * folio, while a folio receives this factory itself. The class is a singleton, so every caller
 * shares the same graph reference.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.model.vo.SectionDescriptor;
import com.ey.performance.android.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
	
	@Inject ObjectGraph applicationGraph;

	@Inject public FolioFactory() { 
		// required for Dagger
	}
	
	public Folio createFolio(FolioDescriptor descriptor) {
		Folio folio = new Folio(descriptor, this);
		// Injection comes before postConstruct so that postConstruct can rely on the injected
		// fields.
		applicationGraph.inject(folio);
		folio.postConstruct();
		
		return folio;
	}
	
	public Article createArticle(ArticleDescriptor descriptor, Folio folio){
		Article article = new Article(descriptor, folio);
		applicationGraph.inject(article);
		article.postConstruct();
		
		return article;
	}
	
	public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folio){
		OtherFolioPart otherPart = new OtherFolioPart(descriptor, folio);
		applicationGraph.inject(otherPart);
		otherPart.postConstruct();


		return otherPart;
	}

	public Section createSection(SectionDescriptor sectionDescriptor, Folio folio) {
		Section section = new Section(sectionDescriptor, folio);
		applicationGraph.inject(section);
		section.postConstruct();
		return section;
	}
	
	public Subscription createSubscription(Receipt receipt) {
		Subscription subscription = new Subscription(receipt);
		applicationGraph.inject(subscription);
		subscription.postConstruct();
		return subscription;
	}
	
}
