/*
 * Parcelable change event that carries an app's configuration JSON and its hash, and is broadcast
 * under the config change action. The factories choose the action. CREATOR rebuilds an event
 * through the parcel constructor, which reads the base fields and then configJson and configHash
 * in the order writeToParcel writes them.
 */
package com.htc.cs.dm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of an app's configuration.
 */
public class ConfigChangeEvent extends ChangeEvent
{
	public String configJson;

	public String configHash;

	public static final Parcelable.Creator<ConfigChangeEvent> CREATOR = new Parcelable.Creator<ConfigChangeEvent>()
	{
		@Override
		public ConfigChangeEvent createFromParcel(Parcel in)
		{
			return new ConfigChangeEvent(in);
		}

		@Override
		public ConfigChangeEvent[] newArray(int size)
		{
			return new ConfigChangeEvent[size];
		}
	};

	public static ConfigChangeEvent createAddEvent(String appID, String configID, String configJson, String configHash)
	{
		return new ConfigChangeEvent(appID, Action.ADD, configID, configJson, configHash);
	}

	public static ConfigChangeEvent createUpdateEvent(String appID, String configID, String configJson, String configHash)
	{
		return new ConfigChangeEvent(appID, Action.UPDATE, configID, configJson, configHash);
	}

	/**
	 * Remove events leave configID, configJson and configHash null; only appID and the REMOVE
	 * action carry meaning.
	 */
	public static ConfigChangeEvent createRemoveEvent(String appID)
	{
		return new ConfigChangeEvent(appID, Action.REMOVE, null, null, null);
	}

	private ConfigChangeEvent(String appID, Action action, String configID, String configJson, String configHash)
	{
		super(appID, action, configID);
		this.configJson = configJson;
		this.configHash = configHash;
	}

	private ConfigChangeEvent(Parcel in)
	{
		super(in);
		configJson = in.readString();
		configHash = in.readString();
	}

	@Override
	public String getBroadcastAction()
	{
		return ConfigManager.ACTION_CONFIG_CHANGE;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The base fields must go first and then the JSON and the hash, which is the order the
		// parcel constructor reads them in.
		super.writeToParcel(out, flags);
		out.writeString(configJson);
		out.writeString(configHash);
	}

	@Override
	public String toString()
	{
		return String.format("<%s: appID=%s, action=%s, configID=%s, configHash=%s, configJson=%s>",
			getClass().getSimpleName(), appID, action, configID, configHash, configJson);
	}
}
