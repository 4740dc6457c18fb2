/*
 * Opens one folio as an operation: doWork passes the folio given at construction to the injected
 * FolioOpenController, and postConstruct makes that folio the operation's owner.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.library.FolioOpenController;
import com.ey.performance.android.model.Folio;

import javax.inject.Inject;

/**
 * 	An {@link Operation} for viewing an {@link Folio}.
 *
 */
public class ViewFolio extends Operation<Void>
{
	Folio _folio;
	@Inject FolioOpenController _folioOpenController;
	
	protected ViewFolio(final Folio folio)
	{
		super(false);
		_folio = folio;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		_folioOpenController.openFolio(_folio);
	}
}
