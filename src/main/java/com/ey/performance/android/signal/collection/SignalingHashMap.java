package com.ey.performance.android.signal.collection;

import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * HashMap with signals for insertion and removal of elements<br>
 * - Replacing an element will dispatch an insertSignal for the new element<br>
 * - Removing an element or clearing the map will dispatch a removedSignal<br>
 * Be sure not to modify the values of the HashMap (e.g. when using a
 * Vector or ArrayList as value)
 *
 * @param <K>
 *            the type of keys maintained by this map
 * @param <V>
 *            the type of mapped values
 */
public class SignalingHashMap<K, V> extends HashMap<K, V>
        implements SignalingMap<K, V> {

    /**
     * Shared by all instances and set by static injection. It must be set before any map is
     * constructed.
     */
    @Inject
    static SignalFactory _signalFactory;

    private static final long serialVersionUID = 6199928296346095212L;
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

    public SignalingHashMap() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }

    @Override
    public void clear() {
        // Copy the values before clearing, because super.clear() leaves nothing to report.
        // Clearing an empty map dispatches nothing.
        List<V> removeItems = new ArrayList<>(values());
        super.clear();
        if (!removeItems.isEmpty()) {
            _removeSignal.dispatch(removeItems);
        }
    }

    @Override
    public V put(K key, V value) {
        // Every put dispatches the new value, even when it replaces a value under the same key.
        // The replaced value is returned but is never sent on the remove signal.
        V removedValue = super.put(key, value);

        List<V> addedItems = new ArrayList<>();
        addedItems.add(value);
        _addSignal.dispatch(addedItems);
        return removedValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // Entries go through super.put so that put's per-entry signal is skipped. A single add
            // signal then carries all the values. An empty map dispatches nothing.
            super.put(entry.getKey(), entry.getValue());
        }
        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V value = super.remove(key);
        // A key mapped to null is removed without a remove signal, because null also means the key
        // was absent.
        if (value != null) {
            List<V> removedValue = new ArrayList<>();
            removedValue.add(value);
            _removeSignal.dispatch(removedValue);
        }
        return value;
    }

    /**
     * Remove Keys which are in collection
     * 
     * @param keys
     *            Keys which should be removed
     */
    public void removeAll(final List<? extends K> keys) {
        List<V> removedValues = new ArrayList<>();
        for (K key : keys) {
            // Missing keys and null values are skipped. One signal carries every removed value,
            // and no signal is sent if nothing was removed.
            V value = super.remove(key);
            if (value != null) {
                removedValues.add(value);
            }
        }
        if (!removedValues.isEmpty()) {
            _removeSignal.dispatch(removedValues);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    /** {@inheritDoc} */
    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    /**
     * {@inheritDoc}<br>
     * SignalingHashMap.clone() returns a new HashMap. Changes in the
     * clone will not dispatch signals. However, it is recommended to use the
     * SignalingMap interface to avoid unexpected behaviour.
     */
    @Override
    public Map<K, V> clone() {
        return new HashMap<>(this);
    }
}
