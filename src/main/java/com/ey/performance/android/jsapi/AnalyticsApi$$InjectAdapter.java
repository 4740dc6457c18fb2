/*
 * Supplies AnalyticsApi instances to the Dagger object graph. attach resolves the TrackerService
 * binding and the members binding of JsApiService, and getDependencies reports both to the graph.
 * get builds the object through its constructor, then runs JsApiService's member injection on it.
 * attach must run before get or injectMembers, because both read bindings that are null until
 * then.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag marks this as a singleton binding, matching the @Singleton on AnalyticsApi, so
    // the graph hands out one shared instance.
    super("com.ey.performance.android.jsapi.AnalyticsApi", "members/com.ey.performance.android.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
