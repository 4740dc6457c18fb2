/*
 * Parses a folio's articles one at a time, in an order centred on the article the reader is
 * focused on. doWork builds a PriorityBlockingQueue ordered by WindowThenRemainderOrder and polls
 * it. For each installed article whose manifest isn't loaded, it runs an ArticleParse. Articles
 * not yet installed are parked in _needToBeInstalled with a change handler that re-enqueues them
 * once installed. Scroll changes raise _needToReprioritize so the loop rebuilds the queue around
 * the new focus, and _lock guards the queue swap, the flag and the wait/notify between handlers,
 * cancel, suspend and the worker.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress> {
	/**
	 * Payload given to updateProgress after each successful article parse; it carries the article
	 * just parsed.
	 */
	public static final class Progress {
		private Article _article;
		Progress(Article article) {
			_article = article;
		}
	}
	
	@Inject OperationFactory _operationFactory;

	private final Object _lock = new Object();
	private boolean _needToReprioritize = false;
	/**
	 * Replaced rather than mutated on reprioritization, so it must be read through this field each
	 * time. It stays null until doWork builds it, and stays null for a folio with no articles.
	 */
	PriorityBlockingQueue<Article> _articleQueue = null;
	/**
	 * Holds articles waiting for install with _changeHandler attached; the main loop keeps running
	 * while this set is non-empty even after the queue is drained.
	 */
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());
	/**
	 * Only a changed focus index raises the flag, so repeated scroll events within one article
	 * cause no rebuild.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			int newIndex = message.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if (_currentArticleIndex != newIndex) {
					_currentArticleIndex = newIndex;
					_needToReprioritize = true;
				}
			}
		}
	};
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				// Only the isInstalled property matters. An article whose current state-changing
				// operation is still set waits for that PartDownload's removed signal, and is
				// enqueued from _partDownloadDoneHandler.
				if (change.getPropertyName().equals("isInstalled")) {
					Article anArticle = change.getChangedObject();
					if (anArticle.isInstalled()) {
						if (anArticle.getCurrentStateChangingOperation() != null){
							PartDownload partDownload = (PartDownload) anArticle.getCurrentStateChangingOperation();
							partDownload.getRemovedSignal().addOnce(_partDownloadDoneHandler);
						} else {
							synchronized (_lock) {
								_articleQueue.add(anArticle);
								removeSignalHandler(anArticle);
								_lock.notify();
							}
						}
					}
				}
			}
		}
	};
	
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>(){

		@Override
		public void onDispatch(Operation<PartDownload.Progress> partDownload) {
			// The operation's owner is taken to be the article. It is enqueued only if it ended up
			// installed; otherwise it stays in _needToBeInstalled with its change handler still
			// attached.
			Article article = (Article)partDownload.getOwner();
			if (article.isInstalled()){
				synchronized (_lock) {
					_articleQueue.add(article);
					removeSignalHandler(article);
					_lock.notify();
				}
			}
		}
	};
	
	private final Folio _folio;
	private volatile int _currentArticleIndex;
	
	public FolioParse(Folio folio, int currentArticleIndex) {
		super(false);
		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;
		_folio = folio;
		_currentArticleIndex = currentArticleIndex;
		setOwner(_folio);
	}
	
	public String getFolioId() {
		return _folio.getId();
	}
	
	public void doWork() throws Throwable {
		final boolean rightBinding = _folio.isRightBinding();
		
		// this may read the articles list directly, so surround this
		// with lock
		synchronized (_lock) {
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, rightBinding);
		}
		
		// Returning here, before the try block, means no handlers were registered, so no cleanup
		// is needed.
		if (_articleQueue == null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "Folio parse with no articles is meaningless. Aborting.");
			return;
		}		
		
		try {
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);		
		
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
	
			boolean justBlocked = false;
			// Loops until every article has left the queue and none is still waiting for install.
			// checkForInterruption is polled each pass, so a cancel or suspend is noticed between
			// articles.
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {
				checkForInterruption(true);
				synchronized (_lock) {
					if (_needToReprioritize) {
						_needToReprioritize = false;
						// once the worker has blocked waiting for installs, reprioritization requests are skipped
						if (justBlocked || _articleQueue.size() <= 1) {
							continue;
						}
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
						// Drains the old queue into a new one ordered around the new index; for
						// example, focus moving from 2 to 8 puts article 8 at the head.
						_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, rightBinding);
					}
				}
				Article article = _articleQueue.poll();
				
				if (article == null) {
					// trying to take from an empty queue, so wait
					synchronized (_lock) {
						// Re-checks the condition after each wakeup, and a state other than ACTIVE
						// also ends the wait, so control returns to checkForInterruption.
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							_lock.wait();
						}
						justBlocked = true;
					}
					continue;
				} else {
					// Articles whose manifest is already loaded are simply dropped from the queue.
					if (!article.isArticleManifestLoaded()) {
						if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
							// article is already installed when a part completes downloading
							parseArticle(article);
						} else {
							addSignalHandler(article);
							// check for race condition article was download before signal handler was added
							if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
								// if the article was installed, parse it and remove the handler
								removeSignalHandler(article);
								parseArticle(article);
							}
						}
					}				
				}
			}
			
		} catch (Throwable e) {
			// Cancellation and suspension are only logged here; every throwable is rethrown to the
			// Operation base.
			if (e instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "FolioParse operation cancelled." );
			} else if (e instanceof SuspensionException){
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "FolioParse operation suspended." );
			}
			throw e;
			
		} finally {
			// Runs on success, failure, cancel and suspend alike, detaching every handler this run
			// added so no article can enqueue into a finished operation.
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized (_lock) {
				for (Article articleNeedingAction : _needToBeInstalled) {
					articleNeedingAction.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
		}
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "LazyFolios: All done.");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ey.performance.android.library.operation.Operation#cancel()
	 */
	public boolean cancel() {
		// Notifying only after super.cancel succeeds wakes a worker blocked in the install wait,
		// whose loop re-reads getState().
		if (super.cancel()) {
			/*
			 * cancelable operations that throw exceptions
			 * needs to ensure all needed cleanup happens within the thread
			 * e.g., no signal to ensure state change to inactive
			 */
			synchronized (_lock) {
				_lock.notify();
			}
			return true;
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ey.performance.android.library.operation.Operation#suspend
	 */
	public boolean suspend(){
		if (super.suspend()) {
			synchronized (_lock) {
				_lock.notify(); // lets blocked thread break out to allow cleanup to occur 
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs the ArticleParse synchronously on the calling thread and rethrows any error it
	 * recorded, so one failed article ends the whole folio parse.
	 */
	private void parseArticle(Article article) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,  "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());
		ArticleParse articleParseOperation = _operationFactory.createArticleParse(article, _folio.isRightBinding());
		articleParseOperation.run();
		Throwable e = articleParseOperation.getThrowable();
		if (e != null) throw e;
		// Orientations are compared with !=, so the article must report exactly the folio's value;
		// any difference aborts the parse.
		if (_folio.getSupportedOrientations() != article.getOrientations()) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}
		updateProgress(new Progress(article));
	}
	
	private void addSignalHandler(Article article) {
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}
	
	private void removeSignalHandler(Article article) {
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}
	
	/**
	 * Returns null for an empty list, otherwise a queue holding every article. The index is
	 * clamped first: with 10 articles, 12 becomes 9 and -3 becomes 0.
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int initialArticleIndex, boolean isRightToLeft) {
		int size = articles.size();
		PriorityBlockingQueue<Article> result = null;
		
		if (size < 1) return result;
		
		// prevent initial index from being out of range
		initialArticleIndex = Math.max(0, Math.min(initialArticleIndex, size - 1));
		
		Comparator<Article> comparator = new WindowThenRemainderOrder(initialArticleIndex, isRightToLeft);
		result = new PriorityBlockingQueue<Article>(size, comparator);
		
		for (int i = 0; i < size; ++i) {
			Article article = articles.get(i);
			result.add(article);
		}
		
		return result;
	}
	
	/**
	 * newIndex is used as given, without clamping. drainTo empties inPlaceQueue, so only the
	 * returned queue holds the articles afterwards.
	 */
	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> inPlaceQueue, int newIndex, boolean isRightToLeft) {
		int size = inPlaceQueue.size();
		Comparator<Article> comparator = new WindowThenRemainderOrder(newIndex, isRightToLeft);
		PriorityBlockingQueue<Article> result = new PriorityBlockingQueue<Article>(size, comparator);
		inPlaceQueue.drainTo(result);
		return result;
	}
	
	/**
	 * Orders the queue head: the focus article first, then, when the focus index is above 0, a
	 * window of articles within 3 of it, then the rest. For example, with focus 5, left-to-right,
	 * and articles 0 to 9, the order is 5, 6, 7, 8, 4, 3, 2, 9, 1, 0.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {
		final int _initialArticleIndex;
		final boolean _isRightToLeft;
		
		WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
		}

		public int compare(Article lhs, Article rhs) {
			// outer if blocks handle special cases around the initial index
			int returnValue = -1;
			int lhsIndex = lhs.getIndex();
			if (lhsIndex != _initialArticleIndex) {
				int rhsIndex = rhs.getIndex();
				if (rhsIndex == _initialArticleIndex) {
					returnValue = 1;
				} else {
					final int lhsIndexDiff = Math.abs(lhsIndex - _initialArticleIndex);
					final int rhsIndexDiff = Math.abs(rhsIndex - _initialArticleIndex);
					final boolean lhsAfter = (lhsIndex > _initialArticleIndex);
					final boolean rhsAfter = (rhsIndex > _initialArticleIndex);
					if (_initialArticleIndex > 0) {
						final boolean lhsIndexClose = (lhsIndexDiff <= 3);
						final boolean rhsIndexClose = (rhsIndexDiff <= 3);
						if (lhsIndexClose && rhsIndexClose) {
							// Inside the window, opposite sides are split by reading direction:
							// left-to-right puts the side after the focus first, right-to-left the
							// side before it. Within one side, the nearer article comes first.
							if (lhsAfter != rhsAfter) {
								if (_isRightToLeft) {
									return (lhsAfter ? +1 : -1);
								}
								return (lhsAfter ? -1 : +1);
							} else if (lhsIndexDiff < rhsIndexDiff) { 
								return -1;
							} else {
								return +1;
							}
						} else if (lhsIndexClose) {
							return -1;
						} else if (rhsIndexClose) {
							return +1;
						} 
					}
					
					// outside the window around the initial index
					if (lhsAfter && !rhsAfter) {
						// Outside the window, an article after the focus beats one before it
						// whatever the direction. On the same side, left-to-right takes the nearer
						// one first and right-to-left the farther one.
						returnValue = -1;
					} else if (!lhsAfter && rhsAfter) {
						returnValue = +1;
					} else if (_isRightToLeft) {
						returnValue = (lhsIndexDiff < rhsIndexDiff) ? +1 : -1;
					} else {
						returnValue = (lhsIndexDiff < rhsIndexDiff) ? -1 : +1;
					}
				}
			}
			return returnValue;
			
		}		
		
	}	
}
