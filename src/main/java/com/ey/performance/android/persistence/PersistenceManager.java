package com.ey.performance.android.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The persistence manager uses the injected singleton Application Open Helper to create DAOs.
 *
 */
@Singleton
public class PersistenceManager {
	@Inject ModelObjectCache _modelObjectCache;

	/**
	 * Application Open Helper access the database File.
	 */
	@Inject ApplicationOpenHelper _helper;

	@Inject
	public PersistenceManager() {
	}

	/**
	 * Helper method to create ORM Lite DAO object with Cache.
	 * The table is created if it does not exist yet.
	 *
	 * @return the DAO or throw SQLException
	 *         other OrmLite Database (SQL) exception
	 */
	public <T, ID> Dao<T, ID>  createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
		ConnectionSource cs = _helper.getConnectionSource();
		// Tables are created only here, on each DAO request, because the helper's onCreate does
		// nothing.
		TableUtils.createTableIfNotExists(cs, clazz);
		Dao<T, ID> dao =  DaoManager.createDao(cs, clazz);
		// All DAOs share the singleton cache, so one id maps to one cached instance across DAOs.
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	/**
	 * Helper method to create DAO with String ID
	 *
	 * @see #createDao(Class, Class)
	 */
	public <T> Dao<T, String>  createDao(Class<T> clazz) throws SQLException {
		// This overload only serves models whose id type is String.
		return createDao(clazz, java.lang.String.class);
	}
}
