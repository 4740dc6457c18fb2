/*
 * Keeps a sorted, filtered list of library folios for display and signals listeners when that list
 * changes. The list is rebuilt by updateDisplayableFolios, either directly or on the background
 * executor after a library update or sign-out operation finishes without error. A rebuild reads
 * the library's folios, drops those that fail the visibility rules or the text filter, and sorts
 * newest first with _folioComparator. It replaces the list and dispatches the changed signal only
 * when the result differs. The filter text is set separately and takes effect on the next rebuild.
 */
package com.ey.performance.android.library.model;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.operation.FolioArchive;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioDownloadProgress;
import com.ey.performance.android.library.operation.LibraryUpdate;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationManager;
import com.ey.performance.android.library.operation.SignOut;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.RenditionUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {

	/**
	 * Dispatched with null each time the displayable list is replaced; listeners then read
	 * getDisplayableFolios.
	 */
	private final SignalFactory.SignalImpl<Void> _changedSignal;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	RenditionUtils _renditionUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	OperationManager _operationManager;

	private List<Folio> _displayableFolios = null;
	private String _filterConstraint = null;

	/**
	 * Watches the library model's property changes. When the current state-changing operation
	 * becomes a LibraryUpdate or SignOut, it subscribes once to that operation's work-done signal
	 * so the list is rebuilt after the operation completes.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changeDetails) {
			for (PropertyChange<LibraryModel> details : changeDetails) {

				if (details.getPropertyName().equals("currentStateChangingOperation")) {
					Operation currentScanOperation =_libraryModel.getCurrentStateChangingOperation();
					if (currentScanOperation instanceof LibraryUpdate || currentScanOperation instanceof SignOut) {
						currentScanOperation.getWorkDoneSignal().addOnce(_updateDoneHandler);
					}
				}
			}
		}
	};

	/**
	 * Rebuilds asynchronously only when the finished operation carries no throwable, so a failed
	 * update leaves the current list in place.
	 */
	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> scanOperation) {
			// Only update the library if the scan op succeeded.
			if(scanOperation.getThrowable() == null) {
				updateDisplayableFoliosAsync();
			}
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> folioDownloadOperation) {
		}
	};

	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> folioArchiveOperation) {
		}
	};

	/**
	 * Reacts to operations added to the operation manager, inspecting only the first entry of the
	 * dispatched list, and registers the matching removal handler for downloads and archives.
	 */
	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
		@Override
		public void onDispatch(List<Operation<?>> operations) {
			Operation<?> operation = operations.get(0);
			if (operation != null) {
				if (operation instanceof FolioDownload) {
					FolioDownload folioDownload = (FolioDownload) operation;
					// Watch for the download being removed
					folioDownload.getRemovedSignal().add(_folioDownloadDoneHandler);
				} else if (operation instanceof FolioArchive) {
					FolioArchive folioArchive = (FolioArchive) operation;
					// Watch for the archive being removed
					folioArchive.getRemovedSignal().add(_folioArchiveDoneHandler);
				}
			}
		}
	};

	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel){
        // Field injection must run first because the next line dereferences _operationManager,
        // which only injection fills.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		_operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

		_changedSignal = signalFactory.createSignal();
		// The subscription goes through the constructor's libraryModel argument, not the injected
		// _libraryModel field.
		libraryModel.getChangedSignal().add(_changeHandler);
	}

	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * Update library list in the background.
	 */
	public void updateDisplayableFoliosAsync() {
		// Runs the rebuild on the background executor, so the changed signal is dispatched from
		// that thread rather than the caller's.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				updateDisplayableFolios();
			}
		});
	}

	/**
	 * Update the list of displayed Folios based on the constraints.
     */
	public void updateDisplayableFolios() {
		// The constraint is read once through the synchronized getter, so a whole pass filters
		// with one value even if setFilterConstraint is called meanwhile.
		CharSequence filterConstraint = getFilterConstraint();
		// Copies the model's folios into a new list so that removals do not touch the model's map.
		List<Folio> matchingFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());
		Iterator<Folio> iterator = matchingFolios.iterator();
		while (iterator.hasNext()) {
			Folio folio = (Folio) iterator.next();
			// In content-viewer mode a folio stays only if it is free or viewable, and it also
			// matches the filter.
			if (_settingsService.isAdobeContentViewer()) {
				if ((!folio.isFree() && !folio.isViewable()) || !folioMatchesConstraint(folio, filterConstraint)) {
					iterator.remove();
				}
			} else {
				// Otherwise a folio is dropped only when it is not viewable, has no operation in
				// progress, is not free, and has neither an entitlement type nor a price. For
				// example, a non-viewable paid folio with price "0.99" is kept. Any folio that
				// does not match the filter is dropped as well.
				if ((!folio.isViewable() && folio.getCurrentStateChangingOperation() == null && !folio.isFree() && Strings.isNullOrEmpty(folio.getEntitlementType()) && Strings.isNullOrEmpty(folio.getPrice())) || !folioMatchesConstraint(folio, filterConstraint)) {
					iterator.remove();
				}
			}
		}

		Collections.sort(matchingFolios, _folioComparator);

		// List.equals compares element by element, so a rebuild that yields the same folios in the
		// same order dispatches nothing.
		if (!matchingFolios.equals(_displayableFolios)) {
			_displayableFolios = matchingFolios;
			_changedSignal.dispatch(null);
		}
	}

	/**
	 * Get the currently displayable folios to be shown in the GridView.
	 *
	 * @return	The folios currently displayable
     */
	public List<Folio> getDisplayableFolios() {
		// Null until the first rebuild has run.
		return _displayableFolios;
	}

	/**
	 * Orders newest date first, then by title, then by folio number, both case-insensitively, then
	 * staged before non-staged. A null date, title or number sorts before any non-null one.
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
		/**
		 * Sort by date, show newest issues first.
         */
		public int compare(Folio folio1, Folio folio2) {
			int result = 0;
			Date date = folio1.getDate();
			Date date2 = folio2.getDate();
			if (date == null && date2 == null) {
				result = 0;
			} else if (date == null) {
				result = -1;
			} else if (date2 == null) {
				result = 1;
			} else {
				// Negating the date comparison puts later dates first, so a folio dated in March
				// sorts ahead of one dated in January.
				result = -date.compareTo(date2);
			}
			if (result == 0) {
				String str1 = folio1.getMagazineTitle();
				String str2 = folio2.getMagazineTitle();
				if (str1 == null && str2 == null) {
					result = 0;
				} else if (str1 == null) {
					result = -1;
				} else if (str2 == null) {
					result = 1;
				} else {
					result = str1.compareToIgnoreCase(str2);
				}

				if (result == 0) {
					str1 = folio1.getFolioNumber();
					str2 = folio2.getFolioNumber();
					if (str1 == null && str2 == null) {
						result = 0;
					} else if (str1 == null) {
						result = -1;
					} else if (str2 == null) {
						result = 1;
					} else {
						result = str1.compareToIgnoreCase(str2);
					}
				}

				if(result == 0){
					Boolean stage1 = folio1.isStage();
					Boolean stage2 = folio2.isStage();
					// Comparing stage2 to stage1 puts true first: if folio1 is staged and folio2
					// is not, false.compareTo(true) is negative, so folio1 comes first.
					result = stage2.compareTo(stage1);
				}
			}
			return result;
		}
	};

	/**
	 * Case-insensitive substring match on title, folio number or product id; a null or empty
	 * constraint matches every folio. For example, "mag" becomes "MAG" and matches the title
	 * "Daily Magazine".
	 */
	private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {
		// No constraint, so they pass
		if (constraint == null || constraint.length() == 0) {
			return true;
		}

		String uppercaseConstraint = constraint.toString().toUpperCase();

		// Title
		if (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(uppercaseConstraint)) {
			return true;
		}

		// Folio number
		if (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(uppercaseConstraint)) {
			return true;
		}

		// Product
		if (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(uppercaseConstraint)) {
			return true;
		}

		return false;
	}

	/**
	 * Only stores the filter; a rebuild must follow before it affects the displayed list.
	 */
	public synchronized void setFilterConstraint(String filterConstraint) {
		_filterConstraint = filterConstraint;
	}

	public synchronized String getFilterConstraint() {
		return _filterConstraint;
	}
}
