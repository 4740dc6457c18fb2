/*
 * Builds FolioPreviewProviderDependencyFactory instances for Dagger and injects their fields.
 * attach() looks up seven bindings by their type-name keys, and getDependencies() reports them to
 * the graph: six as constructor dependencies and ApplicationOpenHelper as a members-injection
 * dependency. get() calls the six-argument constructor and then injectMembers(), which sets the
 * package-visible _helper field. attach() must run before get() or injectMembers(), because until
 * then every binding field is null.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.persistence.ApplicationOpenHelper;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.ey.performance.android.library.preview.FolioPreviewProviderDependencyFactory}.
 * Provides new instances and supports members injection of existing instances.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
    private Binding<SignalFactory> signalFactory;
    private Binding<BackgroundExecutor> executor;
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<StreamFactory> streamFactory;
    private Binding<DistributionService> distributionService;
    /**
     * Unlike the other six, this value is not a constructor argument. It is written into the
     * factory's _helper field after construction.
     */
    private Binding<ApplicationOpenHelper> helper;

    public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
        // The true flag marks this as a singleton binding, matching the @Singleton annotation on
        // the factory class.
        super("com.ey.performance.android.library.preview.FolioPreviewProviderDependencyFactory", "members/com.ey.performance.android.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the requested type. The second argument records
        // which class required the binding.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
        bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
        streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
        distributionService = (Binding<DistributionService>) linker.requestBinding("com.ey.performance.android.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
        helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.ey.performance.android.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
    }

    /**
     * Used internally to collect dependencies for the given injectable and any
     * injectables they depend on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(signalFactory);
        getBindings.add(executor);
        getBindings.add(fileUtils);
        getBindings.add(bitmapFactory);
        getBindings.add(streamFactory);
        getBindings.add(distributionService);
        // The helper goes into the members-injection set rather than getBindings because it is
        // only needed by injectMembers, not by the constructor.
        injectMembersBindings.add(helper);
    }

    /**
     * Injects the members of {@code object}.
     */
    @Override
    public void injectMembers(FolioPreviewProviderDependencyFactory object) {
        object._helper = helper.get();
    }

    @Override
    public FolioPreviewProviderDependencyFactory get() {
        // The bindings' values are passed in the same order as the constructor's parameters, from
        // signal factory through distribution service.
        FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
        // Without this step _helper stays null, and createDiskCache() would hand a null
        // ApplicationOpenHelper to its RecordManager.
        injectMembers(result);
        return result;
    }

}
