/*
 * Abstract common parent of the data binding events; beyond passing on any Model as the source, it
 * adds nothing.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.event.ModelEvent;

/**
 * Base of the events a data binding config model posts.
 */
public abstract class DataBindingBaseEvent extends ModelEvent
{
    protected DataBindingBaseEvent(Model source)
    {
        super(source);
    }
}
