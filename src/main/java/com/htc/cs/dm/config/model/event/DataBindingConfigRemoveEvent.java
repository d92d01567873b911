/*
 * Data binding event for a configuration reset to its default; it holds only the source model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

/**
 * A data binding config model's configuration went back to its default.
 */
public class DataBindingConfigRemoveEvent extends DataBindingBaseEvent
{
    public DataBindingConfigRemoveEvent(Model source)
    {
        super(source);
    }
}
