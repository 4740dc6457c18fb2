package com.ey.performance.android.folioview.view;

import com.ey.performance.android.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A per-type helper class to injects values into object instances. Using this
 * class saves the runtime overhead of looking up values using reflection.
 *
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
	/**
	 * Filled by attach() and read on every injectMembers call.
	 */
	private Binding<ScheduledExecutorService> _executor;
	private Binding<AlertUtils> _alertUtils;

	public ArticleInfoView$$InjectAdapter() {
		// A members-only binding with no provide key. It is not a singleton, and
		// ArticleInfoView.class is recorded as the type requiring it.
		super(null, "members/com.ey.performance.android.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
	}

	/**
	 * Associates {@code ArticleInfoView}'s injectable fields to their
	 * corresponding {@code @Inject}-annotated constructors or bindable methods.
	 */
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Keys are fully qualified type names and must match the keys the providing module
		// registers.
		_executor = (Binding<ScheduledExecutorService>) linker.requestBinding("java.util.concurrent.ScheduledExecutorService",
				ArticleInfoView.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ey.performance.android.utils.AlertUtils", ArticleInfoView.class);
	}

	/**
	 * Copies the marked dependencies related to this type to the given
	 * {@code Set}.
	 */
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_alertUtils);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance.
	 */
	@Override
	public void injectMembers(ArticleInfoView object) {
		// Direct field assignment, so these fields in ArticleInfoView must stay non-private.
		// Called from its bootstrapInjection.
		object._executor = _executor.get();
		object._alertUtils = _alertUtils.get();
	}
}
