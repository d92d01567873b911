/*
 * Reads and writes rows of the DMApp table through one lazily created instance, in the same way as
 * ConfigCacheProviderDAO. Each operation runs through withTx on the writable database from
 * ProvDbConnectionManager, committing only when the callback returns normally. Insert copies only
 * APP_ID, VERSION_KEY, VERSION_CODE and VERSION_NAME from the caller's values and stamps equal
 * create and update times. A supplied null version code is stored as 0 and a null version name as
 * "<unknown>". Update can change the version fields but never APP_ID or CREATE_TIME.
 */
package com.htc.cs.dm.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.htc.cs.dm.content.ContentDescriptor;
import com.htc.cs.dm.provider.ProvDbDescriptor.DMApp.Columns;
import com.htc.cs.env.BuildEnv;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EnabledAppProviderDAO {
	private static final Logger LOGGER = LoggerFactory.getLogger(EnabledAppProviderDAO.class);
	
	@SuppressLint("SimpleDateFormat") 
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
	
	/**
	 * Created on the first call to get and never cleared; the first context passed decides which
	 * connection manager is used.
	 */
	private static EnabledAppProviderDAO sInstance = null;
	
	
	/*
	 * DB connection manager
	 */
	
	private ProvDbConnectionManager dbConnMgr = null;

	
	/*
	 * API
	 */
	
	static EnabledAppProviderDAO get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		// Creation happens under the class monitor, so concurrent first calls still create only
		// one instance.
		synchronized (EnabledAppProviderDAO.class) {
			if (sInstance == null) {
				sInstance = new EnabledAppProviderDAO(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			
			return sInstance;
		}
	}
	
	private EnabledAppProviderDAO(Context context) {
		this.dbConnMgr = ProvDbConnectionManager.get(context);
	}
	
	/**
	 * A throw from the callback skips setTransactionSuccessful, so endTransaction rolls back and
	 * the exception reaches the caller.
	 */
	private <T> T withTx(TxCallable<T> callable) {
		SQLiteDatabase db = dbConnMgr.getWritableDatabase();
		
		try {
			db.beginTransaction();
			T result = callable.call(db);
			db.setTransactionSuccessful();
			
			return result;
			
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * The projection is checked against ContentDescriptor.DMApp's columns first; a null projection
	 * selects every column.
	 */
	Cursor query(final String[] projectionIn, final String selectionIn, final String[] selectionInArgs, final String sortOrder) {
		return withTx(new TxCallable<Cursor>() {
			@SuppressLint("Recycle") 
			@Override
			public Cursor call(SQLiteDatabase db) {
				final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
				
				checkColumns(projectionIn);
				
				queryBuilder.setTables(ProvDbDescriptor.DMApp.TABLE_NAME);
				
				final Cursor cursor = 
					queryBuilder.query(
						db, 
						projectionIn,
						selectionIn, 
						selectionInArgs, 
						null,
						null,
						sortOrder);
				
				return cursor;
			}
		});
	}
	
	/**
	 * Returns the new row id; a failure throws and rolls back through withTx.
	 */
	long insert(final ContentValues values) {
		return withTx(new TxCallable<Long>() {
			@Override
			public Long call(final SQLiteDatabase db) {
				return insertEntryInTx(db, values);
			}
		});
	}
	
	private long insertEntryInTx(SQLiteDatabase db, ContentValues valuesIn) {
		final ContentValues valuesToInsert = new ContentValues(); 
		
		// One clock reading feeds both timestamps, so a new row's create and last update times are
		// equal.
		final long createTimeMs = System.currentTimeMillis();
		valuesToInsert.put(Columns.CREATE_TIME, createTimeMs);
		
		final long lastUpdateTimeMs = createTimeMs;
		valuesToInsert.put(Columns.LAST_UPDATE_TIME, lastUpdateTimeMs);
		
		// containsKey is true for a key mapped to null, so an explicit null APP_ID is written as
		// NULL.
		if (hasKey(Columns.APP_ID, valuesIn)) {
			valuesToInsert.put(Columns.APP_ID, valuesIn.getAsString(Columns.APP_ID));
		}
		
		if (hasKey(Columns.VERSION_KEY, valuesIn)) {
			valuesToInsert.put(Columns.VERSION_KEY, valuesIn.getAsString(Columns.VERSION_KEY));
		}
		
		// The default applies only when the key is present: a supplied null becomes 0, while a
		// missing key leaves the column to the table default.
		if (hasKey(Columns.VERSION_CODE, valuesIn)) {
			Integer versionCode = valuesIn.getAsInteger(Columns.VERSION_CODE);
			if (versionCode == null) {
				versionCode = 0;
			}
			valuesToInsert.put(Columns.VERSION_CODE, versionCode);
		}
		
		// As with the version code, a supplied null becomes "<unknown>" and an absent key is left
		// out.
		if (hasKey(Columns.VERSION_NAME, valuesIn)) {
			String versionName = valuesIn.getAsString(Columns.VERSION_NAME);
			if (versionName == null) {
				versionName = "<unknown>";
			}
			valuesToInsert.put(Columns.VERSION_NAME, versionName);
		}
		
		if (BuildEnv.SECURITY_DEBUG_BUILD) {
			LOGGER.debug("insert: createTime={} ({} ms), values={}", DATE_FORMATTER.format(createTimeMs), createTimeMs, valuesToInsert);
		}
		
		// insertOrThrow raises SQLException on a constraint failure instead of returning -1.
		return db.insertOrThrow(ProvDbDescriptor.DMApp.TABLE_NAME, null, valuesToInsert);
	}
	
	int update(final ContentValues values, final String whereClause, final String[] whereBindArgs) {
		return withTx(new TxCallable<Integer>() {
			@Override
			public Integer call(final SQLiteDatabase db) {
				return updateEntryInTx(db, values, whereClause, whereBindArgs);
			}
		});
	}
	
	/**
	 * APP_ID is not copied here, so an update can never move a row to another app id; only the
	 * version fields and LAST_UPDATE_TIME change.
	 */
	private int updateEntryInTx(SQLiteDatabase db, ContentValues valuesIn, String whereClause, String[] whereBindArgs) {
		final ContentValues valuesToUpdate = new ContentValues();
		
		final long lastUpdateTimeMs = System.currentTimeMillis();
		valuesToUpdate.put(Columns.LAST_UPDATE_TIME, lastUpdateTimeMs);
		
		if (hasKey(Columns.VERSION_KEY, valuesIn)) {
			valuesToUpdate.put(Columns.VERSION_KEY, valuesIn.getAsString(Columns.VERSION_KEY));
		}
		
		if (hasKey(Columns.VERSION_CODE, valuesIn)) {
			Integer versionCode = valuesIn.getAsInteger(Columns.VERSION_CODE);
			if (versionCode == null) {
				versionCode = 0;
			}
			valuesToUpdate.put(Columns.VERSION_CODE, versionCode);
		}
		
		if (hasKey(Columns.VERSION_NAME, valuesIn)) {
			String versionName = valuesIn.getAsString(Columns.VERSION_NAME);
			if (versionName == null) {
				versionName = "<unknown>";
			}
			valuesToUpdate.put(Columns.VERSION_NAME, versionName);
		}
		
		if (BuildEnv.SECURITY_DEBUG_BUILD) {
			LOGGER.debug("update: updateTime={} ({} ms), values={}", DATE_FORMATTER.format(lastUpdateTimeMs), lastUpdateTimeMs, valuesToUpdate);
		}
		
		// Returns the count of changed rows; a null where clause updates every row.
		return db.update(ProvDbDescriptor.DMApp.TABLE_NAME, valuesToUpdate, whereClause, whereBindArgs);
	}
	
	/**
	 * Returns the count of deleted rows; a null selection empties the table.
	 */
	int delete(final String selection, final String[] selectionArgs) {
		return withTx(new TxCallable<Integer>() {
			@Override
			public Integer call(SQLiteDatabase db) {
				return db.delete(ProvDbDescriptor.DMApp.TABLE_NAME, selection, selectionArgs);
			}
		});
	}
	
	private boolean hasKey(String key, ContentValues values) {
		return values.containsKey(key);
	}
	
	/**
	 * Null passes as all columns; unlike the ConfigV2 check, the error message does not list the
	 * allowed names.
	 */
	private void checkColumns(String[] projection) {
		final String[] available = ContentDescriptor.DMApp.Columns.ALL_COLUMNS;

		if (projection != null) {
			final Set<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			final Set<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// Check if requested columns are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
	
	
	/*
	 * Helpers
	 */
	
	private interface TxCallable<T> {
		/**
		 * Called with a transaction already open on db; throwing makes withTx roll back.
		 */
		public T call(SQLiteDatabase db);
	}
}
