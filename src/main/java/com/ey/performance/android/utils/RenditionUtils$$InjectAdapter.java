package com.ey.performance.android.utils;

import com.ey.performance.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides RenditionUtils instances and injects their fields.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  /**
   * These are null until attach() runs, so injectMembers needs a linked binding.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // Keys are fully qualified names and must match the class. True marks the binding as a
    // singleton, matching the @Singleton annotation.
    super("com.ey.performance.android.utils.RenditionUtils", "members/com.ey.performance.android.utils.RenditionUtils", true, RenditionUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.ey.performance.android.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies; the no-argument constructor adds nothing to getBindings.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<RenditionUtils>}.
   */
  @Override
  public RenditionUtils get() {
    // The constructor runs before field injection, so its body must not use the injected fields.
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<RenditionUtils>}.
   */
  @Override
  public void injectMembers(RenditionUtils object) {
    // Writes package-private fields directly, so this adapter must stay in the same package as
    // RenditionUtils.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }

}
