/*
 * Dagger binding that creates PreviewCachingStrategyFactory objects and fills their
 * FolioPreviewProvider field. attach resolves the provider binding through the Linker, and
 * getDependencies reports it for graph validation. get calls the no-argument constructor and then
 * injectMembers, so attach must have run before either.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @com.ey.performance.android.library.PreviewCachingStrategyFactory} for use by {@code ObjectGraph}.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements MembersInjector<PreviewCachingStrategyFactory>, Provider<PreviewCachingStrategyFactory>
{

  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter()
  {
    // A non-null provide key lets the graph construct the class. IS_SINGLETON flags the binding as
    // a singleton, though get itself builds a new object on each call.
    super("com.ey.performance.android.library.PreviewCachingStrategyFactory", "members/com.ey.performance.android.library.PreviewCachingStrategyFactory", IS_SINGLETON, PreviewCachingStrategyFactory.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ey.performance.android.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
  {
    injectBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get()
  {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object)
  {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }
}
