/*
 * Creates, upgrades and resets the SQLite database behind the provisioning provider, built on
 * Android's SQLiteOpenHelper. A single process-wide instance is made lazily by get, so every
 * caller shares the same helper and connection. The schema has two tables, one for configs and one
 * for apps, each with an autoincrement _id row key and an index on app_id, and their names come
 * from ProvDbDescriptor. onCreate builds that schema, onUpgrade moves a version-1 file to it by
 * dropping the old config table and rebuilding, and dropCreate wipes and rebuilds it on demand.
 */
package com.htc.cs.dm.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvDbConnectionManager extends SQLiteOpenHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProvDbConnectionManager.class);
    /**
     * Schema version handed to SQLiteOpenHelper; opening a file stamped with a lower version makes
     * the helper call onUpgrade, so raising this number needs a matching branch there.
     */
    private static final int DB_VERSION = 2;
    private static final String DATABASE_NAME = "provisioning.db";

    /**
     * Guarded by the class lock in get; it keeps the first Context passed in for the life of the
     * process.
     */
    private static ProvDbConnectionManager sInstance = null;

    /**
     * A null context is rejected before the lock is taken. The null check and the creation sit in
     * one synchronized block so two threads can't both build a helper, and later calls return the
     * same object whatever Context they pass.
     */
    public static ProvDbConnectionManager get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (ProvDbConnectionManager.class) {
            if (sInstance == null) {
                sInstance = new ProvDbConnectionManager(context, DATABASE_NAME);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private ProvDbConnectionManager(Context context, String databaseName) {
        // A null cursor factory means default cursors; the database file is opened or created only
        // on the first getReadableDatabase or getWritableDatabase call, not here.
        super(context, databaseName, null, DB_VERSION);
    }

    /**
     * app_id and version_key are each unique, so an insert repeating either value fails with a
     * constraint error. Time columns are stored as INT and the *_json columns as TEXT.
     */
    private static final String CREATE_CONFIGS_TABLE_DDL = "CREATE TABLE "
        + ProvDbDescriptor.ConfigV2.TABLE_NAME
        + " ("
        + ProvDbDescriptor.ConfigV2.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + ProvDbDescriptor.ConfigV2.Columns.APP_ID + " TEXT NOT NULL UNIQUE, "
        + ProvDbDescriptor.ConfigV2.Columns.VERSION_KEY + " TEXT NOT NULL UNIQUE, "
        + ProvDbDescriptor.ConfigV2.Columns.CREATE_TIME + " INT NOT NULL, "
        + ProvDbDescriptor.ConfigV2.Columns.LAST_UPDATE_TIME + " INT NOT NULL, "

        + ProvDbDescriptor.ConfigV2.Columns.STATUS_CODE + " INT NOT NULL, "
        + ProvDbDescriptor.ConfigV2.Columns.STATUS_DATA_JSON + " TEXT, "

        + ProvDbDescriptor.ConfigV2.Columns.TTL + " INT, "
        + ProvDbDescriptor.ConfigV2.Columns.NEXT_URI + " TEXT, "
        + ProvDbDescriptor.ConfigV2.Columns.EXPIRATION_TIME + " INT, "

        + ProvDbDescriptor.ConfigV2.Columns.CONFIG_ID + " TEXT, "
        + ProvDbDescriptor.ConfigV2.Columns.CONFIG_JSON + " TEXT, "
        + ProvDbDescriptor.ConfigV2.Columns.CONFIG_HASH + " TEXT, "

        + ProvDbDescriptor.ConfigV2.Columns.AUTHORIZATION_CODE + " INT, "
        + ProvDbDescriptor.ConfigV2.Columns.AUTHORIZATION_DATA_JSON + " TEXT, "
        + ProvDbDescriptor.ConfigV2.Columns.AUTHORIZATION_HASH + " TEXT"
        + ")";

    private static final String CREATE_CONFIGS_APP_ID_INDEX_DDL = "CREATE INDEX "
        + "CONFIGS_APP_ID_INDEX ON "
        + ProvDbDescriptor.ConfigV2.TABLE_NAME + " ("
            + ProvDbDescriptor.ConfigV2.Columns.APP_ID + ")";

    private static final String CREATE_DMAPPS_TABLE_DDL = "CREATE TABLE "
        + ProvDbDescriptor.DMApp.TABLE_NAME
        + " ("
        + ProvDbDescriptor.DMApp.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + ProvDbDescriptor.DMApp.Columns.APP_ID + " TEXT NOT NULL UNIQUE, "
        + ProvDbDescriptor.DMApp.Columns.VERSION_KEY + " TEXT NOT NULL, "
        + ProvDbDescriptor.DMApp.Columns.CREATE_TIME + " INT NOT NULL, "
        + ProvDbDescriptor.DMApp.Columns.LAST_UPDATE_TIME + " INT NOT NULL, "
        + ProvDbDescriptor.DMApp.Columns.VERSION_CODE + " INT NOT NULL, "
        + ProvDbDescriptor.DMApp.Columns.VERSION_NAME + " TEXT NOT NULL"
        + ")";

    /**
     * Index names share one namespace per SQLite database, so this name must differ from the
     * config index name.
     */
    private static final String CREATE_DMAPPS_INDEX_DDL = "CREATE INDEX "
        + "CONFIGS_NAME_INDEX ON "
        + ProvDbDescriptor.DMApp.TABLE_NAME + " ("
            + ProvDbDescriptor.DMApp.Columns.APP_ID + ")";

    /**
     * The version-1 config table is dropped only during upgrade; dropCreate never touches it.
     */
    private static final String DROP_V1_CONFIGS_TABLE_DDL = "DROP TABLE IF EXISTS " + ProvDbDescriptor.ConfigV1.TABLE_NAME;
    private static final String DROP_CONFIGS_TABLE_DDL = "DROP TABLE IF EXISTS " + ProvDbDescriptor.ConfigV2.TABLE_NAME;
    private static final String DROP_DMAPPS_TABLE_DDL = "DROP TABLE IF EXISTS " + ProvDbDescriptor.DMApp.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGGER.trace("enter");

        LOGGER.trace("Create table DDL: [{}]", CREATE_CONFIGS_TABLE_DDL);
        // Each table is created before its index, since CREATE INDEX needs the table to already
        // exist.
        db.execSQL(CREATE_CONFIGS_TABLE_DDL);

        LOGGER.trace("Create index DDL: [{}]", CREATE_CONFIGS_APP_ID_INDEX_DDL);
        db.execSQL(CREATE_CONFIGS_APP_ID_INDEX_DDL);

        LOGGER.trace("Create table DDL: [{}]", CREATE_DMAPPS_TABLE_DDL);
        db.execSQL(CREATE_DMAPPS_TABLE_DDL);

        LOGGER.trace("Create index DDL: [{}]", CREATE_DMAPPS_INDEX_DDL);
        db.execSQL(CREATE_DMAPPS_INDEX_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LOGGER.info("*** Upgrade database: from version={}, to version={}", oldVersion, newVersion);

        switch (oldVersion) {
            case 1:
                LOGGER.trace("Drop V1 config table DDL: [{}]", DROP_V1_CONFIGS_TABLE_DDL);
                // From version 1 the old config table is dropped and, for target version 2, the
                // current schema is built by reusing onCreate; any other target throws, which
                // aborts the open.
                db.execSQL(DROP_V1_CONFIGS_TABLE_DDL);

                switch (newVersion) {
                    case 2:
                        onCreate(db);
                        return;

                    default:
                        LOGGER.error("Don't know how to upgrade to DB version {}", newVersion);
                        throw new IllegalStateException("Don't know how to upgrade to DB version " + newVersion);
                }

            case 2:
                LOGGER.trace("Drop V2 dmapps table DDL: [{}]", DROP_DMAPPS_TABLE_DDL);
                db.execSQL(DROP_DMAPPS_TABLE_DDL);

                LOGGER.trace("Drop V2 config table DDL: [{}]", DROP_CONFIGS_TABLE_DDL);
                db.execSQL(DROP_CONFIGS_TABLE_DDL);
                break;

            default:
                break;
        }

        // Any old version not handled by an early return ends here, for example 3, and the
        // exception propagates out of the getWritableDatabase or getReadableDatabase call that
        // triggered the upgrade.
        LOGGER.error("Don't know how to upgrade from DB version {}", oldVersion);
        throw new IllegalStateException("Don't know how to upgrade from DB version " + oldVersion);
    }

    public void dropCreate() {
        LOGGER.info("Drop/create...");
        // Getting the writable database can itself run onCreate or onUpgrade first if the file is
        // new or older than DB_VERSION.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DROP_CONFIGS_TABLE_DDL);
        db.execSQL(DROP_DMAPPS_TABLE_DDL);
        // The drops use IF EXISTS so they succeed even when a table is missing; every row in both
        // tables is lost before the schema is rebuilt.
        onCreate(db);
    }
}
