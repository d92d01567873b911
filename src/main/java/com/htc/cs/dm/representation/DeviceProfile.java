package com.htc.cs.dm.representation;

/**
 * Device profile interface
 * <p>
 * Implemented class should model an aspect of a device to be reported to the REST API.
 */
public interface DeviceProfile
{
    /**
     * Computes a hash of this device profile.
     * 
     * @return a hash of this device profile.
     */
    String computeHash();
}
