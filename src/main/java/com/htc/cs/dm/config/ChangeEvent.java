/*
 * Base of the parcelable change events; it holds the app ID, the action and the config ID and
 * always writes them first, so each subclass appends its own fields after them.
 */
package com.htc.cs.dm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of an app's cached configuration or authorization, broadcast to apps as an Intent extra
 * ({@link ConfigManager#EXTRA_CHANGE_EVENT}).
 */
public abstract class ChangeEvent implements Parcelable
{
	public enum Action
	{
		ADD, UPDATE, REMOVE
	}

	public String appID;

	public Action action;

	public String configID;

	protected ChangeEvent(String appID, Action action, String configID)
	{
		this.appID = appID;
		this.action = action;
		this.configID = configID;
	}

	protected ChangeEvent(Parcel in)
	{
		appID = in.readString();
		// The action travels as its enum name, so valueOf throws IllegalArgumentException on a
		// name this enum no longer has.
		action = Action.valueOf(in.readString());
		configID = in.readString();
	}

	/**
	 * The broadcast action of this kind of event.
	 */
	public abstract String getBroadcastAction();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(appID);
		out.writeString(action.name());
		out.writeString(configID);
	}
}
