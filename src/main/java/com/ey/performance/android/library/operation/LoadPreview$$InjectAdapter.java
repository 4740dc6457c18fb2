package com.ey.performance.android.library.operation;

import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LoadPreview>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new instances via the member injected constructor (noarg or
 * otherwise).
 * <li>Injecting the members marked with {@link @Inject}.
 * </ul>
 * This class is an internal implementation detail of the
 * <a href="../LoadPreview.html">LoadPreview</a>
 * class, ignore it if you're just trying to use the public API.
 * 
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview>
		implements MembersInjector<LoadPreview> {
	private Binding<ImageLoader> _imageloader;
	private Binding<DistributionService> _distributionService;
	private Binding<LibraryModel> _libraryModel;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<Operation> supertype;

	/**
	 * A null provide key means this binding only injects members, since instances are built by the
	 * LoadPreview constructor rather than by Dagger.
	 */
	public LoadPreview$$InjectAdapter() {
		super(null, "members/com.ey.performance.android.library.operation.LoadPreview", false,
				LoadPreview.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each field is resolved by its fully qualified type name, with LoadPreview passed as the
		// requester.
		_imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding(
				"com.ey.performance.android.distribution.DistributionService", LoadPreview.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding(
				"com.ey.performance.android.library.model.LibraryModel", LoadPreview.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"com.ey.performance.android.folioview.controller.FolioViewUtils", LoadPreview.class);
		// The members key pulls in Operation's own injected fields, which LoadPreview inherits.
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.ey.performance.android.library.operation.Operation", LoadPreview.class,
				false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		// All dependencies are member injections, and getBindings stays empty because no
		// constructor is injected.
		injectMembersBindings.add(_imageloader);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(LoadPreview object) {
		// Injection runs after construction, so this replaces the ImageLoader assigned in the
		// LoadPreview constructor.
		object._imageloader = _imageloader.get();
		object._distributionService = _distributionService.get();
		object._libraryModel = _libraryModel.get();
		object._folioViewUtils = _folioViewUtils.get();
		// Base-class fields are injected last, after the subclass fields.
		supertype.injectMembers(object);
	}
}
