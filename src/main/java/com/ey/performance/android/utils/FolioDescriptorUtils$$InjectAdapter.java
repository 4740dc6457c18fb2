/*
 * Binds FolioDescriptorUtils as a singleton in the injection graph. attach asks the linker for the
 * LibraryModel binding, and getDependencies lists it as a members dependency. get constructs an
 * instance, then assigns its library model field through injectMembers.
 */
package com.ey.performance.android.utils;

import com.ey.performance.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link FolioDescriptorUtils}.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils>
{
    private Binding<LibraryModel> _libraryModel;

    public FolioDescriptorUtils$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.FolioDescriptorUtils", "members/com.ey.performance.android.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", FolioDescriptorUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_libraryModel);
    }

    @Override
    public FolioDescriptorUtils get()
    {
        FolioDescriptorUtils result = new FolioDescriptorUtils();
        // FolioDescriptorUtils has an empty constructor, so this call is what sets _libraryModel.
        // Without it the field stays null and isViewable cannot look up folios.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioDescriptorUtils object)
    {
        object._libraryModel = _libraryModel.get();
    }
}
