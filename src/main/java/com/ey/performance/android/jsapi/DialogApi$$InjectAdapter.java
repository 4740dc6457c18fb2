/*
 * Lets Dagger build DialogApi. attach resolves the ExternalIntentHandler binding and the
 * JsApiService members binding, and getDependencies reports both to the graph. get constructs the
 * object with the handler and then runs superclass field injection. attach must run before get or
 * injectMembers, because both binding fields are null until then.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.ey.performance.android.jsapi.DialogApi}'s
 * members.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
    implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  /**
   * Requested under the members/ key, so it is used only to inject the inherited JsApiService
   * fields and never to construct anything.
   */
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    super("com.ey.performance.android.jsapi.DialogApi",
        "members/com.ey.performance.android.jsapi.DialogApi",
        true,
        DialogApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>)
        linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler",
            DialogApi.class);
    supertype = (Binding<JsApiService>)
        linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService",
            DialogApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings,
      Set<Binding<?>> injectMembersBindings) {
    bindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public DialogApi get() {
    // Superclass fields are injected only after construction, so the DialogApi constructor cannot
    // rely on them.
    DialogApi result = new DialogApi(externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
