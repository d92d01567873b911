/*
 * Adds nothing to CoreConfigEvent; listeners recognise the add case by this class alone, and the
 * config ID and JSON are inherited.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

/**
 * The core config model received its first configuration.
 */
public class CoreConfigAddEvent extends CoreConfigEvent
{
    public CoreConfigAddEvent(CoreConfigModel source, String configID, String configJson)
    {
        super(source, configID, configJson);
    }
}
