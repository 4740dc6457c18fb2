/*
 * Links ApplicationOpenHelper into the Dagger object graph. attach must run first to resolve
 * bindings for the Context, the UpgradeHelper and the injected members of the OrmLite superclass.
 * After that, get builds the helper from the Context and fills its fields through injectMembers.
 * The true passed to the Binding constructor marks the binding as a singleton, which matches the
 * helper's own check that only one instance is ever constructed.
 */
package com.ey.performance.android.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> contextBinding;
  private Binding<UpgradeHelper> upgradeHelperBinding;
  private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("com.ey.performance.android.persistence.ApplicationOpenHelper", "members/com.ey.performance.android.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.ey.performance.android.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The members/ key asks only for the superclass's field injection, not for an instance of it.
    supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a get dependency because the constructor needs it, while the other two are needed
    // only when members are injected.
    getBindings.add(contextBinding);
    injectMembersBindings.add(upgradeHelperBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ApplicationOpenHelper get() {
    // contextBinding is still null here unless attach has already run.
    ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    // The adapter assigns the field directly, so _upgradeHelper cannot be private.
    object._upgradeHelper = upgradeHelperBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
