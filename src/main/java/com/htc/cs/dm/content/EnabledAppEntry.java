package com.htc.cs.dm.content;

/**
 * Value object holding content associated with an app which is a member of the set of enabled apps on this device.
 * <p/>
 * An entry reflects a particular application and contains version information at the client and DM levels.
 */
public class EnabledAppEntry extends EnabledAppSpec {

    private long createTime = 0;
    private long lastUpdateTime = 0;

    /**
     * Package-private, so entries are built only inside this package, through hydrate when reading
     * rows.
     */
    EnabledAppEntry(String appID, String versionKey, long createTime, long lastUpdateTime, int androidVersionCode,
            String androidVersionName) {
        super(appID, versionKey, androidVersionCode, androidVersionName);
        this.createTime = createTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Builds an entry from values already stored, including timestamps that a spec does not carry.
     */
    static EnabledAppEntry hydrate(String appID, String versionKey, long createTime, long lastUpdateTime, int androidVersionCode,
            String androidVersionName) {
        return new EnabledAppEntry(appID, versionKey, createTime, lastUpdateTime, androidVersionCode, androidVersionName);
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
