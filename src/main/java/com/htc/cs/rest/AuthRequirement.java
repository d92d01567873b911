package com.htc.cs.rest;

/**
 * Specifies how authentication has to be checked.
 * The enumeration values define which type of credential is required.
 */
public enum AuthRequirement {
    /** No credentials required. No login required. */
    NONE,
    /** Requires credentials. Login required. */
    REQUIRED,
    /** No credentials required. Makes use of credential if they already exist. Login optional. */
    OPTIONAL;
}
