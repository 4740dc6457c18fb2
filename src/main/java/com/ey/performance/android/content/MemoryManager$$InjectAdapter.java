package com.ey.performance.android.content;

import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Lets Dagger build MemoryManager. attach requests the bindings for its constructor argument and
 * its two injected fields. getDependencies sorts them into the constructor set and the
 * member-injection set. get constructs the manager with the resolved SignalFactory and then fills
 * the fields. attach has to run before any other call.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;

  public MemoryManager$$InjectAdapter() {
    super("com.ey.performance.android.content.MemoryManager", "members/com.ey.performance.android.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory goes in getBindings because it is passed to the constructor, unlike the two
    // field dependencies.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public MemoryManager get() {
    // The constructor already reads _deviceUtils to size its memory limits, so it injects itself
    // from the application graph first. injectMembers then assigns both fields again from these
    // bindings.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
