package com.ey.performance.android.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ey.performance.android.R;
import com.ey.performance.android.persistence.datatypes.FolioPartType;
import com.ey.performance.android.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The ORM Lite Open Helper gives access to the SQLite database file.
 *
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Name of the database. This is used as SQLite database file name.
	 */
	private static final String DATABASE_NAME = "com.ey.performance.android.db";

	/**
	 * Any time you make changes to your database objects, you may have to
	 * increase the database version.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Performs database upgrades between versions.
	 */
	@Inject UpgradeHelper _upgradeHelper;

	/**
	 * Counts instances so that only one ApplicationOpenHelper is created.
	 */
	private final static AtomicInteger _instanceCount = new AtomicInteger(0);

	/**
	 * Called from injection only.
	 */
	@Inject
	public ApplicationOpenHelper(Context context) {
		// Raising DATABASE_VERSION makes SQLite call onUpgrade with the stored and new version
		// numbers on the next open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		// The increment happens before the check. A second construction undoes its own increment
		// and throws, so the count stays at 1. The superclass constructor has already run by then.
		if (_instanceCount.incrementAndGet() != 1) {
			//rollback the instance counter:
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

		// The custom persisters are registered here, before any DAO can be built from this
		// helper's connection source.
		DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	/**
	 * This is called when the database is first created. Tables are created
	 * on demand by PersistenceManager.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	/**
	 * This is called when your application is upgraded and it has a higher
	 * version number. This allows you to adjust the various data to match the
	 * new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// _upgradeHelper is field-injected after construction. An upgrade only works once
		// injection has finished.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
