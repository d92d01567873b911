/*
 * Generic data binding event that carries a config ID and a configuration already bound to type T.
 * Any Model can be its source. getConfig returns the bound object as given, and toString relies on
 * that object's own toString.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

/**
 * A data binding config model bound its first configuration.
 */
public class DataBindingConfigAddEvent<T> extends DataBindingBaseEvent
{
    protected String configID;
    protected T configBinding;

    public DataBindingConfigAddEvent(Model source, String configID, T configBinding)
    {
        super(source);
        this.configID = configID;
        this.configBinding = configBinding;
    }

    public String getConfigID()
    {
        return configID;
    }

    public T getConfig()
    {
        return configBinding;
    }

    @Override
    public String toString()
    {
        return String.format("<%s: source=%s, configID=%s, configBinding=%s>",
                             this.getClass().getSimpleName(), source, configID, configBinding);
    }
}
