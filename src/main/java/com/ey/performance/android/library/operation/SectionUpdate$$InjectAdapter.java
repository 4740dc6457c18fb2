/*
 * Dagger binding that builds SectionUpdate objects and fills their injected fields. attach must
 * run before anything else: it asks the Linker for the FolioFactory binding and for the members
 * binding of BaseSectionDownload, and getDependencies reports both so the graph can resolve them.
 * get() calls the package-private constructor and then injectMembers, which sets _folioFactory and
 * passes the same object to the supertype binding for the inherited fields.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A public final dagger injector class for handling construction and
 * DI for SectionUpdate objects via dagger.
 * 
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate>
        implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
    private Binding<FolioFactory> _folioFactory;
    private Binding<BaseSectionDownload> supertype;

    public SectionUpdate$$InjectAdapter() {
        // The first key lets the graph provide SectionUpdate itself, the second names its members
        // binding, and false marks it as not a singleton.
        super("com.ey.performance.android.library.operation.SectionUpdate", "members/com.ey.performance.android.library.operation.SectionUpdate", false, SectionUpdate.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding(
                "com.ey.performance.android.model.FolioFactory", SectionUpdate.class);
        // The supertype is requested by its members key because it only injects fields into an
        // existing object and does not construct one.
        supertype = (Binding<BaseSectionDownload>) linker.requestBinding(
                "members/com.ey.performance.android.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SectionUpdate get() {
        SectionUpdate result = new SectionUpdate();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SectionUpdate object) {
        object._folioFactory = _folioFactory.get();
        // The subclass field is set first, then the inherited fields are injected through the
        // supertype binding.
        supertype.injectMembers(object);
    }
}
