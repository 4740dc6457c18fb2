package com.ey.performance.android.persistence;

/**
 * Persistable is the interface for model objects that are persisted.
 */
public interface Persistable {
	void persist() throws java.sql.SQLException;
	void unpersist() throws java.sql.SQLException;

}
