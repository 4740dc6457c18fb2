package com.ey.performance.android.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator used for traversing through lists of pages, articles, etc.
 * <p>
 * Iteration first returns the items from the first initial index up to the last initial index, then moves outward from that range, alternating between lower and higher indices in the order given by the {@link TraversalType}.
 * </p>
 * <p>
 * Optionally, the traversal may "wrap around" when either end of the list is passed. Without wrapping, reaching an end of the list continues the traversal in the other direction.
 * </p>
 * 
 * @param <T> The item in the list.
 */
public class DpsIterator<T> implements Iterator<T>
{
	public enum TraversalType
	{
		/**
		 * After the initial range, alternates outward starting with the next higher index, then the next lower index, and so on.
		 */
		OUTWARD_HIGH_INDEX_FIRST,

		/**
		 * After the initial range, alternates outward starting with the next lower index, then the next higher index, and so on.
		 */
		OUTWARD_LOW_INDEX_FIRST
	}

	/**
	 * Stored without copying, so changing the list during iteration changes the indices and items
	 * returned.
	 */
	private final List<T> _list;
	private final int _firstInitialIndex; // the first index intended to be included in the list this iterator is to iterate
	private final int _lastInitialIndex; // the last index intended to be included in the list this iterator is to iterate
	private final TraversalType _traversalType;
	private final boolean _wrapsAround;

	// stateful members updated on the fly
	private int _currentIndex = 0;
	/**
	 * These hold the lowest and highest indices reached so far. They start at the ends of the
	 * initial range and move outward one step each time.
	 */
	private int _backwardCounter = 0;
	private int _forwardCounter = 0;
	/**
	 * Counts outward steps. Its parity picks the direction, and once it reaches the number of
	 * items outside the initial range, iteration ends.
	 */
	private int _numIterations = 0;

	/**
	 * Create a new iterator.
	 * 
	 * @param list the list to iterate over (not null, may contain zero elements)
	 * @param initialItemIndex the index in the list to begin iterating from. The order in which items are returned is relative to this index.
	 * @param traversalType The method of traversal through the list. See {@link TraversalType} for details.
	 * @param wrapsAround whether the list wraps around in both directions
	 * @throws IllegalArgumentException if the list is null, or if the initial index is not contained within the list
	 */
	public DpsIterator(List<T> list, int initialItemIndex, TraversalType traversalType, boolean wrapsAround)
	{
		// Uses an initial range of a single index.
		this(list, initialItemIndex, initialItemIndex, traversalType, wrapsAround);
	}

	/**
	 * Create a new iterator.
	 * 
	 * @param list the list to iterate over (not null, may contain zero elements)
	 * @param firstInitialItemIndex the first index in the list to begin iterating from. The order in which these items are returned depends on the configured traversal.
	 * @param lastInitialItemIndex the last index in the list to begin iterating from. The order in which these items are returned depends on the configured traversal.
	 * @param traversalType The method of traversal through the list. See {@link TraversalType} for details.
	 * @param wrapsAround whether the list wraps around in both directions
	 * @throws IllegalArgumentException if the list is null, or if initial indices aren't contained nor well ordered within the list
	 */
	private DpsIterator(List<T> list, int firstInitialItemIndex, int lastInitialItemIndex, TraversalType traversalType, boolean wrapsAround)
	{
		if (list == null)
		{
			throw new IllegalArgumentException("List must not be null");
		}

		// An empty list skips the index checks. hasNext is then false for any start index, because
		// the size is 0.
		if (!list.isEmpty())
		{
			if (firstInitialItemIndex < 0 || firstInitialItemIndex >= list.size())
			{
				throw new IllegalArgumentException("First index " + firstInitialItemIndex + " is not contained within the list size " + list.size());
			}

			if (lastInitialItemIndex < 0 || lastInitialItemIndex >= list.size())
			{
				throw new IllegalArgumentException("Last index " + lastInitialItemIndex + " is not contained within the list size " + list.size());
			}

			if (lastInitialItemIndex < firstInitialItemIndex)
			{
				throw new IllegalArgumentException("Last index " + lastInitialItemIndex + " must be greater than or equal to first index " + firstInitialItemIndex);
			}
		}

		_firstInitialIndex = firstInitialItemIndex;
		_lastInitialIndex = lastInitialItemIndex;
		_list = list;
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}

	@Override
	public boolean hasNext()
	{
		// If we've run through all the numbers in the list, we've exhaustively completed this iteration
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next()
	{
		// Call only after hasNext() returns true. At index -1, List.get throws
		// IndexOutOfBoundsException.
		T itemToReturn = _list.get(_currentIndex);

		// Inside the initial range, items are returned in ascending order. Once the last initial
		// index is reached, traversal turns outward.
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
		{
			// increase the current index if we haven't yet reached the last initial index
			_currentIndex += 1;
		}
		else
		{
			switch (_traversalType)
			{
			case OUTWARD_LOW_INDEX_FIRST:
			case OUTWARD_HIGH_INDEX_FIRST:
				// Setting the index to -1 ends iteration. Example without wrapping, a list of 5,
				// start 2, high first: 2, 3, 1, 4, 0. After 0 every item has been returned, the
				// index is set to -1, and hasNext turns false.
				_currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1) ? -1 : getNextIndex();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		}
		return itemToReturn;
	}

	private int getNextIndex()
	{
		int nextIndex;
		switch (_traversalType)
		{
		case OUTWARD_LOW_INDEX_FIRST:
			// we alternate back and forth to obey outward order, moving backwards in index order first
			nextIndex = _numIterations++ % 2 == 0 ? --_backwardCounter : ++_forwardCounter;
			break;

		case OUTWARD_HIGH_INDEX_FIRST:
			// we alternate and move forwards in index order first
			nextIndex = _numIterations++ % 2 == 0 ? ++_forwardCounter : --_backwardCounter;
			break;
		default:
			throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}

		// Check the index and wrap any not contained index as necessary
		if (nextIndex < 0)
		{
			// below the start of the list: wrap to the end, or continue forwards instead
			if (_wrapsAround) // Last item case from front wraps to the back of the list
			{
				// Example with 5 items: -1 + 5 = 4.
				nextIndex += _list.size();
			}
			else
			{
				// Without wrapping, a step below 0 is replaced by the next higher index, so the
				// traversal keeps moving upward.
				nextIndex = ++_forwardCounter;
			}
		}
		else if (nextIndex >= _list.size())
		{
			// past the end of the list: wrap to the start, or continue backwards instead
			if (_wrapsAround) // First item case from back wraps around to front of list
			{
				// Example with 5 items: 5 % 5 = 0.
				nextIndex = nextIndex % _list.size();
			}
			else
			{
				// Without wrapping, a step past the end is replaced by the next lower index. Once
				// both ends are passed, the result is negative and iteration stops.
				nextIndex = --_backwardCounter;
			}
		}
		return nextIndex;
	}

	/**
	 * This method is unimplemented and simply throws an <code>UnsupportedOperationException</code>.
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Remove is not implemented.");
	}

	/**
	 * Get the index of the item that will be returned when {@link #next()} is called.
	 * 
	 * @return index of the next item, or -1 if there is no next item
	 */
	public int getIndexOfNextItem()
	{
		// Returns -1 once iteration is finished, matching the end marker held in _currentIndex.
		return hasNext() ? _currentIndex : -1;
	}
}
