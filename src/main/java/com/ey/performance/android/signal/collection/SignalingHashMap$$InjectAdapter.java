/*
 * Dagger binding that supplies SignalingHashMap instances through the map's no-argument
 * constructor. It requests no dependencies, so get() only works after the map's static signal
 * factory has been injected, because that constructor creates its signals from that field.
 */
package com.ey.performance.android.signal.collection;

import dagger.internal.Binding;

public final class SignalingHashMap$$InjectAdapter extends Binding<com.ey.performance.android.signal.collection.SignalingHashMap>
    implements javax.inject.Provider<com.ey.performance.android.signal.collection.SignalingHashMap>
{
  
  
  public SignalingHashMap$$InjectAdapter() {
    // The false flag marks the binding as non-singleton, so each get() builds a new map.
    super("com.ey.performance.android.signal.collection.SignalingHashMap<K, V>", "members/com.ey.performance.android.signal.collection.SignalingHashMap", false, com.ey.performance.android.signal.collection.SignalingHashMap.class);
  }

  
  @Override
  public com.ey.performance.android.signal.collection.SignalingHashMap get() {
    com.ey.performance.android.signal.collection.SignalingHashMap result = new com.ey.performance.android.signal.collection.SignalingHashMap();
    return result;
  }

  
}
