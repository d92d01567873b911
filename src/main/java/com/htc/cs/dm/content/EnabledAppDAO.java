/*
 * Reads and writes rows describing enabled apps through a content provider whose collection URI
 * comes from ContentUriBuilder.DMApp. Each public method builds that URI and hands
 * ProvProvider.withCPClient a default value plus an anonymous callback. The callback receives the
 * URI and a ContentProviderClient, then either delegates to a private *UsingCP helper or calls the
 * client directly. Query helpers turn cursor rows into EnabledAppEntry objects via
 * getEntryUsingCursor, while insert and update copy an EnabledAppSpec's fields into ContentValues.
 * One shared instance, created lazily under a class lock, supplies the application context for
 * every call.
 */
package com.htc.cs.dm.content;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.htc.cs.dm.content.ContentDescriptor.DMApp.Columns;
import com.htc.cs.dm.provider.ContentUriBuilder;
import com.htc.cs.dm.provider.ProvProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for managing the enabled apps database.
 */
public class EnabledAppDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnabledAppDAO.class);

    /**
     * Literal selection that matches rows by app ID; delete binds the app ID as the single
     * argument.
     */
    private static final String DELETE_BY_APP_ID_WHERE_CLAUSE = "app_id=?";

    /**
     * Singleton pattern.
     */
    private static EnabledAppDAO sInstance = null;

    /**
     * Holds the application context rather than the caller's context, so the long-lived singleton
     * keeps no reference to a shorter-lived component.
     */
    private Context appContext;

    /**
     * Get an EnabledAppDAO singleton.
     * 
     * @param context
     *            An application context.
     * @return An instance for the given context.
     */
    public static EnabledAppDAO get(Context context) {
        // The null check runs before the lock, so a null context is rejected even after the
        // instance exists.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Only the first caller's context is used; later calls with a different context get the
        // same instance.
        synchronized (EnabledAppDAO.class) {
            if (sInstance == null) {
                sInstance = new EnabledAppDAO(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private EnabledAppDAO(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Get all of the enabled apps currently known to this device.
     */
    public List<EnabledAppEntry> getEnabledApps() {
        final Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        // Passes an immutable empty list as the default argument to withCPClient; the callback
        // does the actual query.
        return ProvProvider.withCPClient(appContext, contentUri, Collections.<EnabledAppEntry> emptyList(),
                new ProvProvider.CPCallable<List<EnabledAppEntry>>() {

                    @Override
                    public List<EnabledAppEntry> call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                        return getEnabledAppsUsingCP(contentUri, client);
                    }

                });
    }

    private List<EnabledAppEntry> getEnabledAppsUsingCP(Uri contentUri, ContentProviderClient cpClient) throws RemoteException {

        // A null projection, selection and sort order request every column of every row in
        // provider-defined order.
        Cursor cursor = cpClient.query(contentUri, null, null, null, null);
        if (cursor == null) {
            // A null cursor yields an empty list rather than null, so callers can always iterate
            // the result.
            return Collections.emptyList();
        }

        List<EnabledAppEntry> apps = new ArrayList<EnabledAppEntry>();
        try {
            while (cursor.moveToNext()) {
                EnabledAppEntry app = getEntryUsingCursor(cursor);
                apps.add(app);
            }
        } finally {
            cursor.close();
        }

        return apps;
    }

    public EnabledAppEntry getEnabledApp(final String appID) {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        return ProvProvider.withCPClient(appContext, contentUri, null, new ProvProvider.CPCallable<EnabledAppEntry>() {

            @Override
            public EnabledAppEntry call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                return getEnabledAppUsingCP(contentUri, client, appID);
            }

        });
    }

    /**
     * Returns an entry only when exactly one row matches the app ID; zero matches or duplicates
     * (for example two rows for the same ID) both yield null.
     */
    private EnabledAppEntry getEnabledAppUsingCP(Uri contentUri, ContentProviderClient cpClient, String appID) throws RemoteException {
        String[] projection = null;
        String where = String.format("%s=?", Columns.APP_ID);
        String[] whereArgs = { appID };
        String sortOrder = null;

        Cursor cursor = cpClient.query(contentUri, projection, where, whereArgs, sortOrder);
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() == 1) {
                // The cursor starts before the first row, so it must be advanced before any column
                // can be read.
                if (!cursor.moveToNext()) {
                    return null;
                }
                return getEntryUsingCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Reads the cursor's current row by column name, so column order in the provider does not
     * matter; the caller must have positioned the cursor on a row first.
     */
    private EnabledAppEntry getEntryUsingCursor(Cursor cursor) {
        String appID = cursor.getString(cursor.getColumnIndex(Columns.APP_ID));
        long createTime = cursor.getLong(cursor.getColumnIndex(Columns.CREATE_TIME));
        long lastUpdateTime = cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATE_TIME));
        int androidVersionCode = cursor.getInt(cursor.getColumnIndex(Columns.VERSION_CODE));
        String androidVersionName = cursor.getString(cursor.getColumnIndex(Columns.VERSION_NAME));
        String versionKey = cursor.getString(cursor.getColumnIndex(Columns.VERSION_KEY));
        // Argument order for hydrate differs from the read order: the version key comes second,
        // before the two timestamps.
        return EnabledAppEntry.hydrate(appID, versionKey, createTime, lastUpdateTime, androidVersionCode, androidVersionName);
    }

    /**
     * Insert enabled apps into the database.
     */
    public void insert(final List<EnabledAppSpec> specs) {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        ProvProvider.withCPClient(appContext, contentUri, null, new ProvProvider.CPCallable<Void>() {

            @Override
            public Void call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                // Inserts in list order, one provider insert per spec, all through the same client
                // obtained by a single withCPClient call.
                for (EnabledAppSpec spec : specs) {
                    insertUsingCP(contentUri, client, spec);
                }
                return null;
            }

        });
    }

    /**
     * Insert a single enabled app entry in the database.
     */
    public void insert(final EnabledAppSpec spec) {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        ProvProvider.withCPClient(appContext, contentUri, null, new ProvProvider.CPCallable<Void>() {

            @Override
            public Void call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                insertUsingCP(contentUri, client, spec);
                return null;
            }

        });
    }

    /**
     * Writes only the four spec fields; create and last-update times are not put into the values.
     */
    private void insertUsingCP(Uri contentUri, ContentProviderClient cpClient, EnabledAppSpec spec) throws RemoteException {
        ContentValues values = new ContentValues();
        values.put(Columns.APP_ID, spec.getAppID());
        values.put(Columns.VERSION_CODE, spec.getAndroidVersionCode());
        values.put(Columns.VERSION_NAME, spec.getAndroidVersionName());
        values.put(Columns.VERSION_KEY, spec.getVersionKey());
        // The URI returned by insert is discarded.
        cpClient.insert(contentUri, values);
    }

    /**
     * Update an entry representing an enabled app.
     */
    public void update(final EnabledAppSpec spec) {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        ProvProvider.withCPClient(appContext, contentUri, null, new ProvProvider.CPCallable<Void>() {

            @Override
            public Void call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                updateUsingCP(contentUri, client, spec);
                return null;
            }

        });
    }

    /**
     * Matches by app ID and rewrites only the version fields; the app ID itself is never changed,
     * and if no row matches nothing is inserted.
     */
    private void updateUsingCP(Uri contentUri, ContentProviderClient cpClient, EnabledAppSpec spec) throws RemoteException {
        String where = String.format("%s=?", Columns.APP_ID);
        String[] whereArgs = { spec.getAppID() };

        ContentValues values = new ContentValues();
        values.put(Columns.VERSION_CODE, spec.getAndroidVersionCode());
        values.put(Columns.VERSION_NAME, spec.getAndroidVersionName());
        values.put(Columns.VERSION_KEY, spec.getVersionKey());
        // The count of updated rows is discarded.
        cpClient.update(contentUri, values, where, whereArgs);
    }

    /**
     * Delete an entry representing an enabled app.
     * 
     * @param appID
     *            The app whose entry is deleted.
     * @return rowCount The number of rows deleted
     */
    public int delete(final String appID) {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        // -1 is the default argument here; a real delete count can never be negative.
        return ProvProvider.withCPClient(appContext, contentUri, -1, new ProvProvider.CPCallable<Integer>() {

            @Override
            public Integer call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                String where = DELETE_BY_APP_ID_WHERE_CLAUSE;
                String[] whereArgs = { appID };
                return client.delete(contentUri, where, whereArgs);
            }

        });
    }

    /**
     * Delete all entries representing enabled apps.
     * 
     * @return rowCount The number of rows deleted
     */
    public int deleteAll() {
        Uri contentUri = ContentUriBuilder.DMApp.get(appContext).getResourceCollectionUri();
        return ProvProvider.withCPClient(appContext, contentUri, -1, new ProvProvider.CPCallable<Integer>() {
            @Override
            public Integer call(Uri contentUri, ContentProviderClient client) throws RemoteException {
                // A null selection applies the delete to every row in the collection.
                return client.delete(contentUri, null, null);
            }
        });
    }
}
