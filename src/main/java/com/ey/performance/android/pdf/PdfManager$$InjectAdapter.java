/*
 * Dagger binding that builds PdfManager instances and fills their package-visible
 * _backgroundExecutor field. attach must run before get or injectMembers, because it resolves the
 * BackgroundExecutor binding that both read. get calls the no-argument constructor and then
 * injects members.
 */
package com.ey.performance.android.pdf;

import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PdfManager>} for constructor injection. 
 * Creates and configures a new PdfManager instance
 * each time Dagger needs one. 
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {

    private Binding<BackgroundExecutor> _backgroundExecutor;

    public PdfManager$$InjectAdapter() {
        // The true argument marks this binding as singleton-scoped, and the class is given as the
        // requester for error reporting.
        super("com.ey.performance.android.pdf.PdfManager", "members/com.ey.performance.android.pdf.PdfManager", true,
                PdfManager.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", PdfManager.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> get, final Set<Binding<?>> injectMembers) {
        // The executor is listed only as a members dependency, because the constructor takes no
        // arguments.
        injectMembers.add(_backgroundExecutor);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#get()
     */
    @Override
    public PdfManager get() {
        // The constructor already injects itself through the application graph and builds its
        // scheduler from that executor, before the assignment in injectMembers runs.
        final PdfManager result = new PdfManager();
        injectMembers(result);
        return result;
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override
    public void injectMembers(final PdfManager object) {
        object._backgroundExecutor = _backgroundExecutor.get();
    }

}
