/*
 * Dagger binding that supplies SignalingArrayList instances through the list's no-argument
 * constructor. It requests no dependencies, so get() only works after the list's static signal
 * factory has been injected, because that constructor creates its signals from that field.
 */
package com.ey.performance.android.signal.collection;

import dagger.internal.Binding;

public final class SignalingArrayList$$InjectAdapter extends Binding<com.ey.performance.android.signal.collection.SignalingArrayList>
    implements javax.inject.Provider<com.ey.performance.android.signal.collection.SignalingArrayList>
{
  
  
  public SignalingArrayList$$InjectAdapter() {
    // The false flag marks the binding as non-singleton, so each get() builds a new list.
    super("com.ey.performance.android.signal.collection.SignalingArrayList<E>", "members/com.ey.performance.android.signal.collection.SignalingArrayList", false, com.ey.performance.android.signal.collection.SignalingArrayList.class);
  }

  
  @Override
  public com.ey.performance.android.signal.collection.SignalingArrayList get() {
    com.ey.performance.android.signal.collection.SignalingArrayList result = new com.ey.performance.android.signal.collection.SignalingArrayList();
    return result;
  }

  
}
