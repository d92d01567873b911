/*
 * Exposes the config and app tables to other components through Android's ContentProvider
 * interface. Each call matches the URI against ContentUriMatcher's tokens, then routes to
 * ConfigCacheProviderDAO for the config table or EnabledAppProviderDAO for the app table. The DAOs
 * are fetched once in onCreate and must exist before any request arrives. Collection URIs pass the
 * caller's selection through, while item URIs replace it with a lookup on the _id taken from the
 * path. Writes notify observers of the URI, and applyBatch runs a list of operations in one
 * transaction on the shared database helper. withCPClient is a static helper for clients calling
 * into a provider.
 */
package com.htc.cs.dm.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvProvider extends ContentProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProvProvider.class);

    private ConfigCacheProviderDAO configCacheProviderDAO;
    private EnabledAppProviderDAO enabledAppProviderDAO;

    @Override
    public boolean onCreate() {
        // Both DAOs come from their own get(Context) factories; returning true tells Android the
        // provider is ready, and every request method relies on these fields being set here.
        configCacheProviderDAO = ConfigCacheProviderDAO.get(getContext());
        enabledAppProviderDAO = EnabledAppProviderDAO.get(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {

        String mimeType;

        // An unknown URI throws instead of returning null; no caller logging happens here, unlike
        // in the data methods.
        switch (ContentUriMatcher.get(getContext()).getMatcher().match(uri)) {
            case ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TOKEN:
                mimeType = ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TYPE;
                break;

            case ContentUriMatcher.ConfigV2.RESOURCE_ITEM_TOKEN:
                mimeType = ContentUriMatcher.ConfigV2.RESOURCE_ITEM_TYPE;
                break;

            case ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TOKEN:
                mimeType = ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TYPE;
                break;

            case ContentUriMatcher.DMApp.RESOURCE_ITEM_TOKEN:
                mimeType = ContentUriMatcher.DMApp.RESOURCE_ITEM_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selectionIn, String[] selectionInArgs, String sortOrder) {

        // Logs the caller first; this call doesn't stop the request.
        checkCaller();

        final int matchToken = ContentUriMatcher.get(getContext()).getMatcher().match(uri);

        Cursor cursor;

        switch (matchToken) {

            case ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TOKEN:
                LOGGER.debug("query: config collection");
                cursor = configCacheProviderDAO.query(projectionIn, selectionIn, selectionInArgs, sortOrder);
                break;

            case ContentUriMatcher.ConfigV2.RESOURCE_ITEM_TOKEN:
                // The second path segment is taken as the row id, so segments [table, "42"] give
                // the selection "_id=?" with argument "42". For item URIs the caller's selection
                // and arguments are ignored, while projection and sort order pass through. Binding
                // the id as an argument keeps it out of the SQL text.
                String configRowId = uri.getPathSegments().get(1);
                LOGGER.debug("query: config item, appID={}", configRowId);
                String configItemSelection = String.format("%s=?", ProvDbDescriptor.ConfigV2.Columns.ID);
                String[] configItemSelectionArgs = new String[] {
                    configRowId
                };
                cursor = configCacheProviderDAO.query(projectionIn, configItemSelection, configItemSelectionArgs, sortOrder);
                break;

            case ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TOKEN:
                LOGGER.debug("query: enabled app collection");
                cursor = enabledAppProviderDAO.query(projectionIn, selectionIn, selectionInArgs, sortOrder);
                break;

            case ContentUriMatcher.DMApp.RESOURCE_ITEM_TOKEN:
                String appRowId = uri.getPathSegments().get(1);
                LOGGER.debug("query: enabled app item, rowId={}", appRowId);
                String appItemSelection = String.format("%s=?", ProvDbDescriptor.DMApp.Columns.ID);
                String[] appItemSelectionArgs = new String[] {
                        appRowId
                };
                cursor = enabledAppProviderDAO.query(projectionIn, appItemSelection, appItemSelectionArgs, sortOrder);
                break;

            default:
                LOGGER.error("Unknown content provider match type: {}", matchToken);
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // The null guard covers a DAO that returns no cursor; registering the URI lets the
        // cursor's owner hear later notifyChange calls made by insert, update and delete.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        checkCaller();

        final int matchToken = ContentUriMatcher.get(getContext()).getMatcher().match(uri);

        long id;
        Uri newResourceUri;

        switch (matchToken) {

            // Only collection URIs accept inserts; an item URI falls to the default branch and
            // throws. The DAO's new row id is turned into the item URI that is returned to the
            // caller.
            case ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TOKEN:
                id = configCacheProviderDAO.insert(values);
                newResourceUri = ContentUriBuilder.ConfigV2.get(getContext()).buildResourceUri(id);
                break;

            case ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TOKEN:
                id = enabledAppProviderDAO.insert(values);
                newResourceUri = ContentUriBuilder.DMApp.get(getContext()).buildResourceUri(id);
                break;

            default:
                LOGGER.error("Invalid URI: {}", uri);
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Observers on the collection URI are notified after every insert that returns, without
        // the id being checked.
        getContext().getContentResolver().notifyChange(uri, null);

        return newResourceUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        checkCaller();

        final int rowsUpdated;
        final int matchToken = ContentUriMatcher.get(getContext()).getMatcher().match(uri);

        switch (matchToken) {

            case ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TOKEN:
                // An empty or null selection is passed as null with null arguments, so the DAO
                // gets no filter and any stray arguments are dropped.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = configCacheProviderDAO.update(values, null, null);
                    LOGGER.debug("update: config collection: rowsUpdated={}", rowsUpdated);
                } else {
                    rowsUpdated = configCacheProviderDAO.update(values, selection, selectionArgs);
                    LOGGER.debug("update: config collection: selection={}, selectionArgs={}, rowsUpdated={}",
                            selection, selectionArgs, rowsUpdated);
                }
                break;

            case ContentUriMatcher.ConfigV2.RESOURCE_ITEM_TOKEN:
                String configRowId = uri.getPathSegments().get(1);
                LOGGER.debug("update: config item, ID={}", configRowId);
                String configItemSelection = String.format("%s=?", ProvDbDescriptor.ConfigV2.Columns.ID);
                String[] configItemSelectionArgs = new String[] {
                    configRowId
                };
                rowsUpdated = configCacheProviderDAO.update(values, configItemSelection, configItemSelectionArgs);
                break;

            case ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TOKEN:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = enabledAppProviderDAO.update(values, null, null);
                    LOGGER.debug("update: enabled app collection: rowsUpdated={}", rowsUpdated);
                } else {
                    rowsUpdated = enabledAppProviderDAO.update(values, selection, selectionArgs);
                    LOGGER.debug("update: enabled app collection: selection={}, selectionArgs={}, rowsUpdated={}",
                            selection, selectionArgs, rowsUpdated);
                }
                break;

            case ContentUriMatcher.DMApp.RESOURCE_ITEM_TOKEN:
                String appRowId = uri.getPathSegments().get(1);
                LOGGER.debug("update: enabled app item, ID={}", appRowId);
                String appItemSelection = String.format("%s=?", ProvDbDescriptor.DMApp.Columns.ID);
                String[] appItemSelectionArgs = new String[] {
                        appRowId
                };
                rowsUpdated = enabledAppProviderDAO.update(values, appItemSelection, appItemSelectionArgs);
                break;

            default:
                LOGGER.error("Unknown content provider match type: {}", matchToken);
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Observers hear about the change only when at least one row matched, so an update of zero
        // rows sends no notification.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        checkCaller();

        final int rowsDeleted;
        final int matchToken = ContentUriMatcher.get(getContext()).getMatcher().match(uri);

        switch (matchToken) {

            case ContentUriMatcher.ConfigV2.RESOURCE_COLLECTION_TOKEN:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = configCacheProviderDAO.delete(null, null);
                    LOGGER.debug("delete: config collection: rowsDeleted={}", rowsDeleted);
                } else {
                    rowsDeleted = configCacheProviderDAO.delete(selection, selectionArgs);
                    LOGGER.debug("delete: config collection: selection={}, selectionArgs={}, rowsDeleted={}",
                            selection, selectionArgs, rowsDeleted);
                }
                break;

            case ContentUriMatcher.ConfigV2.RESOURCE_ITEM_TOKEN:
                // Same row-id binding as in query: through an item URI, only the _id row named in
                // the path can be deleted.
                String configRowId = uri.getPathSegments().get(1);
                LOGGER.debug("delete: config item, ID={}", configRowId);
                String configItemSelection = String.format("%s=?", ProvDbDescriptor.ConfigV2.Columns.ID);
                String[] configItemSelectionArgs = new String[] {
                    configRowId
                };
                rowsDeleted = configCacheProviderDAO.delete(configItemSelection, configItemSelectionArgs);
                break;

            case ContentUriMatcher.DMApp.RESOURCE_COLLECTION_TOKEN:
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = enabledAppProviderDAO.delete(null, null);
                    LOGGER.debug("delete: enabled app collection: rowsDeleted={}", rowsDeleted);
                } else {
                    rowsDeleted = enabledAppProviderDAO.delete(selection, selectionArgs);
                    LOGGER.debug("delete: enabled app collection: selection={}, selectionArgs={}, rowsDeleted={}",
                            selection, selectionArgs, rowsDeleted);
                }
                break;

            case ContentUriMatcher.DMApp.RESOURCE_ITEM_TOKEN:
                String appRowId = uri.getPathSegments().get(1);
                LOGGER.debug("delete: enabled app item, ID={}", appRowId);
                String appItemSelection = String.format("%s=?", ProvDbDescriptor.DMApp.Columns.ID);
                String[] appItemSelectionArgs = new String[] {
                        appRowId
                };
                rowsDeleted = enabledAppProviderDAO.delete(appItemSelection, appItemSelectionArgs);
                break;

            default:
                LOGGER.error("Unknown content provider match type: {}", matchToken);
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // Same rule as in update: a delete that removes nothing sends no notification.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The transaction is opened on the shared helper's writable database. Each operation's
        // apply calls back into this provider's insert, update or delete, so checkCaller and the
        // DAOs run for every step.
        final SQLiteDatabase db = ProvDbConnectionManager.get(getContext()).getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing results and the index lets a later operation use back-references to ids
                // produced by earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation succeeded; if one throws, the flag is never set
            // and endTransaction in finally rolls the whole batch back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Work to run against an acquired client; it may throw RemoteException, which withCPClient
     * turns into its default value.
     */
    public interface CPCallable<T> {
        T call(Uri uri, ContentProviderClient provider) throws RemoteException;
    }

    /**
     * Acquires an unstable client, so the calling process isn't killed if the provider's process
     * dies. A dead provider or any other remote failure is logged and returns defaultValue, so a
     * count query given 0 would return 0. Other exceptions from the callable propagate, and the
     * client is released in finally on every path.
     */
    public static <T> T withCPClient(Context context, Uri uri, T defaultValue, CPCallable<T> runnable) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentProviderClient provider = resolver.acquireUnstableContentProviderClient(uri);
        try {
            return runnable.call(uri, provider);
        } catch (DeadObjectException e) {
            LOGGER.error("Content provider uri={} is dead.", uri);
            return defaultValue;
        } catch (RemoteException e) {
            LOGGER.error("RemoteException communicating with content provider uri={}: {}", uri, e);
            return defaultValue;
        } finally {
            provider.release();
        }
    }

    /**
     * Binder.getCallingUid gives the remote caller's uid only while a binder call is in progress,
     * and this process's own uid otherwise. The uid's name and package list are written to the
     * debug log; nothing is returned, and no check here decides whether the call proceeds.
     */
    private void checkCaller() {

        // get info about the requesting entity
        int uid = Binder.getCallingUid();
        PackageManager pm = getContext().getPackageManager();

        // log metadata
        List<String> packageNames = Arrays.asList(pm.getPackagesForUid(uid));
        String uidName = pm.getNameForUid(uid);
        LOGGER.debug("Caller: uid={} ({}) packages={}", uidName, uid, packageNames);

    }

}
