package com.htc.cs.dm.content;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ContentDescriptor.ConfigV2.Columns;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.provider.ContentUriBuilder;
import com.htc.cs.dm.provider.ProvDbConnectionManager;
import com.htc.cs.dm.provider.ProvProvider;
import com.htc.cs.dm.provider.ProvProvider.CPCallable;
import com.htc.cs.env.BuildEnv;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access object for the ConfigCache table. The table is also managed by an underlying content
 * provider and this DAO primarily interfaces to that content provider instead of directly with SQLite. 
 */
public class ConfigCacheDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCacheDAO.class);
    
    /** Formats milliseconds since Epoch as a date.
     *  We use this to convert our expire times to a human readable date when debugging. */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
    
    private static ConfigCacheDAO sInstance = null;
    
    private Context appContext;
    
    private DMConfigController dmConfigCtrl;
    
    /**
     * @return the single instance of this DAO, if not already instantiated, a new instance will be created
     * 
     * @param context the event receiving context
     * @throws IllegalArgumentException if context is null
     */
    public static ConfigCacheDAO get( Context context ){
        // The null check runs before the lock, so a null context fails even when the instance
        // already exists.
        if ( context == null ){
            throw new IllegalArgumentException( "context is null" );
        }

        // The lock on the class object guards creation, so concurrent first calls still produce a
        // single instance.
        synchronized( ConfigCacheDAO.class ){
            if ( sInstance == null ) {
                // Only the first caller's context is used. Later calls return the same instance
                // and ignore the context they pass.
                sInstance = new ConfigCacheDAO( context );
                LOGGER.debug( "Created new instance: {}", sInstance );
            }
            return sInstance;
        }
    }
    
    /**
     * Constructor
     * 
     * @param context the event receiving context
     */
    private ConfigCacheDAO( Context context ){
        this( context, DMConfigController.get( context ), ProvDbConnectionManager.get( context ));
    }
    
    /**
     * This constructor lets a subclass supply its own DMConfigController and
     * ProvDbConnectionManager instead of the shared ones.
     */
    protected ConfigCacheDAO( Context context, DMConfigController dmConfigModel, ProvDbConnectionManager dbConnMgr ){
        // The application context is kept rather than the caller's, so the static instance does
        // not hold on to an Activity or Service.
        this.appContext = context.getApplicationContext();
        this.dmConfigCtrl = dmConfigModel;
    }
    
    //==================================================================================
    // methods
    //==================================================================================
    
    public Set<String> findAllAppID(){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Collections.<String>emptySet(),
                new CPCallable<Set<String>>() {
                    @Override
                    public Set<String> call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getAllAppIDUsingCP( cpBaseContentUri, cpClient );
                    }
                });
    }
    
    /**
     * Returns a Set<String> of all AppIDs (which identifies all the known configs) 
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     */
    private Set<String> getAllAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient )
            throws RemoteException {
        
        // Only app_id is fetched, because these rows are collected as IDs rather than mapped to
        // entries.
        String[] projection = new String[] { Columns.APP_ID };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, selection, selectionArgs, sortOrder );
        
        if ( cursor == null ) {
            // A null cursor yields an immutable empty set, which looks the same as an empty table.
            return Collections.<String>emptySet();
        } else {
            // A HashSet drops repeated appIDs, so the set may hold fewer items than the cursor has
            // rows.
            Set<String> collectedAppID = new HashSet<String>();
            
            try {
                while ( cursor.moveToNext() ){
                    String appID = cursor.getString( cursor.getColumnIndex( Columns.APP_ID ) );
                    collectedAppID.add( appID );
                }
                return collectedAppID;
            } finally {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the list of all configurations in the cache table
     * 
     * @return all configurations in the cache table
     */
    public List<ConfigCacheEntry> findAllConfigCacheEntry(){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Collections.<ConfigCacheEntry>emptyList(),
                new CPCallable<List<ConfigCacheEntry>>() {
                    @Override
                    public List<ConfigCacheEntry> call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getAllConfigCacheEntryUsingCP( cpBaseContentUri, cpClient );
                    }
                });
    }
    
    // returns the current time plus the expired TTL hysteresis, in milliseconds
    private long getTargetExpirationTimeMs() {
        long nowMs = System.currentTimeMillis();
        // Example: a hysteresis of 30,000 ms moves the target 30 seconds ahead, so entries
        // expiring within the next 30 seconds count as stale. The config is read again on every
        // call.
        return nowMs + this.dmConfigCtrl.getConfig().getExpiredTtlHysteresisMs();
    }
    
    /**
     * Returns a List of config cache entries that are expired (or expire within the hysteresis window)
     * 
     * @return list of expired cache entries
     */
    public List<ConfigCacheEntry> findAllStaleConfigCacheEntry() {
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Collections.<ConfigCacheEntry>emptyList(),
                new CPCallable<List<ConfigCacheEntry>>() {
                    @Override
                    public List<ConfigCacheEntry> call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        // A null projection fetches all columns, which the entry mapper needs
                        // because it reads every column by name.
                        String[] projection = null;
                        String whereClause = FIND_ALL_STALE_CACHE_ENTRIES_WHERE_CLAUSE;
                        // The bound is computed when the callable runs. It is now plus the
                        // configured hysteresis, passed as decimal text because selection
                        // arguments are strings. Example: now 1,000,000 ms and hysteresis 60,000
                        // ms give 1,060,000, so an entry expiring at 1,030,000 already counts as
                        // stale.
                        String targetExpirationTimeMs = Long.toString( getTargetExpirationTimeMs() );
                        String[] whereBindArgs = new String[] { targetExpirationTimeMs };
                        String sortOrder = null;
                        // The stale-entry query reuses the general mapper, so every returned entry
                        // is fully hydrated from all columns.
                        return getAllConfigCacheEntryUsingCP( cpBaseContentUri, cpClient,
                                projection, whereClause, whereBindArgs, sortOrder );                                         
                    }
                });
    }
    
    
    //------------------------ Find all by applying predicates
    
    private List<ConfigCacheEntry> getAllConfigCacheEntryUsingCP( Uri contentUri, ContentProviderClient cpClient )
                throws RemoteException {
        return getAllConfigCacheEntryUsingCP( contentUri, cpClient, null, null, null, null );
    }

    /**
     * Returns a list of cache entries by filtering using the given predicate details, mapping them to
     * ConfigCacheEntry and returning the list 
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param projection the list of columns to include in the result set (null = all columns)
     * @param selection an optional SQL WHERE clause to apply to the data
     * @param selectionArgs the SQL bind arguments to use in the WHERE clause
     * @param sortOrder the sort order to apply to the data
     * @return a list of ConfigCacheEntry values
     */
    private List<ConfigCacheEntry> getAllConfigCacheEntryUsingCP( Uri contentUri,
            ContentProviderClient cpClient, String[] projection, String selection, String[] selectionArgs,
            String sortOrder ) throws RemoteException {
        
        Cursor cursor = cpClient.query( contentUri, projection, selection, selectionArgs, sortOrder );            
        if ( cursor == null ) {
            // A null cursor yields an immutable empty list, the same result as no matching rows.
            // Only a list built from a real cursor can be modified.
            return Collections.<ConfigCacheEntry>emptyList();
        } else {
            List<ConfigCacheEntry> results = new ArrayList<ConfigCacheEntry>();
            
            try {
                // loop through all the entries in the result set
                while ( cursor.moveToNext() ){
                    results.add( this.getConfigCacheEntryUsingCursor( cursor ));
                }
                return results;
            } finally {
                cursor.close();
            }
        }
    }
    
    
    //------------------------ Find and return the single cache entry 
    
    public ConfigCacheEntry findConfigCacheEntryByAppID( String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        // Returns null when no row or more than one row matches the appID.
        return ProvProvider
                .withCPClient( this.appContext, contentUri, null,
                new CPCallable<ConfigCacheEntry>() {
                    @Override
                    public ConfigCacheEntry call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getConfigCacheEntryByAppIDUsingCP( cpBaseContentUri, cpClient, appID );
                    }
                });
    }    
    
    /**
     * Returns a ConfigCacheEntry by filtering the cache table using the given predicate details.
     * If # of filtered results is greater than 1 or less than 1, null is returned. 
     * If there is just one filtered result, the result is returned. 
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param appID the application ID to match in the WHERE clause
     * @return a single ConfigCacheEntry value if exists, or null (otherwise)
     */
    private ConfigCacheEntry getConfigCacheEntryByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID ) throws RemoteException {
        
        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        
        if ( cursor == null ) {
            return null;
        } else {
            try {
                // there must be 1 result
                if ( cursor.getCount() == 1 && cursor.moveToNext() ) {
                    return this.getConfigCacheEntryUsingCursor( cursor );
                }
                // No cache record for the given appID
                return null;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Creates a ConfigCacheEntry using the given row. It retrieves the details from the cursor and fills 
     * into a ConfigCacheEntry
     * 
     * @param cursor a cursor pointing to a row to be converted to a ConfigCacheEntry
     * @return a ConfigCacheEntry for the given row
     */
    private ConfigCacheEntry getConfigCacheEntryUsingCursor( Cursor cursor ){
        // Every column named below must be present in the cursor. A projection that leaves one out
        // makes getColumnIndex return -1 for that name.
        String appID = cursor.getString( cursor.getColumnIndex( Columns.APP_ID ) );
        String versionKey = cursor.getString( cursor.getColumnIndex( Columns.VERSION_KEY ) );
        long createTime = cursor.getLong( cursor.getColumnIndex( Columns.CREATE_TIME ) );
        long lastUpdateTime = cursor.getLong( cursor.getColumnIndex( Columns.LAST_UPDATE_TIME ) );
        
        int statusCode = cursor.getInt( cursor.getColumnIndex( Columns.STATUS_CODE ) );
        String statusDataJson = cursor.getString( cursor.getColumnIndex( Columns.STATUS_DATA_JSON ) );
        
        long ttl = cursor.getLong( cursor.getColumnIndex( Columns.TTL ) );
        long expirationTime = cursor.getLong( cursor.getColumnIndex( Columns.EXPIRATION_TIME ) );
        String nextUri = cursor.getString( cursor.getColumnIndex( Columns.NEXT_URI ) );
        
        String configID = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_ID ) );
        String configJson = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_JSON ) );
        String configHash = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_HASH ) );
        
        int authorizationCode = cursor.getInt( cursor.getColumnIndex( Columns.AUTHORIZATION_CODE ) );
        String authorizationDataJson = cursor.getString( cursor.getColumnIndex( Columns.AUTHORIZATION_DATA_JSON ) );
        String authorizationHash = cursor.getString( cursor.getColumnIndex( Columns.AUTHORIZATION_HASH ) );
        
        // next_uri must hold a non-null, well-formed URI string, because URI.create throws for
        // anything else. In the find-all methods, one such row aborts the whole list.
        return ConfigCacheEntry.hydrate( appID, versionKey, createTime, lastUpdateTime, statusCode, statusDataJson, ttl, expirationTime, URI.create( nextUri ), configID, configJson, configHash, authorizationCode, authorizationDataJson, authorizationHash );
    }

    public int findAuthorizationCodeByAppID( String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, ConfigManager.AuthorizationCode.UNDEFINED,
                new CPCallable<Integer>() {
                    @Override
                    public Integer call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getAuthorizationCodeByAppIDUsingCP( cpBaseContentUri, cpClient, appID );
                    }
                });
    }    
    
    private Integer getAuthorizationCodeByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID ) throws RemoteException {
        
        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        
        if ( cursor == null ) {
            return ConfigManager.AuthorizationCode.UNDEFINED;
        } else {
            try {
                // there must be 1 result
                if ( cursor.getCount() == 1 && cursor.moveToNext() ) {
                    return cursor.getInt( cursor.getColumnIndex( Columns.AUTHORIZATION_CODE ) );
                }
                // No cache record for the given appID
                return ConfigManager.AuthorizationCode.UNDEFINED;
            } finally {
                cursor.close();
            }
        }
    }

    public String findConfigIDByAppID( String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, null,
                new CPCallable<String>() {
                    @Override
                    public String call( Uri cpBaseContentUri, ContentProviderClient cpClient ) throws RemoteException {
                        return getConfigIDByAppIDUsingCP( cpBaseContentUri, cpClient, appID );
                    }
                });
    }    
    
    private String getConfigIDByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID ) throws RemoteException {
        
        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        
        if ( cursor == null ) {
            return null;
        } else {
            try {
                // there must be 1 result
                if ( cursor.getCount() == 1 && cursor.moveToNext() ) {
                    return cursor.getString( cursor.getColumnIndex( Columns.CONFIG_ID ) );
                }
                // No cache record for the given appID
                return null;
            } finally {
                cursor.close();
            }
        }
    }
    
    //------------------------ Status cache bundle
    
    public Bundle findStatusBundleByAppID( String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Bundle.EMPTY,
                new CPCallable<Bundle>() {
                    @Override
                    public Bundle call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getStatusBundleByAppIDUsingCP( cpBaseContentUri, cpClient, appID );
                    }
                });
    }    
    
    /**
     * These are the keys under which getStatusBundleByAppIDUsingCP stores the status code and
     * status JSON. Callers read the bundle with these names.
     */
    public static final String RESULT_STATUS_CODE = "statusCode";
    public static final String RESULT_STATUS_DATA_JSON = "statusDataJson";
    
    /**
     * Returns the status bundle, if the entry exists. It retrieves the status code and statusDataJSON from the
     * cursor and appends them to a bundle
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param appID the application ID to match in the WHERE clause
     * @return a bundle containing the fields statusCode and statusDataJson, an empty bundle (otherwise)
     */
    private Bundle getStatusBundleByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID ) throws RemoteException {

        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        if ( cursor == null ) {
            return Bundle.EMPTY;
        }
        
        // Unlike the single-entry finders above, zero rows give an empty bundle and more than one
        // row throws IllegalStateException instead of returning nothing.
        try {
            // Bundle.EMPTY is one shared instance, so callers must not put values into a result
            // that came back empty.
            if ( cursor.getCount() == 0 ) {
                // No cache record for the given appID
                return Bundle.EMPTY;
            } else if ( cursor.getCount() != 1 ) {
                throw new IllegalStateException( "Expected a single row but got: " + cursor.getCount() );
            } else if ( !cursor.moveToFirst() ) {
                throw new IllegalStateException( "Nothing in the result set!" );
            }  

            Bundle bundle = new Bundle();
            
            // retrieve the statusCode and statusData and put them in the bundle
            String statusDataJson = cursor.getString( cursor.getColumnIndex( Columns.STATUS_DATA_JSON ) );
            int statusCode = cursor.getInt( cursor.getColumnIndex( Columns.STATUS_CODE ) );
            bundle.putInt( RESULT_STATUS_CODE, statusCode ); 
            bundle.putString( RESULT_STATUS_DATA_JSON, statusDataJson );
            
            return bundle;
        } finally {
            cursor.close();
        }
    }
    
    //------------------------ Config cache bundle for ConfigService Binding
    
    public Bundle findConfigBundleByAppID( String appID, boolean withMeta ){
        // The flag is copied to a final local so the anonymous callable can capture it.
        final boolean includeMeta = withMeta;
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Bundle.EMPTY,
                new CPCallable<Bundle>() {
                    @Override
                    public Bundle call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getConfigBundleByAppIDUsingCP( cpBaseContentUri, cpClient, appID, includeMeta );
                    }
                });
    }    
    
    /**
     * Returns the config bundle with possible fields are configJson and meta fields, if the entry exists.
     * It retrieves the configJSON (and meta info) from the cursor and appends them to a bundle.
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param appID the application ID to match in the WHERE clause
     * @param includeMeta indicates if the optional meta field should be included in the bundle
     * @return a bundle containing the config fields, an empty bundle (otherwise)
     */
    private Bundle getConfigBundleByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID, boolean includeMeta ) throws RemoteException {

        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        if ( cursor == null ) {
            return Bundle.EMPTY;
        }
        
        try {
            if ( cursor.getCount() == 0 ) {
                // No cache record for the given appID
                return Bundle.EMPTY;
            } else if ( cursor.getCount() != 1 ) {
                throw new IllegalStateException( "Expected a single row but got: " + cursor.getCount() );
            } else if ( !cursor.moveToFirst() ) {
                throw new IllegalStateException( "Nothing in the result set!" );
            }  

            Bundle bundle = new Bundle();
            
            // retrieve the configJson and put it in the bundle
            String configJson = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_JSON ) );
            // The config JSON is stored under "configJson", and the meta bundle goes under "meta"
            // only when includeMeta is set.
            bundle.putString( ConfigManager.RESULT_CONFIG_JSON, configJson );
            
            // retrieve the meta data and put it in the bundle
            if ( includeMeta ) {
                // Meta is read from the row the cursor already sits on, so this must run before
                // the cursor is closed in finally.
                Bundle metaBundle = buildConfigMetaBundleFromCursor( cursor );
                bundle.putBundle( ConfigManager.RESULT_META, metaBundle );
            }
            
            return bundle;
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Builds the config meta bundle from the current cursor row. The cursor must already be
     * positioned on a row.
     */
    private Bundle buildConfigMetaBundleFromCursor( Cursor cursor ){
        Bundle metaBundle = new Bundle();
        
        // retrieve the createTime, lastUpdateTime, expirationTime, ttl and put them in the bundle
        long createTime = cursor.getLong( cursor.getColumnIndex( Columns.CREATE_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.CREATE_TIME, createTime );
        
        long lastUpdateTime = cursor.getLong( cursor.getColumnIndex( Columns.LAST_UPDATE_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.LAST_UPDATE_TIME, lastUpdateTime );
        
        long expirationTime = cursor.getLong( cursor.getColumnIndex( Columns.EXPIRATION_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.EXPIRATION_TIME, expirationTime );
        
        long ttl = cursor.getLong( cursor.getColumnIndex( Columns.TTL ) );
        metaBundle.putLong( ConfigManager.MetaKeys.TTL, ttl );
                        
        String configID = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_ID ) );
        metaBundle.putString( ConfigManager.MetaKeys.CONFIG_ID, configID );
        
        int authorizationCode = cursor.getInt( cursor.getColumnIndex( Columns.AUTHORIZATION_CODE ) );
        metaBundle.putInt( ConfigManager.MetaKeys.AUTHORIZATION_CODE, authorizationCode );
        
        String authorizationDataJson = cursor.getString( cursor.getColumnIndex( Columns.AUTHORIZATION_DATA_JSON ) );
        metaBundle.putString( ConfigManager.MetaKeys.AUTHORIZATION_DATA_JSON, authorizationDataJson );

        return metaBundle;
    }
    
    //------------------------ Authorization cache bundle for ConfigService Binding
    
    public Bundle findAuthorizationBundleByAppID( String appID, boolean withMeta ){
        final boolean includeMeta = withMeta;
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Bundle.EMPTY,
                new CPCallable<Bundle>() {
                    @Override
                    public Bundle call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getAuthorizationBundleByAppIDUsingCP( cpBaseContentUri, cpClient, appID, includeMeta );
                    }
                });
    }    
    
    /**
     * Returns the authorization bundle with possible fields are authorizationCode, authorizationDataJSON
     * and meta bundle fields, if the entry exists. It retrieves the authorizationCode and 
     * authorizationDataJSON (and meta info) from the cursor and appends them to a bundle.
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param appID the application ID to match in the WHERE clause
     * @param includeMeta indicates if the meta bundle should be included in the result bundle
     * @return a bundle containing the authorization fields, an empty bundle (otherwise)
     */
    private Bundle getAuthorizationBundleByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID, boolean includeMeta ) throws RemoteException {

        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[]{ appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        if ( cursor == null ) {
            return Bundle.EMPTY;
        }
        
        try {
            if ( cursor.getCount() == 0 ) {
                // No cache record for the given appID
                return Bundle.EMPTY;
            } else if ( cursor.getCount() != 1 ) {
                throw new IllegalStateException( "Expected a single row but got: " + cursor.getCount() );
            } else if ( !cursor.moveToFirst() ) {
                throw new IllegalStateException( "Nothing in the result set!" );
            }  

            Bundle bundle = new Bundle();
            
            // retrieve the authorizationCode and authorizationDataJSON and put them in the bundle
            int authorizationCode = cursor.getInt( cursor.getColumnIndex( Columns.AUTHORIZATION_CODE ) );
            String authorizationDataJson = cursor.getString( cursor.getColumnIndex( Columns.AUTHORIZATION_DATA_JSON ) );
            bundle.putInt( ConfigManager.RESULT_AUTHORIZATION_CODE, authorizationCode );
            bundle.putString( ConfigManager.RESULT_AUTHORIZATION_DATA_JSON, authorizationDataJson );
            
            // retrieve the meta data and put it in the bundle
            if( includeMeta ) {
                // This meta bundle leaves out authorizationCode and authorizationDataJson because
                // the outer bundle already carries them. The config meta bundle includes both.
                Bundle metaBundle = buildAuthorizationMetaBundleFromCursor( cursor );
                bundle.putBundle( ConfigManager.RESULT_META, metaBundle );
            }
            
            return bundle;
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Builds the authorization meta bundle from the current cursor row. Its keys match those of
     * buildConfigMetaBundleFromCursor except for the two authorization fields.
     */
    private Bundle buildAuthorizationMetaBundleFromCursor( Cursor cursor ){
        Bundle metaBundle = new Bundle();
        
        // retrieve the createTime, lastUpdateTime, expirationTime, ttl
        long createTime = cursor.getLong( cursor.getColumnIndex( Columns.CREATE_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.CREATE_TIME, createTime );
        
        long lastUpdateTime = cursor.getLong( cursor.getColumnIndex( Columns.LAST_UPDATE_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.LAST_UPDATE_TIME, lastUpdateTime );

        long expirationTime = cursor.getLong( cursor.getColumnIndex( Columns.EXPIRATION_TIME ) );
        metaBundle.putLong( ConfigManager.MetaKeys.EXPIRATION_TIME, expirationTime );
        
        long ttl = cursor.getLong( cursor.getColumnIndex( Columns.TTL ) );
        metaBundle.putLong( ConfigManager.MetaKeys.TTL, ttl );
                        
        String configID = cursor.getString( cursor.getColumnIndex( Columns.CONFIG_ID ) );
        metaBundle.putString( ConfigManager.MetaKeys.CONFIG_ID, configID );
        
        return metaBundle;
    }
    
    //------------------------ Delete from cache in different ways
    
    /**
     * Deletes a single cache entry 
     * 
     * @param appID the application id whose entry needs to be removed
     * @return the number of rows deleted (should be either 0 or 1)
     */
    public int delete( final String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, -1,
                new CPCallable<Integer>() {
                    @Override
                    public Integer call( Uri cpBaseContentUri, ContentProviderClient cpClient ) throws RemoteException {
                        String whereClause = DELETE_BY_APP_ID_WHERE_CLAUSE;
                        String[] whereBindArgs = new String[]{ appID };
                        // This returns the provider's deleted-row count. The -1 passed to
                        // withCPClient above differs from the 0 of a delete that matched nothing.
                        return cpClient.delete( cpBaseContentUri, whereClause, whereBindArgs );
                    }
                });
    }
    
    /**
     * Deletes all entries from the cache table
     * 
     * @return the set of all appIDs that were deleted
     */
    public Set<String> deleteAll(){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, Collections.<String>emptySet(),
                new CPCallable<Set<String>>() {
                    @Override
                    public Set<String> call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        // Before deleting all, fetch all appIDs that we are planning to delete
                        Set<String> deletedAppIDs = getAllAppIDUsingCP( cpBaseContentUri, cpClient );
                        // A null selection deletes every row in the collection. The deleted count
                        // is discarded, and the appIDs from the earlier query are returned
                        // instead.
                        cpClient.delete( cpBaseContentUri, null, null );
                        return deletedAppIDs;
                    }
                });
    }
    
    /**
     * Determine if an entry exists for the specified app ID
     * 
     * @param appID the appID to search for
     * @return true if an entry exists (and false otherwise)
     */
    public boolean exists( String appID ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, false,
                new CPCallable<Boolean>() {
                    @Override
                    public Boolean call( Uri cpBaseContentUri, ContentProviderClient cpClient ) throws RemoteException {
                        return getExistsByAppIDUsingCP( cpBaseContentUri, cpClient, appID );
                    }
                });
    }        
    
    /**
     * Returns true, if cache entry exists for the given appID, returns false (otherwise). It determines 
     * by filtering using the given predicate details and getting the count() from the result set. 
     * 
     * @param contentUri the ContentProvider URI to use
     * @param cpClient the ContentProvider client to use
     * @param appID the application id to match in the WHERE clause
     * @return true (if cache entry exists) and false (otherwise)
     */
    private Boolean getExistsByAppIDUsingCP( Uri contentUri, ContentProviderClient cpClient,
            String appID ) throws RemoteException {

        String[] projection = null;
        String whereClause = FIND_BY_APP_ID_WHERE_CLAUSE;
        String[] whereBindArgs = new String[] { appID };
        String sortOrder = null;
        Cursor cursor = cpClient.query( contentUri, projection, whereClause, whereBindArgs, sortOrder );
        if ( cursor == null ) {
            return false;
        } else {
            try {
                // if there exists any cache entry, then we have count >= 1. Return true if exists, else false
                return cursor.getCount() >= 1;
            } finally {
                cursor.close();
            }
        }
    }
    
    
    //==================================================================================
    // update/insert 
    //==================================================================================

    /**
     * Builds and returns the ContentValues that can be used to either create or save (update) a cache 
     * entry in the cache table
     * 
     * @param isUpdate true, if the generated values are used to update the entry (otherwise, false)
     */
    private ContentValues buildContentValuesFromCacheEntrySpec( boolean isUpdate,
            ConfigCacheSpec cacheEntrySpec ){
        
        String appID = cacheEntrySpec.getAppID();
        String versionKey = cacheEntrySpec.getVersionKey();
        int statusCode = cacheEntrySpec.getStatusCode();
        String statusDataJson = cacheEntrySpec.getStatusDataJson();
        
        long ttlSeconds = cacheEntrySpec.getTtl();
        URI nextUri = cacheEntrySpec.getNextUri();
        
        String configID = cacheEntrySpec.getConfigID();
        String configJson = cacheEntrySpec.getConfigJson();
        int authorizationCode = cacheEntrySpec.getAuthorizationCode();
        String authorizationDataJson = cacheEntrySpec.getAuthorizationDataJson();
        
        String configHash = cacheEntrySpec.getConfigHash();
        String authorizationHash = cacheEntrySpec.getAuthorizationHash();
        
        // Field values reach the log only in builds where BuildEnv.SECURITY_DEBUG_BUILD is set,
        // and only at debug level. These values include the config JSON and the authorization
        // data.
        if ( BuildEnv.SECURITY_DEBUG_BUILD ) {
            if ( isUpdate ) {
                LOGGER.debug( "update: appID={}, versionKey={}, statusCode={}, statusDataJson={}, "
                        + "ttl={} seconds, nextUri={}, configID={}, authorizationCode={}, authorizationDataJson={}, "
                        + "authorizationHash={} configJson={}, configHash={}",
                        appID, versionKey, statusCode, statusDataJson,
                        ttlSeconds, nextUri,
                        configID, authorizationCode, authorizationDataJson,
                        authorizationHash, configJson, configHash );
            } else {
                LOGGER.debug( "create: appID={}, versionKey={}, statusCode={}, statusDataJson={}, "
                        + "ttl={} seconds, nextUri={}, configID={}, authorizationCode={}, authorizationDataJson={}, "
                        + "authorizationHash={} configJson={}, configHash={}",
                        appID, versionKey, statusCode, statusDataJson,
                        ttlSeconds, nextUri,
                        configID, authorizationCode, authorizationDataJson,
                        authorizationHash, configJson, configHash );
            }
        }
        
        // The values never include create_time, last_update_time or expiration_time, so this DAO
        // never writes those columns directly.
        ContentValues values = new ContentValues();
        
        values.put( Columns.APP_ID, appID );
        values.put( Columns.VERSION_KEY, versionKey );
        
        values.put( Columns.STATUS_CODE, statusCode );
        values.put( Columns.STATUS_DATA_JSON, statusDataJson );
                        
        // This column holds the spec's TTL in seconds, while expiration_time is compared against
        // times in milliseconds.
        values.put( Columns.TTL, ttlSeconds );
        // nextUri must be non-null, or building the values throws before anything is sent to the
        // provider.
        values.put( Columns.NEXT_URI, nextUri.toString() );
        
        values.put( Columns.CONFIG_ID, configID );
        values.put( Columns.CONFIG_JSON, configJson );
        values.put( Columns.CONFIG_HASH, configHash );
        
        values.put( Columns.AUTHORIZATION_CODE, authorizationCode );
        values.put( Columns.AUTHORIZATION_DATA_JSON, authorizationDataJson );
        values.put( Columns.AUTHORIZATION_HASH, authorizationHash );

        return values;
    }
    
    /**
     * Inserts a cache entry from the specified ConfigCacheSpec, then fetches the cache entry
     * for its appID and returns it.
     * 
     * @param cacheEntrySpec the object specifying the details that will be set in the cache entry
     */
    public ConfigCacheEntry insertCacheEntry( final ConfigCacheSpec cacheEntrySpec ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, null,
                new CPCallable<ConfigCacheEntry>() {
                    @Override
                    public ConfigCacheEntry call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                                throws RemoteException {
                        // After the insert, the entry is read back by appID. The result is null
                        // unless exactly one row then holds that appID.
                        cpClient.insert( cpBaseContentUri,
                                buildContentValuesFromCacheEntrySpec( false, cacheEntrySpec ) );
                        return getConfigCacheEntryByAppIDUsingCP( cpBaseContentUri, cpClient,
                                cacheEntrySpec.getAppID() );
                    }
                });
    }
    
    /**
     * Updates a cache entry with the specified ConfigCacheSpec. The cache entry is updated in the cache
     * table, fetched and returned.
     * 
     * @param cacheEntrySpec the object specifying the details that will be set in the cache entry
     */
    public ConfigCacheEntry updateCacheEntry( final ConfigCacheSpec cacheEntrySpec ){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, null,
                new CPCallable<ConfigCacheEntry>() {
                    @Override
                    public ConfigCacheEntry call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                                throws RemoteException {
                        String whereClause = UPDATE_CONFIG_WHERE_CLAUSE;
                        String[] whereBindArgs = new String[] { cacheEntrySpec.getAppID() };
                        // The row count returned by update is ignored. When no row has this appID,
                        // the read-back returns null.
                        cpClient.update( cpBaseContentUri,
                                buildContentValuesFromCacheEntrySpec( true, cacheEntrySpec ),
                                whereClause, whereBindArgs );
                        return getConfigCacheEntryByAppIDUsingCP( cpBaseContentUri, cpClient,
                                cacheEntrySpec.getAppID() );
                    }
                });
    }
    
    
    //==================================================================================
    // find next expiration time
    //==================================================================================

    /**
     * Returns the soonest expiration time among all cache entries in cache table 
     * 
     * @return the earliest ExpirationTime, or null if there is none
     */
    public ExpirationTime findNextExpirationTime(){
        final Uri contentUri = ContentUriBuilder.ConfigV2.get( this.appContext ).getResourceCollectionUri();
        return ProvProvider
                .withCPClient( this.appContext, contentUri, null,
                new CPCallable<ExpirationTime>() {
                    @Override
                    public ExpirationTime call( Uri cpBaseContentUri, ContentProviderClient cpClient )
                            throws RemoteException {
                        return getNextExpirationTimeUsingCP( cpBaseContentUri, cpClient );
                    }
                });        
    }
    
    private ExpirationTime getNextExpirationTimeUsingCP( Uri contentUri,
            ContentProviderClient cpClient ) throws RemoteException {
        
        String[] projection = new String[] {
                Columns.APP_ID,
                Columns.EXPIRATION_TIME
        };
        String selection = null;
        String[] selectionArgs = null;
        // Ascending order puts the earliest expiration_time first, and LIMIT keeps only that row.
        String sortOrder = FIND_NEXT_EXPIRATION_SORT_ORDER;
        Cursor cursor = cpClient.query( contentUri, projection, selection, selectionArgs, sortOrder );
        
        if ( cursor == null ) {
            return null;
        } else {
            try {
                // The sort order ends in LIMIT 1, so the provider returns at most one row, and a
                // count of 1 only means the table is not empty. Without that LIMIT, a table
                // holding two or more entries would make this method return null.
                if ( cursor.getCount() == 1 && cursor.moveToNext() ){
                    // fetch the record and build the ExpirationTime
                    String appID = cursor.getString(
                            cursor.getColumnIndex( Columns.APP_ID ) );
                    // expiration_time is in milliseconds since the epoch, which is what
                    // DATE_FORMATTER formats as a date.
                    Long expirationTimeMs = cursor.getLong(
                            cursor.getColumnIndex( Columns.EXPIRATION_TIME ) );
                    // The date is formatted only when debug logging is on, using the shared static
                    // DATE_FORMATTER.
                    if ( LOGGER.isDebugEnabled() ){
                        LOGGER.debug( "Found next expiration time: {} ({} ms) due to {}",
                                DATE_FORMATTER.format( expirationTimeMs ),
                                expirationTimeMs, appID );
                    }
                    return new ExpirationTime( appID, expirationTimeMs );
                }
                return null;
            } finally {
                cursor.close();
            }
        }        
    }
    
    
    //==================================================================================
    // constants
    //==================================================================================
    
    private static final String DELETE_BY_APP_ID_WHERE_CLAUSE = "app_id=?";
    
    /**
     * This is a strict less-than, so an entry whose expiration_time equals the computed bound is
     * not returned.
     */
    private static final String FIND_ALL_STALE_CACHE_ENTRIES_WHERE_CLAUSE = "expiration_time< ?";
    
    /**
     * The three app_id clauses are identical but kept as separate constants, so changing one
     * affects only the operations that use it.
     */
    private static final String FIND_BY_APP_ID_WHERE_CLAUSE = "app_id=?";
    
    private static final String UPDATE_CONFIG_WHERE_CLAUSE = "app_id=?";
    
    // sort order to use when querying for the earliest expiration time
    private static final String FIND_NEXT_EXPIRATION_SORT_ORDER = "expiration_time  ASC LIMIT 1";
}
