/*
 * Wires RendererFactory into a Dagger object graph. attach looks up one binding per dependency by
 * its fully qualified class name, and getDependencies reports those bindings to the graph. get
 * then builds the factory with the executor as its constructor argument and fills the five
 * injected fields. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
    private Binding<BackgroundExecutor> executor;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FileUtils> _fileUtils;

    public RendererFactory$$InjectAdapter() {
        // The arguments are the provision key, the members-injection key, a singleton flag set to
        // true to match @Singleton on RendererFactory, and the class that requires the bindings.
        super("com.ey.performance.android.content.RendererFactory", "members/com.ey.performance.android.content.RendererFactory", true, RendererFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key string must equal the dependency's fully qualified class name, or the linker
        // will look up a different binding.
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", RendererFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ey.performance.android.pdf.PdfManager", RendererFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", RendererFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ey.performance.android.image.BitmapFactory", RendererFactory.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", RendererFactory.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", RendererFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor goes to getBindings because it is a constructor dependency; the remaining
        // five are field dependencies and go to injectMembersBindings.
        getBindings.add(executor);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public RendererFactory get() {
        // The object is constructed first and then field-injected, so the RendererFactory
        // constructor can rely only on the executor; its @Inject fields are still null there.
        RendererFactory result = new RendererFactory(executor.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RendererFactory object) {
        // Each field is assigned from its linked binding's get(); a field added to RendererFactory
        // needs its own binding, attach lookup, dependency entry and assignment here.
        object._pdfManager = _pdfManager.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._fileUtils = _fileUtils.get();
    }

}
