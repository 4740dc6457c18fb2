/*
 * Runs one-time upgrade work for the app. At startup it compares the viewer version saved in the
 * "UpgradePrefs" preferences with the running one, queues entitlement calls for old versions that
 * need them, and records the new version. When the database version changes, it migrates the
 * SQLite schema step by step. File cleanups are handed to the background executor and guarded by
 * done flags in the same preferences, so each is scheduled until its task has finished once. A
 * "cleanDataOnFirstUpgrade" entry in the "library" assets folder turns on the wipe of stored files
 * and, for databases upgraded from before version 7, the drop of the library tables.
 */
package com.ey.performance.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.SharedPreferencesFactory;
import com.ey.performance.android.utils.Version;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackgroundExecutor _backgroundExecutor;

    /**
     * Legacy folder cleanup is scheduled on every call, before any version check, and it stops
     * being scheduled only once its task has set its done flag.
     */
    public void upgradeViewer()
    {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();

        boolean assetsCleanDataOnFirstUpgrade = false;

        try
        {
            // list returns the entry names directly under the "library" assets folder; an
            // IOException leaves the flag false, so no wipe is scheduled.
            String[] files = MainApplication.getAppContext().getAssets().list("library");
            assetsCleanDataOnFirstUpgrade = Arrays.asList(files).contains("cleanDataOnFirstUpgrade");

        }
        catch (IOException e)
        {
            //Do nothing.
        }

        if (assetsCleanDataOnFirstUpgrade)
        {
            cleanUpAbrilFoliosIfNeeded();
        }

        // An old version of 0.0.0 is what getOldVersion returns when nothing was saved; if there
        // is also no stored entitlement ticket, the install is taken as new and only the version
        // is recorded.
        if (!oldVersion.equals(currentVersion))
        {
            //In both these cases, we don't need to do anything but change the shared preference
            if (oldVersion.equals(new Version(0,0,0)) && !oldPreferencesFound())
            {
                setCurrentVersion();
            }
            else
            {
                // Both checks compare against the old version, so both can fire: an old version
                // below Version(31, 3) queues re-registration and authentication, while one at or
                // above it but below Version(31, 4) queues only authentication.
                if (oldVersion.compareTo(new Version(31, 3)) < 0)
                {
                    _entitlementService.queueReregisterDevice();

                }
                if (oldVersion.compareTo(new Version(31, 4)) < 0)
                {
                    _entitlementService.queueAuthenticate();
                }

                // Recording the version here means the next call with the same build finds the
                // versions equal and skips this whole block.
                setCurrentVersion();
            }
        }
    }

    /**
     * Each step is guarded by oldVersion < N and the steps run in order. An upgrade from version 1
     * applies every step from 2 through 7, while one from version 5 applies only steps 6 and 7.
     * Each tableExists guard skips a step for a table the database does not have.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2)
        {
            if (tableExists(db, "article"))
            {
                // The table is rebuilt through a temporary copy so it gets a primary key on
                // localStorageId. INSERT ... SELECT * copies by position, so the old table must
                // have the same 41 columns in this order. A duplicate localStorageId among the old
                // rows makes the insert fail.
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart"))
            {
                // Same rebuild as for article, with 14 columns copied by position into a table
                // keyed on localStorageId.
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        if (oldVersion < 3)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }

        if (oldVersion < 4)
        {
            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }

            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");

                // CASE maps isFree 1 to 'free' and 0 to the row's entitlementType; any other
                // isFree value, such as NULL, yields NULL. Only rows with installedVersion above
                // -1 change, so folios that are not installed keep a NULL downloadEntitlementType.
                db.execSQL("UPDATE `folio` SET " +
                               "`downloadEntitlementType` = CASE `isFree` " +
                               "WHEN 1 THEN 'free' " +
                               "WHEN 0 THEN `entitlementType` " +
                               "END " +
                               "WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }

        if (oldVersion < 6)
        {
            if (tableExists(db, "folio"))
            {
                db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // Every existing row is marked to persist; new rows get no value from this step.
                db.execSQL ("UPDATE `folio` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // For folios, rows with installedVersion -1 lose their localRoot and the rest get
                // volumeId 'internal'; in the other three tables volumeId stays NULL.
                db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            if (tableExists(db, "article"))
            {
                db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                db.execSQL ("UPDATE `article` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "section"))
            {
                db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                db.execSQL ("UPDATE `section` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(db, "otherfoliopart"))
            {
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                db.execSQL ("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // The marker check runs after steps 2 to 6, so when the marker is present those tables are
        // first altered and then dropped below.
        boolean assetsCleanDataOnFirstUpgrade = false;

        try
        {
            String[] files = MainApplication.getAppContext().getAssets().list("library");
            assetsCleanDataOnFirstUpgrade = Arrays.asList(files).contains("cleanDataOnFirstUpgrade");

        }
        catch (IOException e)
        {
            //Do nothing.
        }

        if (oldVersion < 7)
        {
            // clean data if library has cleanDataOnFirstUpgrade set

            if (assetsCleanDataOnFirstUpgrade)
            {
                // Drops every library table named here, using IF EXISTS so missing ones are
                // skipped; this method does not recreate them.
                db.execSQL("DROP TABLE IF EXISTS `folio`;");
                db.execSQL("DROP TABLE IF EXISTS `article`;");
                db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
                db.execSQL("DROP TABLE IF EXISTS `section`;");
                db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
                db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
                db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
                db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
                db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
                db.execSQL("DROP TABLE IF EXISTS `subscription`;");
                db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");

            }
        }
    }

    /**
     * A non-null ticket makes upgradeViewer treat a 0.0.0 version as an older install rather than
     * a new one; only the ticket's presence is checked, not its value.
     */
    private boolean oldPreferencesFound()
    {
        return _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket",null) != null;
    }

    private Version getOldVersion() {
        // A missing key yields "0.0.0", which upgradeViewer uses as its case for no saved version.
        return Version.fromString(_sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later read in the same process sees the new value.
        SharedPreferences.Editor edit = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).edit();
        edit.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        edit.apply();
    }

    private boolean tableExists( SQLiteDatabase sqLiteDatabase, String tableName)
    {
        boolean result = false;

        // Matches any schema object with this exact name, not only tables. A null cursor counts as
        // not found, and the cursor is closed before the method returns.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] {tableName});

        if (cursor != null)
        {
            result = (cursor.getCount() > 0);
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes the .library, .previews and .temp directories under the app's external files
     * directory, skipping any name that is missing or not a directory, then sets the done flag so
     * cleanUpLegacyViewerFoliosIfNeeded stops scheduling it.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
        @Override
        public void run()
        {

            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File externalDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File file;
            String[] folderNames = {".library", ".previews", ".temp"};
            for (int i = 0; i < folderNames.length; i++)
            {
                String name = folderNames[i];
                file = _fileUtils.createFile(externalDir, name);
                if (file.exists() && file.isDirectory())
                {
                   _fileUtils.recursiveDelete(file, null);
                }
            }

            // The flag is written only after the deletes, so a call made while the task is still
            // running sees it unset and schedules the task again.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("cleanUpLegacyFoliosDone", true);
            edit.apply();
        }
    };

    /**
     * Reads the flag on the calling thread and hands the deletion to the background executor, so
     * the method returns before any files are removed.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean done = prefs.getBoolean("cleanUpLegacyFoliosDone", false);

        if (!done)
        {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Calls recursiveDelete on the whole external files directory and the cache directory rather
     * than on named folders, then sets its own done flag.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File externalDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();

            _fileUtils.recursiveDelete(externalDir, null);
            _fileUtils.recursiveDelete(cacheDir, null);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("cleanUpAbrilFoliosDone", true);
            edit.apply();
        }
    };

    /**
     * Called only when upgradeViewer finds the asset marker; like the legacy cleanup, it is
     * scheduled on each such call until its task has set the flag.
     */
    protected void cleanUpAbrilFoliosIfNeeded()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean done = prefs.getBoolean("cleanUpAbrilFoliosDone", false);

        if (!done)
        {
            _backgroundExecutor.execute(_cleanUpAbrilFolios);
        }
    }
}
