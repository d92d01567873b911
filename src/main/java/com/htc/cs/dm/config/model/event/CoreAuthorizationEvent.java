/*
 * Abstract model event that carries the core config model's config ID, authorization code and
 * authorization data JSON. Subclasses decide which change it reports. The constructor sets the
 * fields and the getters expose them.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.event.ModelEvent;

/**
 * Base of the events that carry the core config model's authorization.
 */
public abstract class CoreAuthorizationEvent extends ModelEvent
{
    protected String configID;
    protected int authorizationCode;
    protected String authorizationDataJson;

    protected CoreAuthorizationEvent(CoreConfigModel source, String configID, int authorizationCode, String authorizationDataJson)
    {
        super(source);
        this.configID = configID;
        this.authorizationCode = authorizationCode;
        this.authorizationDataJson = authorizationDataJson;
    }

    public String getConfigID()
    {
        return configID;
    }

    public int getAuthorizationCode()
    {
        return authorizationCode;
    }

    public String getAuthorizationDataJson()
    {
        return authorizationDataJson;
    }

    @Override
    public String toString()
    {
        // Uses the short labels authCode and authJson and prints the whole data JSON.
        return String.format("<%s: source=%s, configID=%s, authCode=%d, authJson=%s>",
                             this.getClass().getSimpleName(), source, configID, authorizationCode, authorizationDataJson);
    }
}
