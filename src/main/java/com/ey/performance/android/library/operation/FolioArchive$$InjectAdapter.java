/*
 * Builds FolioArchive instances and fills their injected fields from the Dagger 1 object graph.
 * attach resolves one binding for each injected field, plus the member injector of the Operation
 * superclass. getDependencies reports all of them as member-injection dependencies. get and
 * injectMembers then take a value from each binding and put it in the matching field. attach must
 * run before get or injectMembers, because those two read the bindings it sets.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<com.ey.performance.android.library.operation.FolioArchive>} used to inject
 * members on instances of {@code com.ey.performance.android.library.operation.FolioArchive}.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
    /**
     * Each binding field stays null until attach runs, and then supplies the value for the
     * FolioArchive field of the same name.
     */
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DownloadManager> _downloadManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    /**
     * Injects the fields that Operation declares, so one FolioArchive receives its parent's
     * dependencies as well as its own.
     */
    private Binding<Operation> supertype;

    public FolioArchive$$InjectAdapter() {
        // The two keys let this adapter serve both plain lookups and member-only injection. The
        // false flag marks the binding as not a singleton, so each get builds a new FolioArchive.
        super("com.ey.performance.android.library.operation.FolioArchive", "members/com.ey.performance.android.library.operation.FolioArchive", false, FolioArchive.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", FolioArchive.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", FolioArchive.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.ey.performance.android.auth.AuthenticationProvider", FolioArchive.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", FolioArchive.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", FolioArchive.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.ey.performance.android.library.operation.DownloadManager", FolioArchive.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager", FolioArchive.class);
        // The members/ key asks only for field injection of Operation, not for a way to construct
        // one, because FolioArchive is the object being built.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", FolioArchive.class, false, true);
    }

    /**
     * Add directly required bindings/providers to the provided set.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the member-injection set and none into getBindings, because the
        // no-argument constructor needs no injected values.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(supertype);
    }

    @Override public FolioArchive get() {
        // The protected constructor is reachable because this adapter is in FolioArchive's
        // package. Fields are filled straight away, so the caller never receives an uninjected
        // instance.
        FolioArchive result = new FolioArchive();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(FolioArchive object) {
        // Fills the fields FolioArchive declares, then passes the same object to supertype for the
        // fields Operation declares. If attach has not run, these calls throw a
        // NullPointerException.
        object._fileUtils = _fileUtils.get();
        object._settingsService = _settingsService.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._executor = _executor.get();
        object._downloadManager = _downloadManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();
        supertype.injectMembers(object);
    }

}
