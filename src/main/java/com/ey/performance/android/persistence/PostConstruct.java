package com.ey.performance.android.persistence;

/**
 * Post constructor, called after construction and fields injection.
 *
 */
public interface PostConstruct {

	/**
	 * Called after all injected members have been injected.
	 */
	void postConstruct();


	/**
	 * @return true if the postConstruct initialization should be performed.
	 */
	public abstract boolean shouldPostConstruct();
}
