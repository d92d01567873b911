/*
 * Parcelable change event that carries an app's authorization code, the authorization data as JSON
 * and a hash, and is broadcast under the authorization change action. Code outside the class can
 * only create instances through the add, update and remove factories or through CREATOR. The
 * parcel constructor and writeToParcel append the same three fields after the base fields and in
 * the same order, so CREATOR can rebuild an event written in another process.
 */
package com.htc.cs.dm.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of an app's authorization.
 */
public class AuthorizationChangeEvent extends ChangeEvent
{
	public int authorizationCode;

	public String authorizationDataJson;

	public String authorizationHash;

	public static final Parcelable.Creator<AuthorizationChangeEvent> CREATOR = new Parcelable.Creator<AuthorizationChangeEvent>()
	{
		@Override
		public AuthorizationChangeEvent createFromParcel(Parcel in)
		{
			return new AuthorizationChangeEvent(in);
		}

		@Override
		public AuthorizationChangeEvent[] newArray(int size)
		{
			return new AuthorizationChangeEvent[size];
		}
	};

	public static AuthorizationChangeEvent createAddEvent(String appID, String configID, int authorizationCode,
		String authorizationDataJson, String authorizationHash)
	{
		return new AuthorizationChangeEvent(appID, Action.ADD, configID, authorizationCode, authorizationDataJson, authorizationHash);
	}

	public static AuthorizationChangeEvent createUpdateEvent(String appID, String configID, int authorizationCode,
		String authorizationDataJson, String authorizationHash)
	{
		return new AuthorizationChangeEvent(appID, Action.UPDATE, configID, authorizationCode, authorizationDataJson, authorizationHash);
	}

	/**
	 * A remove event has no config ID, the UNDEFINED authorization code and null data and hash, so
	 * receivers can rely only on appID and action.
	 */
	public static AuthorizationChangeEvent createRemoveEvent(String appID)
	{
		return new AuthorizationChangeEvent(appID, Action.REMOVE, null, ConfigManager.AuthorizationCode.UNDEFINED, null, null);
	}

	private AuthorizationChangeEvent(String appID, Action action, String configID, int authorizationCode,
		String authorizationDataJson, String authorizationHash)
	{
		super(appID, action, configID);
		this.authorizationCode = authorizationCode;
		this.authorizationDataJson = authorizationDataJson;
		this.authorizationHash = authorizationHash;
	}

	/**
	 * Reads the base fields first, then the code, the data JSON and the hash; this must match the
	 * order writeToParcel uses, or values land in the wrong fields.
	 */
	private AuthorizationChangeEvent(Parcel in)
	{
		super(in);
		authorizationCode = in.readInt();
		authorizationDataJson = in.readString();
		authorizationHash = in.readString();
	}

	@Override
	public String getBroadcastAction()
	{
		return ConfigManager.ACTION_AUTHORIZATION_CHANGE;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(authorizationCode);
		out.writeString(authorizationDataJson);
		out.writeString(authorizationHash);
	}

	@Override
	public String toString()
	{
		return String.format("<%s: appID=%s, action=%s, configID=%s, authorizationCode=%d, authorizationHash=%s, authorizationDataJson=%s>",
			getClass().getSimpleName(), appID, action, configID, authorizationCode, authorizationHash, authorizationDataJson);
	}
}
