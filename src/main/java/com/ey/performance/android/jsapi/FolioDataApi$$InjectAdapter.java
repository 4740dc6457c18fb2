/*
 * Dagger binding that builds FolioDataApi. attach requests bindings for FolioViewModel,
 * FolioViewUtils and the JsApiService members, and getDependencies reports them to the graph. get
 * constructs the object from the two resolved values, then injects the superclass fields. attach
 * must run before get, because all three binding fields are null until then.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.ey.performance.android.jsapi.FolioDataApi}'s
 * members.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
    implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<JsApiService> supertype;

  public FolioDataApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching FolioDataApi's @Singleton. The
    // members/ key names its field-injection binding.
    super("com.ey.performance.android.jsapi.FolioDataApi",
        "members/com.ey.performance.android.jsapi.FolioDataApi",
        true,
        FolioDataApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>)
        linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel",
            FolioDataApi.class);
    folioViewUtils = (Binding<FolioViewUtils>)
        linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils",
            FolioDataApi.class);
    supertype = (Binding<JsApiService>)
        linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService",
            FolioDataApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings,
      Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into bindings, while the superclass goes into
    // injectMembersBindings because it is used only for field injection.
    bindings.add(folioViewModel);
    bindings.add(folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public FolioDataApi get() {
    // FolioDataApi's constructor is package-private, so it is reachable only from this package.
    // The argument order must match its parameters.
    FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDataApi object) {
    supertype.injectMembers(object);
  }

}
