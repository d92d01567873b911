package com.htc.cs.dm.rest;

import android.content.Context;

import com.htc.cs.rest.AbstractDeviceComponent;

import org.restlet.data.MediaType;
import org.restlet.service.MetadataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DM client REST component - contains DM client information and resources, and is a 
 * container for REST exchanges.
 */
public class DMComponent extends AbstractDeviceComponent {
	private static final Logger LOGGER = LoggerFactory.getLogger(DMComponent.class);
	
	//--------------------------------------------------------------------------------------
	// media types
	//--------------------------------------------------------------------------------------
	/**
	 * Version 1 of a device manifest request entity.
	 */
	public static final MediaType MEDIA_TYPE_DEVICE_MANIFEST_V1 = 
		MediaType.register("application/vnd.htc.dm.device-manifest+json", "Device manifest request entity");

	/**
	 * Version 2 of a device manifest response entity.
	 */
	public static final MediaType MEDIA_TYPE_APP_CONFIGS_V2 = 
		MediaType.register("application/vnd.htc.dm.app-configs-v2+json", "Device manifest response entity (v2)");

	/**
	 * Version 1 of the config update response entity.
	 */
	public static final MediaType MEDIA_TYPE_APP_CONFIG_V1 = 
		MediaType.register("application/vnd.htc.dm.app-config+json", "Config update response entity");
	
	//--------------------------------------------------------------------------------------
	// private data attributes
	//--------------------------------------------------------------------------------------
	/**
	 * DM component singleton instance.
	 */
	private static DMComponent sInstance;
	
	//--------------------------------------------------------------------------------------
	// data access
	//--------------------------------------------------------------------------------------
	public synchronized static DMComponent get(Context context) {
		// Lazily creates the single shared component; synchronized so concurrent first callers get
		// the same instance. Once it exists, the context passed by later callers is ignored.
		if (sInstance == null) {
			sInstance = new DMComponent(context);
			LOGGER.debug("Created new instance: {}", sInstance);
		}
		
		return sInstance;
	}
	
	/**
	 * Protected so only subclasses or get() construct it. The base component must be set up by
	 * super() before its application's metadata service is used.
	 */
	protected DMComponent(Context context) {
		super(context);
		
		MetadataService metadataService = getApplication().getMetadataService();
		// Maps file extensions to the three DM media types so the metadata service can resolve
		// "device-manifest", "app-configs" and "app-config" to them.
		metadataService.addExtension("device-manifest", MEDIA_TYPE_DEVICE_MANIFEST_V1);
		metadataService.addExtension("app-configs", MEDIA_TYPE_APP_CONFIGS_V2);
		metadataService.addExtension("app-config", MEDIA_TYPE_APP_CONFIG_V1);
	}
}
