/*
 * Generic data binding event that carries a config ID, an authorization code and authorization
 * data already bound to type T rather than held as JSON. Any Model can be its source, not only the
 * core model. getAuthorizationData returns the bound object as given.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.util.model.Model;

/**
 * A data binding config model bound its first authorization.
 */
public class DataBindingAuthorizationAddEvent<T> extends DataBindingBaseEvent
{
    protected String configID;
    protected int authorizationCode;
    protected T authorizationDataBinding;

    public DataBindingAuthorizationAddEvent(Model source, String configID, int authorizationCode, T authorizationDataBinding)
    {
        super(source);
        this.configID = configID;
        this.authorizationCode = authorizationCode;
        this.authorizationDataBinding = authorizationDataBinding;
    }

    public String getConfigID()
    {
        return configID;
    }

    public int getAuthorizationCode()
    {
        return authorizationCode;
    }

    public T getAuthorizationData()
    {
        return authorizationDataBinding;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        return String.format("<%s: source=%s, configID=%s, authorizationCode=%d, authorizationDataBinding=%s>",
                             this.getClass().getSimpleName(), source, configID, authorizationCode, authorizationDataBinding);
    }
}
