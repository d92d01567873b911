/*
 * Model event for the core config model's authorization being cleared; it carries only its source
 * model, with no code or data.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.event.ModelEvent;

/**
 * The core config model's authorization was cleared.
 */
public class CoreAuthorizationRemoveEvent extends ModelEvent
{
    public CoreAuthorizationRemoveEvent(CoreConfigModel source)
    {
        super(source);
    }
}
