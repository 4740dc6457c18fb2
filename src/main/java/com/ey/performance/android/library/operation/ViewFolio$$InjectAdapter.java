/*
 * Dagger members-injection binding for ViewFolio. attach looks up the folio open controller and
 * the members binding of Operation, and getDependencies lists both. injectMembers sets the
 * controller field, then lets the Operation binding fill the inherited fields. attach has to run
 * first, since both binding fields are null until then.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link ViewFolio}.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.ey.performance.android.library.FolioOpenController", ViewFolio.class);
    // The members/ key asks for Operation's member injection rather than a provider, so the
    // inherited fields are covered.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
