/*
 * Fills URI templates with device and network values. A single shared instance holds the
 * application context. Each expandUri call reads the manufacturer, serial number, equipment
 * identifier, network and operator PLMN and default locale afresh. It binds them, plus a fixed
 * platform value, to seven template variables and expands the template. Any failure during
 * expansion is logged and rethrown as a RuntimeException.
 */
package com.htc.cs.dm.util;

import android.content.Context;

import com.damnhandy.uri.template.UriTemplate;
import com.htc.cs.env.DeviceEnv;
import com.htc.cs.env.NetworkEnv;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriComposer {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UriComposer.class);
	
	private static final String URI_PLATFORM_VAR = "platform";
	private static final String URI_DEVICE_MFR_VAR = "deviceMfr";
	private static final String URI_DEVICE_SN_VAR = "deviceSN";
	private static final String URI_DEVICE_ID_VAR = "deviceId";
	private static final String URI_NETWORK_PLMN_VAR = "networkPLMN";
	private static final String URI_OPERATOR_PLMN_VAR = "operatorPLMN";
	private static final String URI_DEFAULT_LOCALE_VAR = "defaultLocale";
	
	/**
	 * Value bound to the platform variable; e.g. the template "/config{?platform}" expands to
	 * "/config?platform=and".
	 */
	private static final String PLATFORM_AND = "and";
	
	private Context appContext;

	
	/**
	 * Rejects null before locking; only the first non-null context creates the instance.
	 */
	public static UriComposer get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (UriComposer.class) {
			if (sInstance == null) {
				sInstance = new UriComposer(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static UriComposer sInstance = null;
	
	private UriComposer(Context context) {
		// Keeps the application context so the singleton does not hold the Activity or Service
		// that first called get.
		appContext = context.getApplicationContext();
	}
	
	public URI expandUri(URI uriTemplate) {
		// Converts to text and back; URI.create throws IllegalArgumentException if the expanded
		// text is not a valid URI.
		return URI.create(expandUri(uriTemplate.toString()));
	}
	
	public String expandUri(String uriTemplate) {
		// Values are read on every call rather than cached, so a change such as a new network is
		// picked up by the next expansion.
		final String deviceMfr = DeviceEnv.get(appContext).getManufacturer();
		final String deviceSN = DeviceEnv.get(appContext).getDeviceSN();
		final String deviceId = DeviceEnv.get(appContext).getMobileEquipmentIdentifier();
		final String networkPLMN = NetworkEnv.get(appContext).getNetworkPLMN();
		final String operatorPLMN = NetworkEnv.get(appContext).getOperatorPLMN();
		final String defaultLocale = DeviceEnv.get(appContext).getDefaultLocale();
		try {
			return UriTemplate.fromTemplate(uriTemplate)
				.set(URI_PLATFORM_VAR, PLATFORM_AND)
				.set(URI_DEVICE_MFR_VAR, deviceMfr)
				.set(URI_DEVICE_SN_VAR, deviceSN)
				.set(URI_DEVICE_ID_VAR, deviceId)
				.set(URI_NETWORK_PLMN_VAR, networkPLMN)
				.set(URI_OPERATOR_PLMN_VAR, operatorPLMN)	
				.set(URI_DEFAULT_LOCALE_VAR, defaultLocale)	
				.expand();

		} catch (Throwable t) {
			// Any Throwable from parsing or expansion ends up here and is rethrown wrapped, with
			// the cause kept.
			LOGGER.error("Problem expanding URI template: {}", t.toString());

			throw new RuntimeException("Unable to parse URI template", t);
		}
	}
}
