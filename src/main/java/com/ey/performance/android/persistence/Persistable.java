package com.ey.performance.android.persistence;

/**
 * Persistable is a marker interface for model objects that are persisted.
 */
public interface Persistable {

}
