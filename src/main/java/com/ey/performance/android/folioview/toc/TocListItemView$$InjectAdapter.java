/*
 * Supplies Dagger with the members injector for TocListItemView. attach requests the BitmapFactory
 * binding from the Linker, getDependencies lists it for members injection, and injectMembers
 * assigns its instance to the view's _bitmapFactory field. syncWithArticle decodes thumbnails
 * through that field, so injection must come before any article with a thumbnail is shown.
 */
package com.ey.performance.android.folioview.toc;

import com.ey.performance.android.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding() implementation for the members field injections of the
 * {@code com.ey.performance.android.folioview.toc.TocListItemView} class.
 *
 */
public final class TocListItemView$$InjectAdapter extends
        Binding<TocListItemView> implements MembersInjector<TocListItemView>
{

    private Binding<BitmapFactory> _bitmapFactory;

    public TocListItemView$$InjectAdapter()
    {
        // The null provide key with a members key means this binding only fills fields of an
        // existing view.
        super(null,
                "members/com.ey.performance.android.folioview.toc.TocListItemView",
                false, TocListItemView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _bitmapFactory = (Binding<BitmapFactory>)
                linker.requestBinding("com.ey.performance.android.image.BitmapFactory",
                TocListItemView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_bitmapFactory);
    }

    @Override
    public void injectMembers(TocListItemView object)
    {
        object._bitmapFactory = _bitmapFactory.get();
    }

}
