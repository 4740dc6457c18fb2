package com.ey.performance.android.signal.collection;

import com.ey.performance.android.signal.Signal;

import java.util.List;

/**
 * List with event signals to dispatch on addition removal and re-ordering of items
 *
 * @param <E>
 *            the type of elements in this list
 */
public interface SignalingList<E> extends Iterable<E> {

    /**
     * @return size of list
     */
    int size();

    /**
     * Return item with given index
     * 
     * @param index
     *            index to lookup
     * @return E item at given index
     */
    E get(int index);

    /**
     * Get target arrays suits to given item order
     * 
     * @see java.util.ArrayList#toArray()
     */
    <T> T[] toArray(T[] a);

    /**
     * Each signal carries a list of the affected elements. The implementation in this package
     * sends a copy for each mutating call.
     */
    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();

}
