/*
 * Builds each kind of library operation in a fixed order. It constructs the operation with its
 * arguments and assigns the caller's id where the method takes one. It then lets the application
 * ObjectGraph inject the operation's @Inject fields, runs postConstruct, and for some kinds sets
 * the folio or section last. Overloads without an id pass null, and
 * OperationManager.registerOperation gives a generated id to any operation whose id is null. The
 * graph is the only shared state, and each call returns a new operation.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioPart;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.Section;
import com.ey.performance.android.purchasing.PurchasingActivity;
import com.ey.performance.android.purchasing.PurchasingService;
import com.ey.performance.android.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates instances of operations.
 */
@Singleton
public class OperationFactory
{
	// ------------------------------------------------------------- private properties ------------------------------------------
	
	@Inject
	ObjectGraph                 _applicationGraph;
	
	// ------------------------------------------------------------- constructor ------------------------------------------
	
	@Inject
	public OperationFactory()
	{
		
	}
	
	// ------------------------------------------------------------- public methods ------------------------------------------
	
	public LibraryUpdate createUpdate(String id, LibraryModel model)
	{
		// The model goes into the constructor, so it is available before injection and
		// postConstruct run.
		LibraryUpdate libraryUpdate = new LibraryUpdate(model);
		
		libraryUpdate.setId(id);
		
		// Injection comes before postConstruct so the injected fields are already set when
		// postConstruct runs; every method here keeps this order.
		_applicationGraph.inject(libraryUpdate);
		
		libraryUpdate.postConstruct();
		
		return(libraryUpdate);
	}	
	
	public GetFolioInfo createGetFolioInfo(String id, String sharedToken, LibraryModel model)
	{
		GetFolioInfo getFolioInfo = new GetFolioInfo(model, sharedToken);
		
		getFolioInfo.setId(id);
		
		_applicationGraph.inject(getFolioInfo);
		
		getFolioInfo.postConstruct();
		
		return(getFolioInfo);
	}
	
	public LibraryUpdate createUpdate(LibraryModel model)
	{
		// A null id leaves id assignment to OperationManager.registerOperation, which draws a
		// generated value when the id is null.
		return(createUpdate(null, model));
	}
	
	
	public SignIn createSignIn(String id, String phoneNumber, String password, String gcmIdentifier)
	{
		SignIn out = new SignIn(phoneNumber, password, gcmIdentifier);
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public SignIn createSignIn(String phoneNumber, String password, String gcmIdentifier)
	{
		return(createSignIn(null, phoneNumber, password, gcmIdentifier));
	}
	
	
	public SignOut createSignOut(String id)
	{
		SignOut out = new SignOut();
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public SignOut createSignOut()
	{
		return(createSignOut(null));
	}
	
	
	/**
	 * Unlike most creators, this one takes no id and never calls setId, so the operation keeps
	 * whatever id its own constructor leaves.
	 */
	public Subscribe createSubscribe(LibraryModel model, String epubUrl, PurchasingService.PurchaseResponse response)
	{
		Subscribe out = new Subscribe(model, epubUrl, response);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public FolioDownload createFolioDownload(String id, Folio folio)
	{
		FolioDownload out = new FolioDownload();
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		// The folio is set only after postConstruct, so postConstruct runs with no folio assigned;
		// FolioUpdate and FolioArchive follow the same order.
		out.setFolio(folio);
		
		return(out);
	}
	
	
	public FolioDownload createFolioDownload(Folio folio)
	{
		return(createFolioDownload(null, folio));
	}
	
	
	public FolioUpdate createFolioUpdate(Folio folio)
	{
		return(createFolioUpdate(null, folio));
	}
	
	
	public FolioUpdate createFolioUpdate(String id, Folio folio)
	{
		FolioUpdate out = new FolioUpdate();
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		out.setFolio(folio);
		
		return(out);
	}
	
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity)
	{
		return(createFolioPurchase(null, folio, activity));
	}
	
	
	public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity)
	{
		FolioPurchase out = new FolioPurchase(folio, activity);
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	/**
	 * No id is taken or set here; RegisterReceipt.postConstruct makes the given folio the
	 * operation's owner.
	 */
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
	{
		RegisterReceipt out = new RegisterReceipt(folio, receipt);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public FolioArchive createFolioArchive(Folio folio)
	{
		return(createFolioArchive(null, folio));
	}
	
	
	public FolioArchive createFolioArchive(String id, Folio folio)
	{
		FolioArchive out = new FolioArchive();
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		out.setFolio(folio);
		
		return(out);
	}
	
	
	/**
	 * The orientation, width and height go to the constructor unchanged; width and height are not
	 * range-checked here.
	 */
	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height)
	{
		LoadPreview out = new LoadPreview(folio, orientation, width, height);
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public ViewFolio createViewFolio(String id, Folio folio)
	{
		ViewFolio out = new ViewFolio(folio);
		
		out.setId(id);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	/**
	 * The section is attached after postConstruct, as folios are in the download methods above;
	 * SectionUpdate below does the same, and neither method takes an id.
	 */
	public SectionDownload createSectionDownload(Section section)
	{
		SectionDownload out = new SectionDownload();
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		out.setSection(section);
		
		return(out);
	}
	
	
	public SectionUpdate createSectionUpdate(Section section)
	{
		SectionUpdate out = new SectionUpdate();
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		out.setSection(section);
		
		return(out);
	}
	
	
	/**
	 * Here the part is a constructor argument, unlike the folio and section setters used by the
	 * download and update methods.
	 */
	public PartDownload createPartDownload(FolioPart<?> part)
	{
		PartDownload out = new PartDownload(part);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	/**
	 * partId is passed to the operation unchecked, along with the parent folio.
	 */
	public FolioParse createFolioParse(Folio folioParent, int partId)
	{
		FolioParse out = new FolioParse(folioParent, partId);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
	
	
	public ArticleParse createArticleParse(Article articleParent, boolean isRightBinding)
	{
		ArticleParse out = new ArticleParse(articleParent, isRightBinding);
		
		_applicationGraph.inject(out);
		
		out.postConstruct();
		
		return(out);
	}
}
