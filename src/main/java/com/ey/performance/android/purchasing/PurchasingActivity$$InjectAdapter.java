/*
 * Dagger 1 members-injection binding for PurchasingActivity. attach requests the
 * PurchasingServiceFactory binding and the DpsFragmentActivity members binding from the linker,
 * getDependencies reports both, and injectMembers sets the factory field and then lets the
 * supertype binding inject the inherited members.
 */
package com.ey.performance.android.purchasing;

import com.ey.performance.android.utils.DpsFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of
 * {@link com.ey.performance.android.purchasing.PurchasingActivity}. This
 * class acts as a {@link dagger.MembersInjector}; it calls {@link Binding}s to
 * inject members marked with &#064;{@link javax.inject.Inject}.
 */
public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity> implements MembersInjector<PurchasingActivity> {
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<DpsFragmentActivity> supertype;

    public PurchasingActivity$$InjectAdapter() {
        // A null provide key means this binding only injects members into existing instances and
        // never constructs them.
        super(null, "members/com.ey.performance.android.purchasing.PurchasingActivity", false,
                PurchasingActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
                "com.ey.performance.android.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
        // Requested so the @Inject members inherited from DpsFragmentActivity are injected too.
        supertype = (Binding<DpsFragmentActivity>) linker.requestBinding(
                "members/com.ey.performance.android.utils.DpsFragmentActivity", PurchasingActivity.class,
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(PurchasingActivity object) {
        // Sets this class's field first, then delegates to the superclass binding.
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        supertype.injectMembers(object);
    }

}
