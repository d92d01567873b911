/*
 * Reads and writes rows of the ConfigV2 table through one lazily created instance returned by get.
 * Each of query, insert, update and delete runs its work through withTx, which takes the writable
 * database from the shared ProvDbConnectionManager, calls the callback and commits only if the
 * callback returns normally. Insert and update copy a fixed list of known keys from the caller's
 * ContentValues into a fresh set, so unknown keys are dropped. They also stamp millisecond
 * timestamps and turn a TTL given in seconds into an absolute expiration time. Query checks the
 * requested projection against the declared column list before any SQL runs.
 */
package com.htc.cs.dm.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.htc.cs.dm.content.ContentDescriptor;
import com.htc.cs.dm.provider.ProvDbDescriptor.ConfigV2.Columns;
import com.htc.cs.env.BuildEnv;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigCacheProviderDAO {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCacheProviderDAO.class);
	
	/**
	 * Formats millisecond timestamps for the debug log lines only, in the default time zone shown
	 * by the trailing z.
	 */
	@SuppressLint("SimpleDateFormat") 
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
	
	/**
	 * Created on the first call to get and never cleared, so the first context passed decides
	 * which connection manager every later caller uses.
	 */
	private static ConfigCacheProviderDAO sInstance = null;
	
	
	/*
	 * DB connection manager
	 */
	
	private ProvDbConnectionManager dbConnMgr = null;

	
	/*
	 * API
	 */
	
	public static ConfigCacheProviderDAO get(Context context) {
		// A null context is rejected even when an instance already exists.
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		// The null check and the creation both happen under the class monitor, so concurrent first
		// calls create only one instance.
		synchronized (ConfigCacheProviderDAO.class) {
			if (sInstance == null) {
				sInstance = new ConfigCacheProviderDAO(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			
			return sInstance;
		}
	}
	
	private ConfigCacheProviderDAO(Context context) {
		this.dbConnMgr = ProvDbConnectionManager.get(context);
	}
	
	/**
	 * If the callback throws, setTransactionSuccessful is skipped and endTransaction in the
	 * finally block rolls the transaction back before the exception propagates; a normal return
	 * commits.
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
	 * The cursor comes from SQLiteQueryBuilder with no grouping or having clause; a null
	 * projection selects every column, and a bad projection throws before the query is built.
	 */
	Cursor query(final String[] projectionIn, final String selectionIn, final String[] selectionInArgs, final String sortOrder) {
		return withTx(new TxCallable<Cursor>() {
			@SuppressLint("Recycle") 
			@Override
			public Cursor call(SQLiteDatabase db) {
				final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

				// Runs inside the transaction, so an IllegalArgumentException here ends it with a
				// rollback of nothing and reaches the caller unchanged.
				checkColumns(projectionIn);
				
				queryBuilder.setTables(ProvDbDescriptor.ConfigV2.TABLE_NAME);
				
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
	 * Returns the new row id; a failed insert throws instead, which rolls back through withTx.
	 */
	long insert(final ContentValues values) {
		return withTx(new TxCallable<Long>() {
			@Override
			public Long call(final SQLiteDatabase db) {
				return insertEntryInTx(db, values);
			}
		});
	}
	
	/**
	 * Builds the row from scratch, so keys that are not listed below are ignored and absent keys
	 * are left to the table's defaults.
	 */
	private long insertEntryInTx(SQLiteDatabase db, ContentValues valuesIn) {
		final ContentValues valuesToInsert = new ContentValues(); 

		// CREATE_TIME and LAST_UPDATE_TIME share this single clock reading, so a new row starts
		// with both equal.
		final long createTimeMs = System.currentTimeMillis();
		valuesToInsert.put(Columns.CREATE_TIME, createTimeMs);
		
		final long lastUpdateTimeMs = createTimeMs;
		valuesToInsert.put(Columns.LAST_UPDATE_TIME, lastUpdateTimeMs);
		
		// containsKey is true even for a key mapped to null, so an explicit null is written as
		// NULL rather than skipped.
		if (hasKey(Columns.APP_ID, valuesIn)) {
			valuesToInsert.put(Columns.APP_ID, valuesIn.getAsString(Columns.APP_ID));
		}
		
		if (hasKey(Columns.VERSION_KEY, valuesIn)) {
			valuesToInsert.put(Columns.VERSION_KEY, valuesIn.getAsString(Columns.VERSION_KEY));
		}
		
		// getAsInteger converts a stored number or numeric string; a value it cannot convert
		// becomes null.
		if (hasKey(Columns.STATUS_CODE, valuesIn)) {
			valuesToInsert.put(Columns.STATUS_CODE, valuesIn.getAsInteger(Columns.STATUS_CODE));
		}
		
		if (hasKey(Columns.STATUS_DATA_JSON, valuesIn)) {
			valuesToInsert.put(Columns.STATUS_DATA_JSON, valuesIn.getAsString(Columns.STATUS_DATA_JSON));
		}
		
		// TTL is in seconds and the expiration in milliseconds, measured from the insert time: a
		// row created at 1,000,000 ms with TTL 60 expires at 1,000,000 + 60 × 1000 = 1,060,000 ms.
		if (hasKey(Columns.TTL, valuesIn)) {
			final long ttlSeconds = valuesIn.getAsLong(Columns.TTL);
			final long expirationTimeMs = lastUpdateTimeMs + (1000L * ttlSeconds);
			
			valuesToInsert.put(Columns.TTL, ttlSeconds);
			valuesToInsert.put(Columns.EXPIRATION_TIME, expirationTimeMs);
		}
		
		if (hasKey(Columns.NEXT_URI, valuesIn)) {
			valuesToInsert.put(Columns.NEXT_URI, valuesIn.getAsString(Columns.NEXT_URI));
		}
		
		if (hasKey(Columns.CONFIG_ID, valuesIn)) {
			valuesToInsert.put(Columns.CONFIG_ID, valuesIn.getAsString(Columns.CONFIG_ID));
		}
		
		if (hasKey(Columns.CONFIG_JSON, valuesIn)) {
			valuesToInsert.put(Columns.CONFIG_JSON, valuesIn.getAsString(Columns.CONFIG_JSON));
		}
		
		if (hasKey(Columns.CONFIG_HASH, valuesIn)) {
			valuesToInsert.put(Columns.CONFIG_HASH, valuesIn.getAsString(Columns.CONFIG_HASH));
		}
		
		if (hasKey(Columns.AUTHORIZATION_CODE, valuesIn)) {
			valuesToInsert.put(Columns.AUTHORIZATION_CODE, valuesIn.getAsInteger(Columns.AUTHORIZATION_CODE));
		}
		
		if (hasKey(Columns.AUTHORIZATION_DATA_JSON, valuesIn)) {
			valuesToInsert.put(Columns.AUTHORIZATION_DATA_JSON, valuesIn.getAsString(Columns.AUTHORIZATION_DATA_JSON));
		}
		
		if (hasKey(Columns.AUTHORIZATION_HASH, valuesIn)) {
			valuesToInsert.put(Columns.AUTHORIZATION_HASH, valuesIn.getAsString(Columns.AUTHORIZATION_HASH));
		}
		
		// The whole row, JSON payloads included, reaches the log only when this build flag is set.
		if (BuildEnv.SECURITY_DEBUG_BUILD) {
			LOGGER.debug("insert: createTime={} ({} ms), values={}", DATE_FORMATTER.format(createTimeMs), createTimeMs, valuesToInsert);
		}
		
		// insertOrThrow raises SQLException on a constraint failure instead of returning -1, so
		// callers never see a -1 row id from this method.
		return db.insertOrThrow(ProvDbDescriptor.ConfigV2.TABLE_NAME, null, valuesToInsert);
	}

	/**
	 * Returns the number of rows changed; as with SQLiteDatabase.update, a null where clause
	 * touches every row.
	 */
	int update(final ContentValues values, final String whereClause, final String[] whereBindArgs) {
		return withTx(new TxCallable<Integer>() {
			@Override
			public Integer call(final SQLiteDatabase db) {
				return updateEntryInTx(db, values, whereClause, whereBindArgs);
			}
		});
	}
	
	/**
	 * Only LAST_UPDATE_TIME is refreshed; CREATE_TIME is never written here, and EXPIRATION_TIME
	 * changes only when the caller passes a TTL.
	 */
	private int updateEntryInTx(SQLiteDatabase db, ContentValues valuesIn, String whereClause, String[] whereBindArgs) {
		final ContentValues valuesToUpdate = new ContentValues();
		
		final long lastUpdateTimeMs = System.currentTimeMillis();
		valuesToUpdate.put(Columns.LAST_UPDATE_TIME, lastUpdateTimeMs);
		
		if (hasKey(Columns.APP_ID, valuesIn)) {
			valuesToUpdate.put(Columns.APP_ID, valuesIn.getAsString(Columns.APP_ID));
		}
		
		if (hasKey(Columns.VERSION_KEY, valuesIn)) {
			valuesToUpdate.put(Columns.VERSION_KEY, valuesIn.getAsString(Columns.VERSION_KEY));
		}
		
		if (hasKey(Columns.STATUS_CODE, valuesIn)) {
			valuesToUpdate.put(Columns.STATUS_CODE, valuesIn.getAsInteger(Columns.STATUS_CODE));
		}
		
		if (hasKey(Columns.STATUS_DATA_JSON, valuesIn)) {
			valuesToUpdate.put(Columns.STATUS_DATA_JSON, valuesIn.getAsString(Columns.STATUS_DATA_JSON));
		}
		
		// The new expiration counts from this update, not from creation: TTL 3600 given at time T
		// yields T + 3,600,000 ms.
		if (hasKey(Columns.TTL, valuesIn)) {
			final long ttlSeconds = valuesIn.getAsLong(Columns.TTL);
			final long expirationTimeMs = lastUpdateTimeMs + (1000L * ttlSeconds);
			
			valuesToUpdate.put(Columns.TTL, ttlSeconds);
			valuesToUpdate.put(Columns.EXPIRATION_TIME, expirationTimeMs);
		}
		
		if (hasKey(Columns.NEXT_URI, valuesIn)) {
			valuesToUpdate.put(Columns.NEXT_URI, valuesIn.getAsString(Columns.NEXT_URI));
		}
		
		if (hasKey(Columns.CONFIG_ID, valuesIn)) {
			valuesToUpdate.put(Columns.CONFIG_ID, valuesIn.getAsString(Columns.CONFIG_ID));
		}
		
		if (hasKey(Columns.CONFIG_JSON, valuesIn)) {
			valuesToUpdate.put(Columns.CONFIG_JSON, valuesIn.getAsString(Columns.CONFIG_JSON));
		}
		
		if (hasKey(Columns.CONFIG_HASH, valuesIn)) {
			valuesToUpdate.put(Columns.CONFIG_HASH, valuesIn.getAsString(Columns.CONFIG_HASH));
		}
		
		if (hasKey(Columns.AUTHORIZATION_CODE, valuesIn)) {
			valuesToUpdate.put(Columns.AUTHORIZATION_CODE, valuesIn.getAsInteger(Columns.AUTHORIZATION_CODE));
		}
		
		if (hasKey(Columns.AUTHORIZATION_DATA_JSON, valuesIn)) {
			valuesToUpdate.put(Columns.AUTHORIZATION_DATA_JSON, valuesIn.getAsString(Columns.AUTHORIZATION_DATA_JSON));
		}
		
		if (hasKey(Columns.AUTHORIZATION_HASH, valuesIn)) {
			valuesToUpdate.put(Columns.AUTHORIZATION_HASH, valuesIn.getAsString(Columns.AUTHORIZATION_HASH));
		}
		
		if (BuildEnv.SECURITY_DEBUG_BUILD) {
			LOGGER.debug("update: updateTime={} ({} ms), values={}", DATE_FORMATTER.format(lastUpdateTimeMs), lastUpdateTimeMs, valuesToUpdate);
		}
		
		return db.update(ProvDbDescriptor.ConfigV2.TABLE_NAME, valuesToUpdate, whereClause, whereBindArgs);
	}

	/**
	 * Returns the number of deleted rows; a null selection deletes every row in the table.
	 */
	int delete(final String selection, final String[] selectionArgs) {
		return withTx(new TxCallable<Integer>() {
			@Override
			public Integer call(SQLiteDatabase db) {
				return db.delete(ProvDbDescriptor.ConfigV2.TABLE_NAME, selection, selectionArgs);
			}
		});
	}
	
	/**
	 * True for a key present with a null value, which lets callers clear a column explicitly.
	 */
	private boolean hasKey(String key, ContentValues values) {
		return values.containsKey(key);
	}
	
	/**
	 * Null means all columns and passes; duplicates collapse in the set, and any name missing from
	 * ContentDescriptor's list, such as one misspelled column, throws and lists the allowed names.
	 */
	private void checkColumns(String[] projection) {
		final String[] available = ContentDescriptor.ConfigV2.Columns.ALL_COLUMNS;
		
		if (projection != null) {
			final Set<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			final Set<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			// Check if requested columns are available
			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException("Unknown columns in projection.  Available columns: " + Arrays.toString(available));
			}
        }
	}
	
	
	/*
	 * Helpers 
	 */
	
	private interface TxCallable<T> {
		/**
		 * Runs with a transaction already open on db; throwing from here makes withTx roll back.
		 */
		public T call(SQLiteDatabase db);
	}
}
