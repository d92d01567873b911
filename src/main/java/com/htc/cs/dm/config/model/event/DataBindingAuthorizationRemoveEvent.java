/*
 * Data binding event for an authorization reset to its default; it holds only the source model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

/**
 * A data binding config model's authorization went back to its default.
 */
public class DataBindingAuthorizationRemoveEvent extends DataBindingBaseEvent
{
    public DataBindingAuthorizationRemoveEvent(Model source)
    {
        super(source);
    }
}
