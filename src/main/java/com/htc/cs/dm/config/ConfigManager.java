package com.htc.cs.dm.config;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.cs.dm.config.service.ConfigManagerBoundServiceTask;
import com.htc.cs.dm.config.service.IConfigManager;
import com.htc.cs.util.service.IServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application configuration manager.
 * <p>
 * Application configuration and authorization information is managed by the Device Management (DM) service. This
 * library provides a simple and convenient mechanism to access this information.
 *
 */
public class ConfigManager
{
	/**
	 * {@link Logger} for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);

	/**
	 * Specifies whether the library should use a bound service to execute tasks.
	 * <p>
	 * <b>Note:</b> Bound service is currently the only implementation available.
	 */
	private static final boolean USE_BOUND_SERVICE = true;

	/**
	 * The authority URI for the change event content provider.
	 */
	public static final Uri CHANGE_EVENT_AUTHORITY_URI = Uri.parse("event://dm");

	/**
	 * Options key for options {@link Bundle}s. Return all the property meta data information in addition to the default
	 * data information. A property meta data item is {@link String} pair in the result {@link Bundle}'s
	 * {@link #RESULT_META} sub-bundle. The default is an empty bundle, which will return just the default property data
	 * items.
	 */
	public static final String OPTIONS_INCLUDE_META = "includeMeta";

	/**
	 * General result key for object meta data {@link Bundle}s. The {@link Bundle} contains {@link String} pairs with
	 * object information. The {@link Bundle}'s values depend on the object the meta data applies to. Keys for meta data
	 * keys are defined in the {@link MetaKeys} class.
	 */
	public static final String RESULT_META = "meta";

	/**
	 * Action for the {@link android.content.Intent} used to broadcast configuration change events.
	 * <p>
	 * Receivers of {@link #ACTION_CONFIG_CHANGE} broadcasts must hold the {@link #PERMISSION_RECEIVE_CHANGE_EVENT}
	 * permission.
	 */
	public static final String ACTION_CONFIG_CHANGE = "com.htc.cs.dm.intent.action.CONFIG_CHANGE";

	/**
	 * Category for the {@link android.content.Intent} used to broadcast all change events.
	 * <p>
	 * Receivers of intents including the {@link #CATEGORY_ALL_CHANGE_EVENTS} category must hold the
	 * {@link #PERMISSION_RECEIVE_ALL_CHANGE_EVENTS} permission.
	 */
	public static final String CATEGORY_ALL_CHANGE_EVENTS = "com.htc.cs.dm.intent.category.ALL_CHANGE_EVENTS";

	/**
	 * Action for the {@link android.content.Intent} used to broadcast authorization change events.
	 * <p>
	 * Receivers of {@link #ACTION_AUTHORIZATION_CHANGE} broadcasts must hold the {@link #PERMISSION_RECEIVE_CHANGE_EVENT}
	 * permission.
	 */
	public static final String ACTION_AUTHORIZATION_CHANGE = "com.htc.cs.dm.intent.action.AUTHORIZATION_CHANGE";

	/**
	 * Extra for the {@link android.content.Intent} used to broadcast change events.
	 */
	public static final String EXTRA_CHANGE_EVENT = "com.htc.cs.dm.intent.extras.CHANGE_EVENT";

	/**
	 * Permission requires to send change events (authorization or configuration data).
	 */
	public static final String PERMISSION_SEND_CHANGE_EVENT = "com.htc.cs.dm.permission.SEND_CHANGE_EVENT";

	/**
	 * Permission required to receive change events.
	 */
	public static final String PERMISSION_RECEIVE_CHANGE_EVENT = "com.htc.cs.dm.permission.RECEIVE_CHANGE_EVENT";

	/**
	 * Permission required to receive all change events.
	 */
	public static final String PERMISSION_RECEIVE_ALL_CHANGE_EVENTS =
		"com.htc.cs.dm.permission.RECEIVE_ALL_CHANGE_EVENTS";

	/**
	 * Result key for config JSON {@link Bundle}s.
	 * <p>
	 * Should be treated as an opaque set of configuration data.
	 */
	public static final String RESULT_CONFIG_JSON = "configJson";

	/**
	 * Result key for authorization code {@link Bundle}s.
	 */
	public static final String RESULT_AUTHORIZATION_CODE = "authorizationCode";

	/**
	 * Result key for authorization data JSON {@link Bundle}s.
	 * <p>
	 * Should be treated as an opaque set of authorization data.
	 */
	public static final String RESULT_AUTHORIZATION_DATA_JSON = "authorizationDataJson";

	/**
	 * URI scheme used for Change Event notifications.
	 */
	public static final String EVENT_SCHEME = "event";

	/**
	 * URI authority for Change Event content provider.
	 */
	public static final String EVENT_AUTHORITY = "dm";

