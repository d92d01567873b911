package com.htc.cs.dm.config.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.model.event.CoreAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.CoreConfigAddEvent;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.CoreConfigRemoveEvent;
import com.htc.cs.dm.config.receiver.ChangeEventReceiverController;
import com.htc.cs.dm.controller.ConfigManagerController;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.util.model.BaseModel;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelHandlerTask;
import com.htc.cs.util.model.event.ModelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core configuration model common appliation.
 * 
 */
public class CoreConfigModel extends BaseModel
{
	/**
	 * 15000 ms is 15 seconds.
	 */
	public static final long DEFAULT_TIMEOUT_MS = 15000L;

	/**
	 * {@link Logger} for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CoreConfigModel.class);

	/**
	 * Authorization codes and JSON payloads are logged only when this build flag is set.
	 */
	private static final boolean SECURITY_DEBUG_BUILD = BuildEnv.SECURITY_DEBUG_BUILD;

	/**
	 * Options key to specify the number of milliseconds to allow for processing. An {@link Long} value.
	 */
	public static final String OPTIONS_KEY_TIMEOUT = "timeout";

	private static CoreConfigModel sInstance = null;

	/**
	 * Configuration DM handle.
	 */
	protected ConfigManager configMgr;

	/**
	 * The application/process id for this model; by default this is the package name of the application associated with
	 * the model context.
	 */
	protected String managedNamespace;

	/**
	 * The {@link ConfigManager} managed 'config_id' property value.
	 */
	protected String configID;

	/**
	 * The {@link ConfigManager} managed, opaque, configuration information asset JSON data.
	 */
	protected String configJson;

	/**
	 * The {@link ConfigManager} managed 'authorization_code' property value. Updated for all change events.
	 */
	protected int authorizationCode = ConfigManager.AuthorizationCode.UNDEFINED;

	/**
	 * The {@link ConfigManager} managed 'Authorization Data' property value. Updated for all change events.
	 */
	protected String authorizationDataJson;

