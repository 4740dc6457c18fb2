package com.ey.performance.android.jsapi;

import com.ey.performance.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class used by Dagger to inject the dependencies of LibraryApi
 */
public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi>
  implements MembersInjector<LibraryApi>, Provider<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    super("com.ey.performance.android.jsapi.LibraryApi", "members/com.ey.performance.android.jsapi.LibraryApi", true, LibraryApi.class);
  }

  /**
   * Used internally by Dagger to fetch the dependencies of
   * {@link com.ey.performance.android.jsapi.LibraryApi} once all Bindings are in existence.
   */
  @Override
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object} with their fetched values.
   * This method is called by Dagger for you.
   */
  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }

}
