package com.htc.cs.rest;

/**
 * Specifies what types of network is required to execute a method.
 */
public enum NetworkTypeRequirement {
    /** Only WiFi is required. */
    WIFI,
    /** Only Mobile is required. */
    MOBILE,
    /** Any type of network. */
    ANY;
}
