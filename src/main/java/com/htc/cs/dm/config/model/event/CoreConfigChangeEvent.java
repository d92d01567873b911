/*
 * Describes a configuration change from a CoreConfigModel. The new config ID and JSON travel
 * through CoreConfigEvent, and this subclass adds the prior ID and JSON so a receiver can compare
 * them.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreConfigChangeEvent extends CoreConfigEvent
{

    private String oldConfigID;
    private String oldConfigJson;
    
    public CoreConfigChangeEvent(CoreConfigModel source,
                                 String oldConfigID, String oldConfigJson,
                                 String newConfigID, String newConfigJson)
    {
        super(source, newConfigID, newConfigJson);
        this.oldConfigID = oldConfigID;
        this.oldConfigJson = oldConfigJson;
    }

    public String getOldConfigID()
    {
        return oldConfigID;
    }

    public String getOldConfigJson()
    {
        return oldConfigJson;
    }

    @Override
    public String toString()
    {
        // Uses the same old->new layout as the authorization event; configID and configJson are
        // the inherited new values, and source is the emitting model.
        return String.format("<%s: source=%s, configID=%s->%s, configJson=%s->%s>",
                             this.getClass().getSimpleName(),
                             source,
                             oldConfigID, configID,
                             oldConfigJson, configJson);
    }
}
