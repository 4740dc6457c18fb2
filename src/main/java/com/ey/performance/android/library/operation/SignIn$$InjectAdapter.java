/*
 * Dagger members injector for SignIn: it fills the injected fields of an existing SignIn but does
 * not construct one, because it does not implement Provider. attach must run before injectMembers,
 * since it resolves the AuthenticationProvider, LibraryModel and Operation members bindings from
 * the Linker. getDependencies lists all three so the graph can check them. injectMembers sets the
 * two SignIn fields and then hands the object to the Operation binding.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A public final dagger injector class for handling construction and
 * DI for SignIn objects via dagger.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn>
        implements MembersInjector<SignIn> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<Operation> supertype;

    public SignIn$$InjectAdapter() {
        // A null provide key means the graph cannot create a SignIn itself; its constructor needs
        // a user name, password and token, so the caller builds the object and then asks for
        // injection.
        super(null, "members/com.ey.performance.android.library.operation.SignIn", false, SignIn.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
                "com.ey.performance.android.auth.AuthenticationProvider", SignIn.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
                "com.ey.performance.android.library.model.LibraryModel", SignIn.class);
        // Requested by its members key so the fields SignIn inherits from Operation are injected
        // as well.
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/com.ey.performance.android.library.operation.Operation", SignIn.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SignIn object) {
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        // Operation's own injected fields are filled last, after the two SignIn fields.
        supertype.injectMembers(object);
    }
}
