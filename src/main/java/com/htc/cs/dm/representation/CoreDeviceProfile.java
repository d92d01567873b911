package com.htc.cs.dm.representation;

import com.htc.cs.dm.util.CryptoHelper;
import com.htc.cs.util.JsonUtils;

/**
 * Core device profile implementation meant to be extended by concrete device profile implementations.
 * <p>Note: A properly crafted implementation of a device profile will implement methods to access all of it's members,
 * and assume operating system specific implementation details such as serialization annotations.
 */
public abstract class CoreDeviceProfile implements DeviceProfile
{
    /**
     * The hash covers every property this profile serializes. Adding, renaming or reordering a
     * serialized field changes the hash.
     */
    @Override
    public String computeHash()
    {
        return CryptoHelper.computeHash(JsonUtils.safeToJson(this, true));
    }
}
