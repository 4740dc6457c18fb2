/*
 * Dagger members-injection binding that fills the six @Inject fields of ArticleViewController.
 * attach resolves one binding per dependency, getDependencies reports them, and injectMembers
 * copies each instance into its field, so attach must run before injectMembers.
 */
package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Binding adapter class for the dependency injection of the {@code ArticleViewController}.
 *
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MemoryManager> _memoryManager;
	private Binding<NavigationController> _navController;

	public ArticleViewController$$InjectAdapter() {
		// The null provide key and the members/ key make this a members-only binding, false marks
		// it as not a singleton, and the class is given as the requester.
		super(null, "members/com.ey.performance.android.folioview.controller.ArticleViewController", false, ArticleViewController.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each request names ArticleViewController as the requester, and the unchecked casts rely
		// on each key string matching the field's type.
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ey.performance.android.folioview.controller.ViewControllerFactory", ArticleViewController.class);
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.ViewFactory", ArticleViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", ArticleViewController.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", ArticleViewController.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ey.performance.android.content.MemoryManager", ArticleViewController.class);
		_navController = (Binding<NavigationController>) linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController", ArticleViewController.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All six go into the members-injection set and none into the get set, because this
		// adapter never constructs the controller itself.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_navController);
	}

	@Override
	public void injectMembers(ArticleViewController object) {
		// Runs when the ArticleViewController constructor calls inject(this), which happens before
		// that constructor uses _viewFactory to create its view.
		object._controllerFactory = _controllerFactory.get();
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._memoryManager = _memoryManager.get();
		object._navController = _navController.get();
	}
}
