/*
 * Adds nothing to CoreAuthorizationEvent, so listeners can tell this add case apart from other
 * authorization events only by its class.
 */
package com.htc.cs.dm.config.model.event;

import com.htc.cs.dm.config.model.CoreConfigModel;

/**
 * The core config model received its first authorization.
 */
public class CoreAuthorizationAddEvent extends CoreAuthorizationEvent
{
    public CoreAuthorizationAddEvent(CoreConfigModel source, String configID, int authorizationCode, String authorizationDataJson)
    {
        super(source, configID, authorizationCode, authorizationDataJson);
    }
}
