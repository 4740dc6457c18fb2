package com.ey.performance.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ey.performance.android.model.Section}'s constructor and
 * members.
 */
public  final class Section$$InjectAdapter extends Binding<Section>
    implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.ey.performance.android.model.Section", "members/com.ey.performance.android.model.Section", false, Section.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>)linker.requestBinding("members/com.ey.performance.android.model.ContentImpl", Section.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graphs.
   */
  @Override
  public void getDependencies(
          Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance of the injected class.
   */
  @Override public Section get() {
    // Uses the no-argument constructor, so the parts and folio load lazily from the database.
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance of Section.
   */
  @Override public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }
}
