/*
 * A generic configuration change event that carries the old and new config bound to type T instead
 * of JSON. All four values live in this class, and DataBindingBaseEvent receives only the source
 * Model.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.util.model.Model;

public class DataBindingConfigChangeEvent<T> extends DataBindingBaseEvent
{

    protected String oldConfigID;
    protected T oldConfigBinding;
    
    /**
     * getConfigID and getConfig read these new-side fields. The previous state is reached only
     * through getOldConfigID and getOldConfig.
     */
    protected String newConfigID;
    protected T newConfigBinding;
    
    public DataBindingConfigChangeEvent(Model source,
                                        String oldConfigID, T oldConfigBinding,
                                        String newConfigID, T newConfigBinding)
    {
        super(source);
        this.oldConfigID = oldConfigID;
        this.oldConfigBinding = oldConfigBinding;
        this.newConfigID = newConfigID;
        this.newConfigBinding = newConfigBinding;
    }
    
    public String getOldConfigID()
    {
        return oldConfigID;
    }

    public T getOldConfig()
    {
        return oldConfigBinding;
    }
    
    public String getConfigID()
    {
        return newConfigID;
    }

    public T getConfig()
    {
        return newConfigBinding;
    }

    @Override
    public String toString()
    {
        // The format matches the other change events: the simple class name, then the source, then
        // each field as old->new.
        return String.format("<%s: source=%s, configID=%s->%s, configBinding=%s->%s>",
                             this.getClass().getSimpleName(),
                             source,
                             oldConfigID, newConfigID,
                             oldConfigBinding, newConfigBinding);
    }
}