	/**
	 * Numeric request disposition codes. OK is 0 and the error codes sit in the 11xx range.
	 */
	public static class RequestDispositionStatus
	{
		public static int OK = 0;
		public static int UNKNOWN_APP_ID = 1101;
		public static int UNKNOWN_APP_VERSION_KEY = 1102;
		public static int NO_PUBLISHED_CONTENT = 1103;
		public static int NO_CONTENT = 1150;
		public static int UNDECLARED_APP = 1151;
	}

	/**
	 * UNDEFINED (-1) means no authorization result is known yet, as opposed to a known
	 * UNAUTHORIZED result.
	 */
	public static class AuthorizationCode
	{
		public static final int AUTHORIZED = 0;
		public static final int UNAUTHORIZED = 1;

		public static final int UNDEFINED = -1;
	}

	/**
	 * {@link Bundle} keys for property meta data.
	 */
	public static class MetaKeys
	{
		public static final String CONFIG_ID = "configID";
		public static final String LAST_UPDATE_TIME = "lastUpdateTime";
		public static final String CREATE_TIME = "createTime";
		public static final String TTL = "ttl";
		public static final String EXPIRATION_TIME = "expirationTime";
		public static final String AUTHORIZATION_CODE = "authorizationCode";
		public static final String AUTHORIZATION_DATA_JSON = "authorizationDataJson";
	}

	static private ConfigManager sInstance = null;

	/**
	 * Get the singleton configuration manager instance.
	 * 
	 * @param context
	 *            The calling application's context.
	 * @return The singleton configuration manager instance.
	 */
	public static ConfigManager get(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context is null");
		}