	public static CoreConfigModel get(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context is null");
		}
		synchronized (CoreConfigModel.class)
		{
			if (sInstance == null)
			{
				sInstance = new CoreConfigModel(context, "app:core_config");
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	private CoreConfigModel(Context context, String mountPoint)
	{
		super(context, mountPoint);

		// Get the process id for this model.
		managedNamespace = context.getPackageName();

		configMgr = ConfigManager.get(context);
	}

	/**
	 * Clear local state; unregister the config receiver.
	 */
	@Override
	synchronized public void onReset(Model.ResetType type, Bundle options)
	{
		LOGGER.trace("model={}, type={}, options={}", this, type, options);
		super.onReset(type, options);

		// Each clear posts its own remove event before the receiver is unregistered.
		clearAuthorizationRepresentation();
		clearConfigRepresentation();

		ChangeEventReceiverController.get(appContext).unregisterReceiver();
	}

	/**
	 * Unregister the config receiver and fetch configuration from DM; register the config receiver afterwards, whether
	 * or not the fetch succeeded.
	 */
	@Override
	public void onFetch(ModelHandlerTask task, Bundle options) throws Exception
	{
		LOGGER.trace("model={}, options={}", this, options);
		super.onFetch(task, options);

		// The receiver is off while the fetch writes state, so change events are not applied at
		// the same time. The finally block re-registers it even when the fetch throws.
		try
		{
			// Unregister the config receiver.
			ChangeEventReceiverController.get(appContext).unregisterReceiver();

			// Fetch the configuration
			fetchConfigAndUpdate(options);
		}
		finally
		{
			// Register the config receiver.
			ChangeEventReceiverController.get(appContext).registerReceiver();
		}
	}

	/**
	 * Updates local authorization data based on change event data.
	 * 
	 * @param context
	 *            The {@link Context}; not used.
	 * @param authorizationChangeEvent
	 *            The {@link AuthorizationChangeEvent} configuration data; must not be null.
	 */
	public void updateAuthorizationRepresentationFromChangeEvent(Context context,
		AuthorizationChangeEvent authorizationChangeEvent)
	{
		if (SECURITY_DEBUG_BUILD)
		{
			LOGGER.debug("Update authorization from change event: event={}", authorizationChangeEvent);
		}

		synchronized (this)
		{
			String eventAppID = authorizationChangeEvent.appID;
			ChangeEvent.Action eventAction = authorizationChangeEvent.action;

			// Events for any other application ID are logged and ignored, leaving local state
			// untouched.
			if (TextUtils.equals(eventAppID, managedNamespace))
			{
				if (ChangeEvent.Action.REMOVE.equals(eventAction))
				{
					clearAuthorizationRepresentation();
				}
				else if (ChangeEvent.Action.ADD.equals(eventAction) || ChangeEvent.Action.UPDATE.equals(eventAction))
				{
					updateAuthorizationRepresentation(authorizationChangeEvent.configID,
						authorizationChangeEvent.authorizationCode, authorizationChangeEvent.authorizationDataJson);
				}
				else
				{
					// Only REMOVE, ADD and UPDATE are handled. Any other action throws while the
					// model lock is held.
					throw new IllegalStateException("Unknown change event action: " + eventAction);
				}
			}
			else
			{
				LOGGER.info("Expecting change events for [{}] but" + " received change event for [{}]", managedNamespace,
					eventAppID);
			}
		}
	}

	/**
	 * Updates local configuration asset data based on change event data.
	 * <p>
	 * The change event MAY not modify the existing configuration asset data.
	 * 
	 * @param context
	 *            The {@link Context}; not used.
	 * @param configChangeEvent
	 *            The {@link ConfigChangeEvent} configuration data; must not be null and the source MUST match the
	 *            managed namespace.
	 * @see #managedNamespace
	 */
	public void updateConfigRepresentationFromChangeEvent(Context context, ConfigChangeEvent configChangeEvent)
	{
		if (SECURITY_DEBUG_BUILD)
		{
			LOGGER.debug("Update configuration from change event: event={}", configChangeEvent);
		}

		synchronized (this)
		{
			String eventAppID = configChangeEvent.appID;
			ChangeEvent.Action eventAction = configChangeEvent.action;

			// The same rule applies to configuration events: they only take effect when the
			// event's appID equals managedNamespace.
			if (TextUtils.equals(eventAppID, managedNamespace))
			{
				if (ChangeEvent.Action.REMOVE.equals(eventAction))
				{
					clearConfigRepresentation();
				}
				else if (ChangeEvent.Action.ADD.equals(eventAction) || ChangeEvent.Action.UPDATE.equals(eventAction))
				{
					updateConfigRepresentation(configChangeEvent.configID, configChangeEvent.configJson);
				}
				else
				{
					throw new IllegalStateException("Unknown change event action: " + eventAction);
				}
			}
			else
			{
				LOGGER.info("Expecting change event for [{}] but" + " received change event for [{}]: model={}",
					managedNamespace, eventAppID, this);
			}
		}
	}

	/**
	 * Fetches information from the Device Management service. Updates any local state.
	 * 
	 * @param options
	 *            The fetch options; {@code null} is treated as an empty {@link Bundle}.
	 */
	private void fetchConfigAndUpdate(Bundle options) throws DMException
	{
		LOGGER.trace("options={}", options);

		// Fetch configuration
		Bundle resultBundle = fetchConfigFromDM(options == null ? Bundle.EMPTY : options);
		// A missing result or meta bundle aborts the fetch before any local state changes.
		if (resultBundle == null)
		{
			throw new IllegalStateException("No result bundle!");
		}

		// Get the meta sub-bundle
		Bundle metaBundle = resultBundle.getBundle(ConfigManager.RESULT_META);
		if (metaBundle == null)
		{
			throw new IllegalStateException("No meta bundle!");
		}

		// Get the necessary data
		String configID = metaBundle.getString(ConfigManager.MetaKeys.CONFIG_ID);
		int authorizationCode = metaBundle.getInt(ConfigManager.RESULT_AUTHORIZATION_CODE);
		String authorizationDataJson = metaBundle.getString(ConfigManager.RESULT_AUTHORIZATION_DATA_JSON);

		String configJson = resultBundle.getString(ConfigManager.RESULT_CONFIG_JSON);

		// Both are updated under one lock. The authorization update also writes the shared configID,
		// so it is set back for the configuration update to report as the previous one.
		synchronized (this)
		{
			String previousConfigID = this.configID;

			// Update authorization
			updateAuthorizationRepresentation(configID, authorizationCode, authorizationDataJson);
			this.configID = previousConfigID;

			// Update configuration
			updateConfigRepresentation(configID, configJson);
		}
	}

	/**
	 * Fetch configuration values from the Device Management service.
	 * 
	 * @param options
	 *            Options to include in configuration request; not used.
	 * @return The configuration.
	 * @throws DMException
	 *             Thrown when the DM configuration fetch fails.
	 */
	protected Bundle fetchConfigFromDM(Bundle options) throws DMException
	{
		String dmAppID = appContext.getPackageName();

		// Synchronized fetch
		return ConfigManagerController.get(appContext).getConfigBundle(dmAppID, true);
	}

	/**
	 * Clear local authorization data.
	 */
	protected synchronized void clearAuthorizationRepresentation()
	{
		authorizationCode = ConfigManager.AuthorizationCode.UNDEFINED;
		authorizationDataJson = null;

		postEvent(new CoreAuthorizationRemoveEvent(this));
	}

	/**
	 * Update local authorization data.
	 * 
	 * @param updateConfigID
	 *            The configuration identifier.
	 * @param updateAuthorizationCode
	 *            The authorization code.
	 * @param updateAuthorizationDataJson
	 *            Opaque authorization data.
	 */
	protected synchronized void updateAuthorizationRepresentation(final String updateConfigID,
																	final int updateAuthorizationCode,
																	final String updateAuthorizationDataJson)
	{
		final String changeAction;
		final ModelEvent event;

		// A code of UNDEFINED means nothing has been received since creation or the last clear, so
		// this counts as an ADD. Anything else counts as a CHANGE.
		if (ConfigManager.AuthorizationCode.UNDEFINED == authorizationCode)
		{
			changeAction = "ADD";
			event = new CoreAuthorizationAddEvent(this, updateConfigID, updateAuthorizationCode, updateAuthorizationDataJson);
		}
		else
		{
			changeAction = "CHANGE";
			// The change event is built before the fields are overwritten, so it carries both the
			// previous and the new values.
			event = new CoreAuthorizationChangeEvent(this, configID, authorizationCode, authorizationDataJson,
				updateConfigID, updateAuthorizationCode, updateAuthorizationDataJson);
		}

		if (SECURITY_DEBUG_BUILD)
		{
			LOGGER.debug("Updating authorization...");
			LOGGER.debug("  Current: configID={}, authorizationCode={}, authorizationDataJson={}", configID,
				authorizationCode, authorizationDataJson);
			LOGGER.debug("  Update: changeAction={}, configID={}, authorizationCode={}, authorizationDataJson={}",
				changeAction, updateConfigID, updateAuthorizationCode, updateAuthorizationDataJson);
		}

		// This also writes configID, which the configuration update shares.
		configID = updateConfigID;
		authorizationCode = updateAuthorizationCode;
		authorizationDataJson = updateAuthorizationDataJson;

		isAvailable = true;

		postEvent(event);
	}

	/**
	 * Clear local configuration data.
	 */
	protected synchronized void clearConfigRepresentation()
	{
		configID = null;
		configJson = null;

		postEvent(new CoreConfigRemoveEvent(this));
	}

	/**
	 * Update local configuration data.
	 * 
	 * @param updateConfigID
	 *            The configuration identifier.
	 * @param updateConfigJson
	 *            The configuration data.
	 */
	protected synchronized void updateConfigRepresentation(final String updateConfigID, final String updateConfigJson)
	{
		final String changeAction;
		final ModelEvent event;

		// A null configJson counts as "no configuration yet". An update that stores null JSON
		// makes the next update post an ADD again.
		if (configJson == null)
		{
			changeAction = "ADD";
			event = new CoreConfigAddEvent(this, updateConfigID, updateConfigJson);
		}
		else
		{
			changeAction = "CHANGE";
			// The event is built before assignment so the previous ID and JSON are still
			// available.
			event = new CoreConfigChangeEvent(this, configID, configJson, updateConfigID, updateConfigJson);
		}

		if (SECURITY_DEBUG_BUILD)
		{
			LOGGER.debug("Updating config...");
			LOGGER.debug("  Current: configID={}, configJson={}", configID, configJson);
			LOGGER.debug("  Update: changeAction={}, configID={}, configJson={}", changeAction, updateConfigID,
				updateConfigJson);
		}

		configID = updateConfigID;
		configJson = updateConfigJson;

		isAvailable = true;

		postEvent(event);
	}

	/**
	 * Get the managed configuration ID.
	 * 
	 * @return The managed configuration ID.
	 */
	public synchronized String getConfigID()
	{
		checkAvailable();
		return configID;
	}

	/**
	 * Get the authorization code.
	 * 
	 * @return The authorization code.
	 */
	public synchronized int getAuthorizationCode()
	{
		checkAvailable();
		return authorizationCode;
	}

	/**
	 * Get the authorization data JSON.
	 * 
	 * @return The authorization data JSON string.
	 */
	public synchronized String getAuthorizationDataJson()
	{
		checkAvailable();
		return authorizationDataJson;
	}

	/**
	 * Get the configuration JSON.
	 * 
	 * @return The confoguration JSON string.
	 * @throws UnauthorizedException
	 *             Thrown when the application is not authorized to access the configuration.
	 */
	public synchronized String getConfigJson() throws UnauthorizedException
	{
		checkAvailable();

		// Throw an 'unauthorized' exception when the application is not authorized
		if (authorizationCode != ConfigManager.AuthorizationCode.AUTHORIZED)
		{
			throw new UnauthorizedException(authorizationCode, authorizationDataJson, "Unauthorized");
		}

		return configJson;
	}
}
