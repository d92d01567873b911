/*
 * Immutable pair tying an app ID to a numeric expiration time; both are fixed at construction.
 */
package com.htc.cs.dm.content;

public class ExpirationTime {

    private String appID;
    private long expirationTime;

    public ExpirationTime(String appID, long expirationTime) {
        this.appID = appID;
        this.expirationTime = expirationTime;
    }

    public String getAppID() {
        return appID;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

}
