/*
 * Stand-in for the phone maker's ROM customization library, which no registry serves. It answers
 * as a device without maker customization: every reader gives the caller's defaults.
 */
package com.htc.lib0.customization;

public class HtcWrapCustomizationManager {

    public HtcWrapCustomizationReader getCustomizationReader(String category, int readerType, boolean tryOtherLocation) {
        return new HtcWrapCustomizationReader();
    }
}
