package com.ey.performance.android.library.preview;

import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.ey.performance.android.library.preview.FolioPreviewProvider}.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
    private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;

    public FolioPreviewProvider$$InjectAdapter() {
        // The arguments are the provide key, the members key, the singleton flag matching
        // @Singleton, and the requiring class.
        super("com.ey.performance.android.library.preview.FolioPreviewProvider", "members/com.ey.performance.android.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified class names and must match the keys the graph binds, so
        // renaming or moving a class breaks linking.
        dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.ey.performance.android.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", FolioPreviewProvider.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
    }

    /**
     * Used internally to collect dependencies for the given injectable and any
     * injectables they depend on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(dependencyFactory);
        getBindings.add(signalFactory);
        getBindings.add(executor);
    }

    /**
     * Returns a new instance built from the constructor bindings.
     */
    @Override
    public FolioPreviewProvider get() {
        // Builds a new instance on every call; reuse comes from the singleton flag given to the
        // graph.
        return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    }

}
