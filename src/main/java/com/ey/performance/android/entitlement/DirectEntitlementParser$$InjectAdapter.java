/*
 * Lets the Dagger 1 object graph create and fill DirectEntitlementParser instances. attach looks
 * up the members binding of BaseXmlParser, and getDependencies reports it. get builds a parser
 * with its no-argument constructor and then runs injectMembers, which passes the object to that
 * superclass binding. attach must run before get or injectMembers, because supertype stays null
 * until it does.
 */
package com.ey.performance.android.entitlement;

import com.ey.performance.android.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends
        Binding<DirectEntitlementParser> implements
        MembersInjector<DirectEntitlementParser>,
        Provider<DirectEntitlementParser> {

    private Binding<BaseXmlParser> supertype;

    public DirectEntitlementParser$$InjectAdapter() {
        // The first key is for provision and the "members/" key is for member injection; true
        // marks the binding as a singleton, which matches @Singleton on the class.
        super(
                "com.ey.performance.android.entitlement.DirectEntitlementParser",
                "members/com.ey.performance.android.entitlement.DirectEntitlementParser",
                true, DirectEntitlementParser.class);
    }

    @Override
    public void attach(final Linker linker) {
        // Asks for the superclass's members-only key, so that fields declared in BaseXmlParser are
        // injected into the parser.
        supertype = (Binding<BaseXmlParser>) linker
                .requestBinding(
                        "members/com.ey.performance.android.utils.BaseXmlParser",
                        DirectEntitlementParser.class, false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> injectMembersBindings,
            final Set<Binding<?>> injectMembersBindings2) {
        // The constructor takes no arguments, so the only dependency goes into the
        // member-injection set.
        injectMembersBindings2.add(supertype);
    }

    @Override
    public DirectEntitlementParser get() {
        DirectEntitlementParser result = new DirectEntitlementParser();
        // A new parser has no injected superclass state until this call.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final DirectEntitlementParser object) {
        supertype.injectMembers(object);
    }

}
