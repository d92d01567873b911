/*
 * Stand-in for the phone maker's ROM customization reader, which no registry serves. A device
 * without maker customization has no entries, so each read gives the default passed in.
 */
package com.htc.lib0.customization;

public class HtcWrapCustomizationReader {

    public String readString(String key, String defaultValue) {
        return defaultValue;
    }

    public String[] readStringArray(String key, String[] defaultValue) {
        return defaultValue;
    }
}
