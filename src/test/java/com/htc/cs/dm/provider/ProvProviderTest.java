/*
 * Runs the provisioning content provider through ContentResolver. Config rows are inserted, read
 * by item URI and by app ID, updated and deleted. An app row is inserted and read back, and a URI
 * the provider does not match is refused with IllegalArgumentException. Deletes on a collection
 * URI with no selection remove every row left, so the expected counts depend on the rows earlier
 * steps left behind.
 */
package com.htc.cs.dm.provider;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.cs.dm.content.ContentDescriptor.ConfigV2;
import com.htc.cs.dm.content.ContentDescriptor.DMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvProviderTest {

    /**
     * Builds a complete ConfigV2 row; only the app ID and version key vary between calls, while
     * the times, status and JSON are fixed.
     */
    private static ContentValues config(String appID, String versionKey) {
        ContentValues values = new ContentValues();
        values.put(ConfigV2.Columns.APP_ID, appID);
        values.put(ConfigV2.Columns.VERSION_KEY, versionKey);
        values.put(ConfigV2.Columns.CREATE_TIME, 1L);
        values.put(ConfigV2.Columns.LAST_UPDATE_TIME, 1L);
        values.put(ConfigV2.Columns.STATUS_CODE, 0);
        values.put(ConfigV2.Columns.CONFIG_JSON, "{\"a\":1}");
        return values;
    }

    @Test
    public void configsAndAppsStoredReadUpdatedAndDeleted() {
        ContentResolver resolver = app().getContentResolver();

        // insert returns the new row's item URI, which is kept to address that one row in query,
        // update and delete.
        Uri item = resolver.insert(ConfigV2.RESOURCE_COLLECTION_URI, config("com.example.one", "one-1"));
        resolver.insert(ConfigV2.RESOURCE_COLLECTION_URI, config("com.example.two", "two-1"));
        try (Cursor cursor = resolver.query(item, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("com.example.one", cursor.getString(cursor.getColumnIndex(ConfigV2.Columns.APP_ID)));
            // Querying the item URI yields exactly that row, although two configs are stored.
            assertEquals(1, cursor.getCount());
        }
        ContentValues change = new ContentValues();
        change.put(ConfigV2.Columns.CONFIG_JSON, "{\"a\":2}");
        // Updating through the item URI with no selection changes exactly one row.
        assertEquals(1, resolver.update(item, change, null, null));
        try (Cursor cursor = resolver.query(ConfigV2.RESOURCE_COLLECTION_URI, null,
                ConfigV2.Columns.APP_ID + "=?", new String[] {"com.example.one"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("{\"a\":2}", cursor.getString(cursor.getColumnIndex(ConfigV2.Columns.CONFIG_JSON)));
        }
        assertEquals(1, resolver.delete(item, null, null));
        // Two rows were inserted and one was deleted by item URI, so the collection delete removes
        // the one left, the second app's row.
        assertEquals(1, resolver.delete(ConfigV2.RESOURCE_COLLECTION_URI, null, null));

        ContentValues app = new ContentValues();
        app.put(DMApp.Columns.APP_ID, "com.example.one");
        app.put(DMApp.Columns.VERSION_KEY, "one-1");
        app.put(DMApp.Columns.CREATE_TIME, 1L);
        app.put(DMApp.Columns.LAST_UPDATE_TIME, 1L);
        app.put(DMApp.Columns.VERSION_CODE, 3);
        app.put(DMApp.Columns.VERSION_NAME, "3.0");
        Uri appItem = resolver.insert(DMApp.RESOURCE_COLLECTION_URI, app);
        try (Cursor cursor = resolver.query(appItem, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("3.0", cursor.getString(cursor.getColumnIndex(DMApp.Columns.VERSION_NAME)));
        }
        // Collection-wide delete works for the app table too; one row was inserted, so one is
        // removed.
        assertEquals(1, resolver.delete(DMApp.RESOURCE_COLLECTION_URI, null, null));

        try {
            // The path unknown sits under the provider's authority but matches none of its tables.
            resolver.query(Uri.parse("content://com.htc.cs.dm.provisioning/unknown"), null, null, null, null);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