		// Lazy creation under the class lock ensures only one instance exists. After the first
		// call, the context argument only has to be non-null and is otherwise ignored.
		synchronized (ConfigManager.class)
		{
			if (sInstance == null)
			{
				sInstance = new ConfigManager(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	/**
	 * The base {@link Context}.
	 */
	private Context appContext;

	/**
	 * Create a configuration manager.
	 * 
	 * @param context
	 *            The calling application's context.
	 */
	private ConfigManager(Context context)
	{
		// Only the application context is kept, so this long-lived singleton never holds a
		// caller's Activity or Service context.
		appContext = context.getApplicationContext();
	}

	/**
	 * Get application configuration data and authorization code for basic authorized access.
	 * 
	 * @return A {@link ConfigManagerFuture} for the application's configuration data and authorization code.
	 * @see #getConfig(Bundle, ConfigManagerCallback, Handler)
	 */
	public ConfigManagerFuture getConfig()
	{
		return getConfig(Bundle.EMPTY);
	}

	/**
	 * Get application configuration data and authorization code for basic authorized access using a set of options.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability.
	 * @return A {@link ConfigManagerFuture} for the application's configuration data and authorization code.
	 * @see #getConfig(Bundle, ConfigManagerCallback, Handler)
	 */
	public ConfigManagerFuture getConfig(Bundle options)
	{
		return getConfig(options, null, null);
	}

	/**
	 * Get application configuration data and authorization code for basic authorized access asynchronously.
	 * <p>
	 * The {@link ConfigManagerFuture} returned by this method may be used to cancel an in-process or queued request.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability.
	 * @param callback
	 *            The {@link ConfigManagerCallback} to invoke when the request completes, null for no callback.
	 * @return A {@link ConfigManagerFuture} handle to use to cancel the request or get additional information. If no
	 *         {@link ConfigManagerCallback} is specified, you must call one of the {@link ConfigManagerFuture} get()
	 *         methods to retrive the results.
	 */
	public ConfigManagerFuture getConfig(Bundle options, ConfigManagerCallback callback)
	{
		return getConfig(options, callback, null);
	}

	/**
	 * Get application configuration data and authorization code for basic authorized access asynchronously using a set
	 * of options.
	 * <p>
	 * The {@link ConfigManagerFuture} returned by this method may be used to cancel an in-process or queued request.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability;
	 * @param callback
	 *            The {@link ConfigManagerCallback} to invoke when the request completes, null for no callback.
	 * @param handler
	 *            The {@link Handler} that identifies the thread to use to post the callback, may be null.
	 * @return A {@link ConfigManagerFuture} handle to use to cancel the request or get additional information. If no
	 *         {@link ConfigManagerCallback} is specified, you must call one of the {@link ConfigManagerFuture} get()
	 *         methods to retrive the results.
	 */
	public ConfigManagerFuture getConfig(Bundle options, ConfigManagerCallback callback, Handler handler)
	{
		// Get a copy of the provided options
		Bundle theOptions;
		// A null options bundle is treated the same as no options.
		if (options == null)
		{
			theOptions = Bundle.EMPTY;
		}
		else
		{
			// The copy is taken now because the request runs later, once the service is bound.
			// Changes the caller makes to its bundle after this call therefore never reach the
			// service.
			theOptions = new Bundle(options);
		}

		// The package name is the application ID sent to the service. Without it the request
		// cannot be addressed, so the method throws instead of returning a future.
		String appID = appContext.getPackageName();
		if (!TextUtils.isEmpty(appID))
		{
			// This logs the caller's original bundle, not the copy actually sent.
			LOGGER.debug("getConfig: appID={}, options={}", appID, options);
			final Bundle bundle = theOptions;

			// The service call itself only runs after the bound service connects. Results reach
			// the callback, or the returned future if there is no callback.
			ConfigManagerBoundServiceTask task =
				new ConfigManagerBoundServiceTask(appContext, callback, handler)
				{
					@Override
					public void withConnectedService(IConfigManager service, IServiceResponse response)
						throws RemoteException
					{
						service.getConfig(response, appID, bundle);
					}
				};
			// The cast requires bind() to return a ConfigManagerFuture at runtime. Otherwise a
			// ClassCastException is thrown here.
			return (ConfigManagerFuture) task.bind();
		}
		else
		{
			String message = "Unable to determine the application's package name!";
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Get application authorization code for basic authorized access.
	 * 
	 * @return A {@link ConfigManagerFuture} for the application's authorization code.
	 * @see #getAuthorization(Bundle, ConfigManagerCallback, Handler)
	 */
	public ConfigManagerFuture getAuthorization()
	{
		return getAuthorization(Bundle.EMPTY);
	}

	/**
	 * Get application authorization code for basic authorized access using a set of options.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability.
	 * @return A {@link ConfigManagerFuture} for the application's authorization code.
	 * @see #getAuthorization(Bundle, ConfigManagerCallback, Handler)
	 */
	public ConfigManagerFuture getAuthorization(Bundle options)
	{
		return getAuthorization(options, null, null);
	}

	/**
	 * Get application authorization code for basic authorized access asynchronously.
	 * <p>
	 * The {@link ConfigManagerFuture} returned by this method may be used to cancel an in-process or queued request.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability.
	 * @param callback
	 *            The {@link ConfigManagerCallback} to invoke when the request completes, null for no callback.
	 * @return A {@link ConfigManagerFuture} handle to use to cancel the request or get additional information. If no
	 *         {@link ConfigManagerCallback} is specified, you must call one of the {@link ConfigManagerFuture} get()
	 *         methods to retrive the results.
	 */
	public ConfigManagerFuture getAuthorization(Bundle options, ConfigManagerCallback callback)
	{
		return getAuthorization(options, callback, null);
	}

	/**
	 * Get application authorization code for basic authorized access asynchronously using a set of options.
	 * <p>
	 * The {@link ConfigManagerFuture} returned by this method may be used to cancel an in-process or queued request.
	 * 
	 * @param options
	 *            The {@link Bundle} that specifies options that control data availability;
	 * @param callback
	 *            The {@link ConfigManagerCallback} to invoke when the request completes, null for no callback.
	 * @param handler
	 *            The {@link Handler} that identifies the thread to use to post the callback, may be null.
	 * @return A {@link ConfigManagerFuture} handle to use to cancel the request or get additional information. If no
	 *         {@link ConfigManagerCallback} is specified, you must call one of the {@link ConfigManagerFuture} get()
	 *         methods to retrive the results.
	 */
	public ConfigManagerFuture getAuthorization(Bundle options, ConfigManagerCallback callback, Handler handler)
	{
		// Get a copy of the provided options
		Bundle theOptions;
		// As in getConfig, null options become Bundle.EMPTY and non-null options are copied before
		// the asynchronous call.
		if (options == null)
		{
			theOptions = Bundle.EMPTY;
		}
		else
		{
			theOptions = new Bundle(options);
		}

		// This fails with IllegalStateException, and no request is made, if the package name is
		// empty.
		String appID = appContext.getPackageName();
		if (!TextUtils.isEmpty(appID))
		{
			LOGGER.debug("getAuthorization: appID={} options={}", appID, options);
			final Bundle bundle = theOptions;

			ConfigManagerBoundServiceTask task =
				new ConfigManagerBoundServiceTask(appContext, callback, handler)
				{
					@Override
					public void withConnectedService(IConfigManager service, IServiceResponse response)
						throws RemoteException
					{
						// This is the same flow as getConfig, but the service is asked only for
						// authorization data.
						service.getAuthorization(response, appID, bundle);
					}
				};
			return (ConfigManagerFuture) task.bind();
		}
		else
		{
			String message = "Unable to determine the application's package name!";
			throw new IllegalStateException(message);
		}
	}
}
