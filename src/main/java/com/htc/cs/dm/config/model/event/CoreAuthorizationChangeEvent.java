/*
 * Carries an authorization change from a CoreConfigModel. The new config ID, authorization code
 * and authorization JSON go to the CoreAuthorizationEvent superclass, and the previous values are
 * kept in this subclass, so one event describes both sides of the transition.
 */
package com.htc.cs.dm.config.model.event;

import android.annotation.SuppressLint;

import com.htc.cs.dm.config.model.CoreConfigModel;

public class CoreAuthorizationChangeEvent extends CoreAuthorizationEvent
{
    

    /**
     * Previous-side values are set only by the constructor and have no setters, so each event
     * records one fixed transition.
     */
    private String oldConfigID;
    private int oldAuthorizationCode;
    private String oldAuthorizationDataJson;

    public CoreAuthorizationChangeEvent(CoreConfigModel source,
                                        String oldConfigID, int oldAuthorizationCode, String oldAuthorizationDataJson,
                                        String newConfigID, int newAuthorizationCode, String newAuthorizationDataJson)
    {
        super(source, newConfigID, newAuthorizationCode, newAuthorizationDataJson);
        this.oldConfigID = oldConfigID;
        this.oldAuthorizationCode = oldAuthorizationCode;
        this.oldAuthorizationDataJson = oldAuthorizationDataJson;
    }

    
    public String getOldConfigID()
    {
        return oldConfigID;
    }

    public int getOldAuthorizationCode()
    {
        return oldAuthorizationCode;
    }

    public String getOldAuthorizationDataJson()
    {
        return oldAuthorizationDataJson;
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public String toString()
    {
        // Prints each field as old->new; the inherited configID, authorizationCode and
        // authorizationDataJson hold the new side. String.format here uses the default locale for
        // %d, which is what the DefaultLocale lint suppression covers.
        return String.format("<%s: source=%s, configID=%s->%s, authCode=%d->%d, authJson=%s->%s>",
                             this.getClass().getSimpleName(),
                             source,
                             oldConfigID, configID,
                             oldAuthorizationCode, authorizationCode,
                             oldAuthorizationDataJson, authorizationDataJson);
    }
}
