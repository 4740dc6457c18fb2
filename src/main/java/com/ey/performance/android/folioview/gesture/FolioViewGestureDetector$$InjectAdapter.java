/*
 * Dagger binding that builds FolioViewGestureDetector: attach looks up bindings for a Context and
 * a FolioViewGestureListener, getDependencies reports both to the graph, and get constructs a
 * detector from their values.
 */
package com.ey.performance.android.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
    private Binding<Context> context;
    private Binding<FolioViewGestureListener> listener;

    public FolioViewGestureDetector$$InjectAdapter() {
        // The true flag marks this binding as singleton, matching the class's @Singleton
        // annotation.
        super("com.ey.performance.android.folioview.gesture.FolioViewGestureDetector", "members/com.ey.performance.android.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
        listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
        getBindings.add(listener);
    }

    @Override
    public FolioViewGestureDetector get() {
        // Needs attach to have run first, or both fields are still null and this throws.
        FolioViewGestureDetector result = new FolioViewGestureDetector(context.get(), listener.get());
        return result;
    }
}
