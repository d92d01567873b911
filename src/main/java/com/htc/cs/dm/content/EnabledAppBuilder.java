/*
 * Scans every installed package and collects those for which EnabledAppMetaData yields an
 * EnabledAppSpec, returning them in a new list. The singleton keeps only the application context
 * taken from the first caller's context.
 */
package com.htc.cs.dm.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnabledAppBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(EnabledAppBuilder.class);
	
	// singleton
	//
	private static EnabledAppBuilder sInstance = null;

	public static EnabledAppBuilder get(Context context) {
		if (context == null) throw new IllegalArgumentException("context is null");
		synchronized (EnabledAppBuilder.class) {
			if (sInstance == null) {
				sInstance = new EnabledAppBuilder(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	// ********************************************************************************************************************
	
	private Context appContext;
	
	private EnabledAppBuilder(Context context) {
		this.appContext = context.getApplicationContext();
	}
	
	public List<EnabledAppSpec> build() {
		List<EnabledAppSpec> results = new ArrayList<>();
		PackageManager packageManager = appContext.getPackageManager();
		// GET_META_DATA makes the package manager include each package's meta-data, so that data
		// is available to the spec lookup below.
		List<PackageInfo> installedPackageInfo = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		LOGGER.info("Examining {} installed apps for DM enabled apps...", installedPackageInfo.size());
		EnabledAppMetaData metaDataMgr = EnabledAppMetaData.get(appContext);
		for (PackageInfo packageInfo : installedPackageInfo) {
			// Packages for which the lookup returns null are skipped, so an empty list means no
			// installed package qualified.
			EnabledAppSpec entry = metaDataMgr.getEnabledAppSpec(packageInfo);
			if (entry != null) {
				results.add(entry);
			}
		}
		LOGGER.info("Found {} DM enabled apps.", results.size());
		return results;
	}
	
}
