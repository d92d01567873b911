/*
 * Defines the content contract for the authority shown: URI paths, MIME types, match tokens and
 * column names for two resources, apps and configs. URI_MATCHER maps each resource's collection
 * path and single-item path to distinct integer tokens, and unmatched URIs yield
 * UriMatcher.NO_MATCH. The nested Columns classes give each resource's column names and an
 * ALL_COLUMNS projection.
 */
package com.htc.cs.dm.content;

import android.content.UriMatcher;
import android.net.Uri;

public class ContentDescriptor {

	private static final String      AUTHORITY = "com.htc.cs.dm.provisioning";
	private static final Uri         BASE_URI  = Uri.parse("content://" + AUTHORITY);

	static final UriMatcher URI_MATCHER = buildUriMatcher();
	
	private ContentDescriptor() {
		// no instances
	}
	
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// apps
		matcher.addURI(AUTHORITY, DMApp.RESOURCE_COLLECTION_PATH, DMApp.RESOURCE_COLLECTION_TOKEN);
		matcher.addURI(AUTHORITY, DMApp.RESOURCE_ITEM_PATH,       DMApp.RESOURCE_ITEM_TOKEN);
		
		// configs
		matcher.addURI(AUTHORITY, ConfigV2.RESOURCE_COLLECTION_PATH,  ConfigV2.RESOURCE_COLLECTION_TOKEN);
		matcher.addURI(AUTHORITY, ConfigV2.RESOURCE_ITEM_PATH,        ConfigV2.RESOURCE_ITEM_TOKEN);

		return matcher;
	}
	
	//
	// Apps
	//
	
	public static class DMApp {

		public static final String RESOURCE_NAME              = "apps";
		/**
		 * Dropping the last character turns "apps" into "app", giving
		 * vnd.android.cursor.dir/vnd.com.htc.dm.app; a name that does not end in 's' would lose
		 * its real last letter.
		 */
		public static final String RESOURCE_COLLECTION_TYPE   = "vnd.android.cursor.dir/vnd.com.htc.dm." + RESOURCE_NAME.substring(0, RESOURCE_NAME.length()-1);    // trim trailing 's'
		public static final String RESOURCE_ITEM_TYPE         = "vnd.android.cursor.item/vnd.com.htc.dm." + RESOURCE_NAME.substring(0, RESOURCE_NAME.length()-1);    // trim trailing 's'
		public static final String RESOURCE_COLLECTION_PATH   = RESOURCE_NAME;
		/**
		 * All four registered tokens must differ. Apps use 500 and 550 and configs use 200 and
		 * 250, with each item token being its collection token plus 50.
		 */
		public static final int    RESOURCE_COLLECTION_TOKEN  = 500;
		public static final String RESOURCE_ITEM_PATH         = RESOURCE_NAME + "/*";
		public static final int    RESOURCE_ITEM_TOKEN        = RESOURCE_COLLECTION_TOKEN + 50;
		public static final Uri    RESOURCE_COLLECTION_URI    = BASE_URI.buildUpon().appendPath(RESOURCE_NAME).build();
		
		public static class Columns {
			public static final String ID               = "_id";
			public static final String APP_ID           = "app_id";
			public static final String VERSION_KEY      = "version_key";
			public static final String CREATE_TIME      = "create_time";
			public static final String LAST_UPDATE_TIME = "last_update_time";
			public static final String VERSION_CODE     = "version_code";
			public static final String VERSION_NAME     = "version_name";
			
			/**
			 * ID is left out, so a projection built from ALL_COLUMNS does not return _id.
			 */
			public static final String[] ALL_COLUMNS = {
				APP_ID, VERSION_KEY, CREATE_TIME, LAST_UPDATE_TIME, VERSION_CODE, VERSION_NAME,
			};
		}
	}

	//
	// Configs
	//
	
	public static class ConfigV2 {

		public static final String RESOURCE_NAME              = "configs";
		public static final String RESOURCE_COLLECTION_TYPE   = "vnd.android.cursor.dir/vnd.com.htc.dm." + RESOURCE_NAME.substring(0, RESOURCE_NAME.length()-1);    // trim trailing 's'
		public static final String RESOURCE_ITEM_TYPE         = "vnd.android.cursor.item/vnd.com.htc.dm." + RESOURCE_NAME.substring(0, RESOURCE_NAME.length()-1);    // trim trailing 's'
		public static final String RESOURCE_COLLECTION_PATH   = RESOURCE_NAME;
		public static final int    RESOURCE_COLLECTION_TOKEN  = 200;
		public static final String RESOURCE_ITEM_PATH         = RESOURCE_NAME + "/*";
		public static final int    RESOURCE_ITEM_TOKEN        = RESOURCE_COLLECTION_TOKEN + 50;
		public static final Uri    RESOURCE_COLLECTION_URI    = BASE_URI.buildUpon().appendPath(RESOURCE_NAME).build();
		
		public static class Columns {
			public static final String ID                       = "_id";
			public static final String APP_ID                   = "app_id";
			public static final String VERSION_KEY              = "version_key";
			public static final String CREATE_TIME              = "create_time";
			public static final String LAST_UPDATE_TIME         = "last_update_time";
			public static final String STATUS_CODE              = "status_code";
			/**
			 * The constant is named STATUS_DATA_JSON, but the column it names is status_data.
			 */
			public static final String STATUS_DATA_JSON         = "status_data";
			public static final String TTL                      = "ttl";
			public static final String EXPIRATION_TIME          = "expiration_time";
			public static final String NEXT_URI                 = "next_uri";
			public static final String CONFIG_ID                = "config_id";
			public static final String CONFIG_JSON              = "config_json";
			public static final String CONFIG_HASH              = "config_hash";
			public static final String AUTHORIZATION_CODE       = "authorization_code";
			public static final String AUTHORIZATION_DATA_JSON  = "authorization_data_json";
			public static final String AUTHORIZATION_HASH       = "authorization_hash";
			/**
			 * The order matches the parameter order of ConfigCacheEntry.hydrate, and _id is again
			 * left out.
			 */
			public static final String[] ALL_COLUMNS = {
				APP_ID, VERSION_KEY, CREATE_TIME, LAST_UPDATE_TIME, STATUS_CODE, STATUS_DATA_JSON,
				TTL, EXPIRATION_TIME, NEXT_URI, CONFIG_ID, CONFIG_JSON, CONFIG_HASH,
				AUTHORIZATION_CODE, AUTHORIZATION_DATA_JSON, AUTHORIZATION_HASH,
			};
		}
		
	}
	
}
