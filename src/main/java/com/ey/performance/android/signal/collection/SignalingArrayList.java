package com.ey.performance.android.signal.collection;

import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * ArrayList with event signals to dispatch on addition removal and re-ordering of items
 *
 * @param <E>
 *            the type of elements in this list
 */
public class SignalingArrayList<E> extends ArrayList<E>
        implements SignalingList<E> {

    /**
     * Set once for the whole class by static injection. It must be assigned before the first list
     * is constructed, because the constructor reads it to create all three signals.
     */
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 4281171889657403472L;
    /**
     * Each instance owns its own signals, so listeners on one list never hear changes made to
     * another list.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

    public SignalingArrayList() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }

    /**
     * Add a single item to the end of the list (emits add signal with a
     * list containing a single item)
     */
    @Override
    public boolean add(E o) {
        boolean result = false;
        // ArrayList.add always returns true, so every successful add dispatches a one-element
        // list.
        if (super.add(o)) {
            List<E> singleElementList = new ArrayList<>();
            singleElementList.add(o);
            _addSignal.dispatch(singleElementList);
            result = true;
        }
        return result;
    }

    /**
     * Add a single item to a specific position in the list (emits add
     * signal with a list containing a single item)
     */
    @Override
    public void add(int index, E element) {
        super.add(index, element);
        List<E> singleElementList = new ArrayList<>();
        singleElementList.add(element);
        _addSignal.dispatch(singleElementList);
    }

    /**
     * Add all items of the given collection to the end of the list (emits
     * add signal with the added elements)
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean result = false;
        if (super.addAll(c)) {
            // Listeners receive a copy of c. An empty c makes super.addAll return false, so
            // nothing is dispatched.
            _addSignal.dispatch(new ArrayList<>(c));
            result = true;
        }
        return result;
    }

    /**
     * Add all items of the given collection to a specific position in the
     * list (emits add signal with the added elements)
     */
    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean result = false;
        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<>(c));
            result = true;
        }
        return result;
    }

    /**
     * Remove all items in this list (emits a remove signal with all
     * removed items)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void clear() {
        if (!isEmpty()) {
            // Take the snapshot before clearing, because the list is empty afterwards. Clearing an
            // empty list dispatches nothing.
            List<E> items = new ArrayList<>(this);
            super.clear();
            _removeSignal.dispatch(items);
        }
    }

    /** Item which is removed from the list is return */
    @Override
    public E remove(int index) {
        List<E> singleElementList = new ArrayList<>();
        // An index out of range throws here, before anything is dispatched.
        E result = super.remove(index);
        // Every element removed by index, null included, gives a remove signal.
        singleElementList.add(result);
        _removeSignal.dispatch(singleElementList);
        return result;
    }

    /** Element (only first appearance) is removed from list */
    @Override
    public boolean remove(Object o) {
        boolean result = false;
        // Only the first matching occurrence is removed. Listeners receive the argument o, not the
        // stored element.
        if (super.remove(o)) {
            List<E> singleElementList = new ArrayList<>();
            @SuppressWarnings("unchecked") // it is save. object must be E
            E element = (E) o;
            singleElementList.add(element);
            _removeSignal.dispatch(singleElementList);
            result = true;
        }
        return result;
    }

    /** Removes all elements form given collection */
    @SuppressWarnings("unchecked")
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        List<E> removed = new ArrayList<>();
        for (E e : this) {
            if (c.contains(e)) {
                removed.add(e);
            }
        }
        if (super.removeAll(c)) {
            // Listeners receive only the elements actually removed from this list.
            // For example, removing [a, x] from [a, b] dispatches [a].
            _removeSignal.dispatch(removed);
            result = true;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    /** {@inheritDoc} */
    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    /** {@inheritDoc} */
    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}
