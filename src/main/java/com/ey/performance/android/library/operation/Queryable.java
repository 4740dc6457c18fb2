/*
 * Looks up one object by string id and may throw SQLException.
 */
package com.ey.performance.android.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
	T queryForId(String id) throws SQLException;
}
