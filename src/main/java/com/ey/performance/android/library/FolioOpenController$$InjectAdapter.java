/*
 * Dagger binding that both constructs FolioOpenController instances and fills their
 * SettingsService field. attach resolves the SettingsService binding through the Linker, and
 * getDependencies lists it for graph validation. get builds a controller with its no-argument
 * constructor and passes it to injectMembers, so attach must have run before get or injectMembers
 * is called.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @com.ey.performance.android.library.FolioOpenController} for use by {@code ObjectGraph}.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements MembersInjector<FolioOpenController>, Provider<FolioOpenController>
{

  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter()
  {
    // Passing a provide key lets the graph construct the class, not only inject it; get itself
    // still returns a new instance on each call.
    super("com.ey.performance.android.library.FolioOpenController", "members/com.ey.performance.android.library.FolioOpenController", IS_SINGLETON, FolioOpenController.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
  {
    injectBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get()
  {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object)
  {
    object._settingsService = _settingsService.get();
  }
}
