package com.ey.performance.android.signal.collection;

import com.ey.performance.android.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map with signals for insertion and removal of elements<br>
 * - Replacing an element will dispatch an insertSignal for the new element<br>
 * - Removing an element or clearing the map will dispatch a removedSignal<br>
 * Be sure not to modify the values of the Map (e.g. when using a
 * Vector or ArrayList as value)
 *
 * @param <K>
 *            the type of keys maintained by this map
 * @param <V>
 *            the type of mapped values
 */
public interface SignalingMap<K, V> {

    /** @see java.util.Map#get(Object) */
    V get(Object key);

    /** @return true, if map contains key */
    boolean containsKey(Object key);

    /** @return if map contains value */
    boolean containsValue(Object value);

    /** @return true, if map is empty */
    boolean isEmpty();

    /**
     * @return keySet of Map
     * @see java.util.Map#keySet()
     */
    Set<K> keySet();

    /** @see java.util.Map#values() */
    Collection<V> values();

    /** @see java.util.Map#size */
    int size();

    /** @return Signal on addition of values */
    Signal<List<V>> getAddSignal();

    /** @return Signal on removal of values */
    Signal<List<V>> getRemoveSignal();

    /** Returns a copy of this Map. */
    Map<K, V> clone();
}
