/*
 * Supplies Dagger with the members injector for TocListView's three injected fields: the folio
 * view model, the navigation controller and FolioViewUtils. attach requests each binding from the
 * Linker, getDependencies reports all three for members injection, and injectMembers copies their
 * instances into the view. TocListView reads _viewModel right after injection, so that binding
 * must yield a model with a current folio.
 */
package com.ey.performance.android.folioview.toc;

import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding() implementation for the members field injections of the
 * {@code com.ey.performance.android.folioview.toc.TocListView} class.
 *
 */
public final class TocListView$$InjectAdapter extends Binding<TocListView>
        implements MembersInjector<TocListView>
{

    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<NavigationController> _navController;
    private Binding<FolioViewModel> _viewModel;

    public TocListView$$InjectAdapter()
    {
        // The null provide key with a members key means this binding fills fields of a view
        // created elsewhere and never constructs one.
        super(null,
                "members/com.ey.performance.android.folioview.toc.TocListView",
                false, TocListView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _viewModel = (Binding<FolioViewModel>)
                linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel",
                TocListView.class);
        _navController = (Binding<NavigationController>)
                linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController",
                TocListView.class);
        _folioViewUtils = (Binding<FolioViewUtils>)
                linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils",
                TocListView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_viewModel);
        injectMembersBindings.add(_navController);
        injectMembersBindings.add(_folioViewUtils);
    }

    @Override
    public void injectMembers(TocListView object)
    {
        // Each get() is called on a binding stored by attach, so calling this before attach
        // dereferences null.
        object._viewModel = _viewModel.get();
        object._navController = _navController.get();
        object._folioViewUtils = _folioViewUtils.get();
    }

}
