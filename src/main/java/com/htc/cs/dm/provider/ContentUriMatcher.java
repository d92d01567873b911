/*
 * Builds one shared UriMatcher that turns content URIs for the "apps" and "configs" resources into
 * integer tokens, separately for a whole collection and for a single item. The authority comes
 * from ContentUriBuilder, and each path is taken from the matching ContentUriBuilder descriptor so
 * the URIs that class builds are the ones matched here. The nested descriptors also hold the MIME
 * type strings for each case. URIs that fit no registered pattern match as UriMatcher.NO_MATCH.
 */
package com.htc.cs.dm.provider;

import android.content.Context;
import android.content.UriMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UriMatcher for dispatching provisioning content resource URIs
 */
class ContentUriMatcher {
	private static final Logger LOGGER = LoggerFactory.getLogger(ContentUriMatcher.class);
	private static ContentUriMatcher sInstance = null;
	
	private UriMatcher matcher = null;
	
	
	/*
	 * API
	 */
	
	static ContentUriMatcher get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		synchronized (ContentUriMatcher.class) {
			if (sInstance == null) {
				// Building the instance calls ContentUriBuilder.get, so a missing provider
				// declaration fails here as well.
				sInstance = new ContentUriMatcher(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			
			return sInstance;
		}
	}
	
	private ContentUriMatcher(Context context) {
		this.matcher = buildUriMatcher(context);
	}
	
	/**
	 * Registers four patterns under a single authority; a URI with another authority matches none
	 * of them.
	 */
	private UriMatcher buildUriMatcher(Context context) {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		final String authority = ContentUriBuilder.get(context).getAuthority();
		
		matcher.addURI(authority, DMApp.RESOURCE_COLLECTION_PATH, DMApp.RESOURCE_COLLECTION_TOKEN);
		// The item pattern ends in "*", which UriMatcher matches against any single segment, not
		// only digits, so "apps/abc" also yields the item token.
		matcher.addURI(authority, DMApp.RESOURCE_ITEM_PATH, DMApp.RESOURCE_ITEM_TOKEN);
		
		matcher.addURI(authority, ConfigV2.RESOURCE_COLLECTION_PATH, ConfigV2.RESOURCE_COLLECTION_TOKEN);
		matcher.addURI(authority, ConfigV2.RESOURCE_ITEM_PATH, ConfigV2.RESOURCE_ITEM_TOKEN);
		
		return matcher;
	}
	
	UriMatcher getMatcher() {
		return matcher;
	}
	
	
	/*
	 * Descriptors
	 */
	
	static class DMApp {
		private static final String RESOURCE_COLLECTION_PATH = ContentUriBuilder.DMApp.RESOURCE_COLLECTION_PATH;
		private static final String RESOURCE_ITEM_PATH = RESOURCE_COLLECTION_PATH + "/" + "*";
		
		/**
		 * Tokens only need to be distinct from the other three and from NO_MATCH, which is -1.
		 */
		static final int RESOURCE_COLLECTION_TOKEN = 500;
		static final int RESOURCE_ITEM_TOKEN = 550;
		
		/**
		 * The dir type is for a cursor of many rows and the item type for a single row, following
		 * the Android cursor MIME naming.
		 */
		static final String RESOURCE_COLLECTION_TYPE = "vnd.android.cursor.dir/vnd.com.htc.dm.app";
		static final String RESOURCE_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.htc.dm.app";
	}
	
	static class ConfigV2 {
		private static final String RESOURCE_COLLECTION_PATH = ContentUriBuilder.ConfigV2.RESOURCE_COLLECTION_PATH;
		private static final String RESOURCE_ITEM_PATH = RESOURCE_COLLECTION_PATH + "/" + "*";
		
		static final int RESOURCE_COLLECTION_TOKEN = 200;
		static final int RESOURCE_ITEM_TOKEN = 250;
		
		static final String RESOURCE_COLLECTION_TYPE = "vnd.android.cursor.dir/vnd.com.htc.dm.config";
		static final String RESOURCE_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.htc.dm.config";
	}
}
