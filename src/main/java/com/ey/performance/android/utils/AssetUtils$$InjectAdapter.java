/*
 * Dagger singleton binding that builds AssetUtils. attach() resolves the Context binding,
 * getDependencies() reports it as a constructor dependency, and get() passes its instance to the
 * constructor.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

public final class AssetUtils$$InjectAdapter extends Binding<com.ey.performance.android.utils.AssetUtils>
    implements javax.inject.Provider<com.ey.performance.android.utils.AssetUtils>
{
  private Binding<android.content.Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.ey.performance.android.utils.AssetUtils", "members/com.ey.performance.android.utils.AssetUtils", true, com.ey.performance.android.utils.AssetUtils.class);
  }

  
  @Override
  public void attach(dagger.internal.Linker linker) {
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", com.ey.performance.android.utils.AssetUtils.class);
  }

  
  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    // Listed as a get binding because the context is a constructor argument, not an injected
    // field.
    getBindings.add(context);
  }

  
  @Override
  public com.ey.performance.android.utils.AssetUtils get() {
    com.ey.performance.android.utils.AssetUtils result = new com.ey.performance.android.utils.AssetUtils(context.get());
    return result;
  }

  
}
