/*
 * Stand-in for the phone maker's ROM library (HtcWrapHtcDebugFlag), which no registry serves.
 * It answers as a device without the maker's debug flag: debug off.
 */
package com.htc.lib0.htcdebugflag;

public class HtcWrapHtcDebugFlag {

    public static boolean Htc_DEBUG_flag = false;
}
