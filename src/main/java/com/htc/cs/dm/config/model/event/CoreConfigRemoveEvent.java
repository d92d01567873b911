/*
 * Model event for a cleared core configuration; unlike the add event, it carries only the source
 * model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.event.ModelEvent;

/**
 * The core config model's configuration was cleared.
 */
public class CoreConfigRemoveEvent extends ModelEvent
{
    public CoreConfigRemoveEvent(CoreConfigModel source)
    {
        super(source);
    }
}
