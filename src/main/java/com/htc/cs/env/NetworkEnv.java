/*
 * Gives the process one shared NetworkEnv whose methods query the connectivity and telephony
 * services afresh on each call, so the results follow network changes without caching. The three
 * connection checks all go through the one active-network lookup.
 */
package com.htc.cs.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The state of the device's networks, read anew on every call.
 */
@SuppressWarnings("deprecation")
public class NetworkEnv {

    private static NetworkEnv sInstance = null;

    private Context appContext;

    public static NetworkEnv get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (NetworkEnv.class) {
            if (sInstance == null) {
                sInstance = new NetworkEnv(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private NetworkEnv(Context context) {
        appContext = context;
    }

    private NetworkInfo getActiveNetworkInfo() {
        // A missing connectivity service and no active network both yield null, which the checks
        // below treat as not connected.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiNetworkActive() {
        NetworkInfo info = getActiveNetworkInfo();
        // The connection is checked as well as the type, so a Wi-Fi network that is still
        // connecting counts as inactive. Only the active network is considered, so an idle Wi-Fi
        // behind an active mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobileNetworkActive() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The PLMN (MCC+MNC) of the SIM's operator, or empty without a SIM.
     */
    public String getOperatorPLMN() {
        TelephonyManager tm = getTelephonyManager();
        // Returns empty rather than null when the telephony service is missing, so callers get the
        // same no-SIM result either way.
        return tm == null ? "" : tm.getSimOperator();
    }

    /**
     * The PLMN (MCC+MNC) of the network the device is registered on, or empty.
     */
    public String getNetworkPLMN() {
        TelephonyManager tm = getTelephonyManager();
        return tm == null ? "" : tm.getNetworkOperator();
    }
}
