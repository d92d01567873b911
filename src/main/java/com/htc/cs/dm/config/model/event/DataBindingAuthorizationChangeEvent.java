/*
 * A generic authorization change event whose authorization data is an object of type T rather than
 * raw JSON. Unlike the Core events, it keeps both old and new values in its own fields and passes
 * only the source Model to DataBindingBaseEvent, so every getter reads from this class. The fields
 * are protected, so subclasses can read or set them directly.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.util.model.Model;

public class DataBindingAuthorizationChangeEvent<T> extends DataBindingBaseEvent
{

    protected String oldConfigID;
    protected int oldAuthorizationCode;
    protected T oldAuthorizationDataBinding;
    
    /**
     * These are the new-side values. The unprefixed getters getConfigID, getAuthorizationCode and
     * getAuthorizationData return them, so those getters always mean the state after the change,
     * and the getOld methods give the state before it.
     */
    protected String newConfigID;
    protected int newAuthorizationCode;
    protected T newAuthorizationDataBinding;
    
    public DataBindingAuthorizationChangeEvent(Model source,
                                               String oldConfigID, int oldAuthorizationCode, T oldAuthorizationDataBinding,
                                               String newConfigID, int newAuthorizationCode, T newAuthorizationDataBinding)
    {
        super(source);
        this.oldConfigID = oldConfigID;
        this.oldAuthorizationCode = oldAuthorizationCode;
        this.oldAuthorizationDataBinding = oldAuthorizationDataBinding;
        this.newConfigID = newConfigID;
        this.newAuthorizationCode = newAuthorizationCode;
        this.newAuthorizationDataBinding = newAuthorizationDataBinding;
    }
    
    public String getOldConfigID()
    {
        return oldConfigID;
    }

    public int getOldAuthorizationCode()
    {
        return oldAuthorizationCode;
    }

    public T getOldAuthorizationData()
    {
        return oldAuthorizationDataBinding;
    }
    
    public String getConfigID()
    {
        return newConfigID;
    }

    public int getAuthorizationCode()
    {
        return newAuthorizationCode;
    }

    /**
     * Returns the reference given to the constructor as it stands, so it may be null if the caller
     * passed null.
     */
    public T getAuthorizationData()
    {
        return newAuthorizationDataBinding;
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        // T values are printed through their own toString by %s, and a null binding prints as
        // "null". %d formats with the default locale, which the lint suppression accepts.
        return String.format("<%s: source=%s, configID=%s->%s, authorizationCode=%d->%d, authorizationDataBinding=%s->%s>",
                             this.getClass().getSimpleName(),
                             source,
                             oldConfigID, newConfigID,
                             oldAuthorizationCode, newAuthorizationCode,
                             oldAuthorizationDataBinding, newAuthorizationDataBinding);
    }
}
