package com.ey.performance.android.jsapi;

import com.ey.performance.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class used by Dagger to inject the dependencies of ReadingApi
 */
public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi>
  implements MembersInjector<ReadingApi>, Provider<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    super("com.ey.performance.android.jsapi.ReadingApi", "members/com.ey.performance.android.jsapi.ReadingApi", true, ReadingApi.class);
  }

  /**
   * Used internally by Dagger to fetch the dependencies of
   * {@link com.ey.performance.android.jsapi.ReadingApi} once all Bindings are in existence.
   */
  @Override
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object} with their fetched values.
   * This method is called by Dagger for you.
   */
  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }

}
