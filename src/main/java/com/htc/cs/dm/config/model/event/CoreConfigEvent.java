/*
 * Abstract model event that carries the core config model's config ID and configuration JSON. Both
 * are fixed by the constructor and read through getters. toString prints the whole JSON along with
 * the source model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.event.ModelEvent;

/**
 * Base of the events that carry the core config model's configuration.
 */
public abstract class CoreConfigEvent extends ModelEvent
{
    protected String configID;
    protected String configJson;

    protected CoreConfigEvent(CoreConfigModel source, String configID, String configJson)
    {
        super(source);
        this.configID = configID;
        this.configJson = configJson;
    }

    public String getConfigID()
    {
        return configID;
    }

    public String getConfigJson()
    {
        return configJson;
    }

    @Override
    public String toString()
    {
        return String.format("<%s: source=%s, configID=%s, configJson=%s>",
                             this.getClass().getSimpleName(), source, configID, configJson);
    }
}
