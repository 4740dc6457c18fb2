package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * Class that stores reading position changes in a stack so that the user can step backwards through their reading position changes
 *
 */
public class FolioBackStackManager {
	
	/**
	 * Marks an entry with no article position. It is compared by reference in
	 * goBackToLastSavedLocation, so only this exact instance counts as unset.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
	
	private Folio _folio = null;
	/**
	 * Top is the current reading position and the entry below it is the back target.
	 * saveReadingPosition caps it at 26 entries.
	 */
	private Stack<ReadingPosition> _readingPositions = new Stack<>();
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// goBackToLastSavedLocation sets scroll positions with this manager as sender.
			// Skipping those stops a restored position from being pushed again.
			if(message.getSender() != FolioBackStackManager.this) {
				// If any TOC model sends a scroll position change signal we must immediately
				// save the appropriate reading position to our back stack.
				saveCurrentReadingPosition();
			}
		}
	};
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// We are not interested if the article position gets updated from our own signal dispatches
			if(message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};
	
	/**
	 * Horizontal articles whose manifest loads after construction get their scroll handler here.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> message) {
			for (PropertyChange<Article> propertyChange : message) {
				// Only the manifest-loaded change matters. Later changes in the same batch are
				// ignored.
				if(propertyChange.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(propertyChange.getChangedObject());
					break;
				}
			}
		}
	};

	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	FolioViewUtils _folioViewUtils;
	
	/**
	 * Throws IllegalArgumentException on a null folio. Articles with a loaded manifest are wired
	 * up now and the rest in parsedArticle. The focused article's load produces the first stack
	 * entry.
	 */
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils)
	{
		if(folio == null) throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		
		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		for(Article a : _folio.getArticles())
		{
			a.getChangedSignal().add(_changeHandler);
			if(a.isArticleManifestLoaded()){
				if(_folioViewUtils.getCurrentArticleLayoutPolicy(a) == LayoutType.HORIZONTAL) {
					a.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}
				// Only the focused article's load seeds the stack, so the initial entry reflects
				// what is on screen.
				if(_folio.getArticles().indexOf(a) == _folio.getScrollPosition().getFocusIndex())
					saveCurrentReadingPosition();
			}
		}
	}

	/**
	 * Repeats the constructor's per-article steps for an article whose manifest finished loading
	 * later.
	 */
	private void parsedArticle(Article article) {
			if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
				article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
			}
			if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
				saveCurrentReadingPosition();
		
	}

	private void saveReadingPosition(ReadingPosition position) {
		_readingPositions.push(position);
		
		// After the push the size can be 27. Index 0 is the bottom of the Stack, so the oldest
		// entry goes and 26 remain.
		if(_readingPositions.size() > 26) {
			// Drop the oldest position once the stack grows past its limit.
			_readingPositions.remove(0);
		}
		
		// Listeners are told only once back navigation is possible, meaning at least two entries.
		if(canGoToPreviousReadingPosition())
		{
			_newPositionSavedSignal.dispatch(null);
		}
	}
	
	/**
	 * Calculates the scroll position to save based on the current app state and
	 * the previous scroll position that has been saved.
	 */
	private void saveCurrentReadingPosition() {
		// With an empty stack the folio's own position becomes the baseline and approval starts
		// true. Later branches can still clear it.
		ReadingPosition currentReadingPosition = null;
		boolean needToApprove = false;
		if(_readingPositions.isEmpty()) {
			// Hit the first page so store this in the list of visited pages
			currentReadingPosition = new ReadingPosition();
			currentReadingPosition.folioPosition = _folio.getScrollPosition();
			needToApprove = true;
		}
		else
		{
			currentReadingPosition = _readingPositions.peek();
		}
		
		ScrollPosition folioPosition = currentReadingPosition.folioPosition;
		int folioFocusIndex = folioPosition.getFocusIndex();
		int activeTocFocusIndex = _folio.getScrollPosition().getFocusIndex();
		
		ReadingPosition newReadingPosition = new ReadingPosition();
		newReadingPosition.folioPosition = folioPosition;
		Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
		
		// A right-bound folio at its beginning records nothing
		if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(folioPosition))
		{
			// This clears approval even for the very first entry.
			needToApprove = false;
		}
		else if(activeTocFocusIndex != folioFocusIndex)
		{
			// Example: focus index 3 and width 768 give offset 2304, with every index 3.
			newReadingPosition.folioPosition = new ScrollPosition(
					activeTocFocusIndex * folioDimensions.width,
					activeTocFocusIndex,
					activeTocFocusIndex,
					activeTocFocusIndex
					);
			needToApprove = true;
		}
		
		// Relies on the folio focus index being a valid index into the article list.
		Article activeTocModel = _folio.getArticles().get(activeTocFocusIndex);
		
		// Reads the policy for the current orientation.
		LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(activeTocModel);
		if(layoutPolicy != null)
		{
			switch(layoutPolicy)
			{
				case HORIZONTAL:
					int currentArticlePositionFirstIndex = currentReadingPosition.articlePosition.getFirstIndex();
					ScrollPosition currentArticlePosition = activeTocModel.getScrollPosition();
					int activeTocModelPositionFirstIndex = currentArticlePosition.getFirstIndex();
					int activeTocModelPositionLastIndex = currentArticlePosition.getLastIndex();
					
					if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentArticlePosition))
					{
						// Nothing to add
						needToApprove = false;
					}
					else if(activeTocModelPositionFirstIndex < currentArticlePositionFirstIndex
							&& activeTocModelPositionLastIndex < currentArticlePositionFirstIndex)
					{
						// Record the position back one
						int articleOffset = activeTocModelPositionLastIndex * folioDimensions.width;
						newReadingPosition.articlePosition = new ScrollPosition(articleOffset, activeTocModelPositionLastIndex, activeTocModelPositionLastIndex, activeTocModelPositionLastIndex);
						needToApprove = true;
					}
					else if(activeTocModelPositionFirstIndex > currentArticlePositionFirstIndex
							&& activeTocModelPositionLastIndex > currentArticlePositionFirstIndex)
					{
						// Record the position forward one
						int articleOffset = activeTocModelPositionFirstIndex * folioDimensions.width;
						newReadingPosition.articlePosition = new ScrollPosition(articleOffset, activeTocModelPositionFirstIndex, activeTocModelPositionFirstIndex, activeTocModelPositionFirstIndex);
						needToApprove = true;
					}
					else {
						// An overlapping range keeps the current position without approving. It is
						// saved only if the folio index changed.
						newReadingPosition.articlePosition = currentArticlePosition;
					}
					break;
				// Vertical articles leave the article position at the sentinel, so going back
				// restores only the folio.
				case VERTICAL:
					break;
			}
		}
		else
		{
			// Without a layout policy nothing is recorded
			needToApprove = false;
		}
		
		if(needToApprove)
		{
			this.saveReadingPosition(newReadingPosition);
		}
	}

	/**
	 * Goes back to the last active scroll position.
	 */
	public void goBackToLastSavedLocation() {
		// The top entry is where the reader is now. At least one more is needed to go back to.
		if(canGoToPreviousReadingPosition())
		{
			// Clear out this reading position
			_readingPositions.pop();
			
			// Pull off the previous position
			ReadingPosition previousReadingPosition = _readingPositions.peek();
			
			// Quietly update the scroll position in each model
			if(previousReadingPosition.articlePosition != DEFAULT_ARTICLE_POSITION)
			{
				// Sent with this manager as sender, so the handlers above skip it and nothing is
				// pushed.
				_folio.getArticles().get(previousReadingPosition.folioPosition.getFocusIndex()).setScrollPosition(previousReadingPosition.articlePosition,this, true);
			}
			
			_folio.setScrollPosition(previousReadingPosition.folioPosition, this, true);
			
			_navigatedBackSignal.dispatch(null);
		}
	}

	/**
	 * @return true when there are previous reading positions saved which means back navigations can occur
	 */
	public boolean canGoToPreviousReadingPosition() {
		// The bottom entry is never popped, so the stack never empties through back navigation.
		return _readingPositions.size() >= 2;
	}
	
	/**
	 * A listener that will be dispatched when a new reading position has been saved on the stack.
	 */
	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}

	/**
	 * A listener that will be dispatched when the folio scrolls to a previous reading position
	 */
	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}

	/**
	 * Unset fields keep the folio beginning and the shared sentinel.
	 */
	private class ReadingPosition {
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}

}
