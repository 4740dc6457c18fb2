package com.ey.performance.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implement ORM Lite Cache
 *
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

	/**
	 * Inter connect a model object's post constructor with injection
	 */
	@Inject ObjectGraph applicationGraph;

	/**
	 * Use injection for singleton
	 */
	@Inject
	public ModelObjectCache() {
		super(true); //use WeakReference memory
	}

	/**
	 * This will prevent the put operation from overwriting a new object and cause a slow down
	 * with LAZY loading models.
	 */
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		// This is an identity check. Putting the instance already cached skips the store, the
		// injection and postConstruct. A different instance for the same id replaces it and is
		// initialized.
		if (get(clazz, id) != data) {
			super.put(clazz, id, data);
			if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct()) {
				applicationGraph.inject(data);
				((PostConstruct) data).postConstruct();
			}
		}
	}

	/**
	 * Silent put can be used for preloading data
	 *
	 */
	public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
		// This bypasses the identity check, injection and postConstruct.
		super.put(clazz, id, data);
	}
}
