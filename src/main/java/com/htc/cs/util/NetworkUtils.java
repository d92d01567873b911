package com.htc.cs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Printer;

/**
 * Convenience methods for working with Network information
 */
public class NetworkUtils {

    private NetworkUtils() {
        // Hidden to prevent instantiation
    }

    /**
     * Write details of the active network to a printer
     *
     * @param context Context
     * @param pWriter Writer to which active network information will be written
     */
    public static void describeActiveNetwork(Context context, Printer pWriter) {
        // Defaults to writing every available detail.
        describeActiveNetwork(context, true, pWriter);
    }

    /**
     * Write details of the active network to a printer
     *
     * @param context       Context
     * @param logAllDetails If true, log all device-specific details of the active network
     * @param pWriter       Writer to which active network information will be written
     */
    public static void describeActiveNetwork(Context context, boolean logAllDetails, Printer pWriter) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active default network.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        pWriter.println("Active network...");
        if (activeNetworkInfo == null) {
            pWriter.println("  No active network");
        } else {
            // The summary line is always written, whatever logAllDetails is.
            pWriter.println("  " + activeNetworkInfo.toString());
            if (logAllDetails) {
                int networkType = activeNetworkInfo.getType();
                // Only mobile and Wi-Fi types are dispatched. Any other type gets only the summary
                // line.
                switch (networkType) {
                    case ConnectivityManager.TYPE_MOBILE:
                        describeMobileNetwork(context, pWriter);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        describeWifiNetwork(context, pWriter);
                        break;
                }
            }
        }
    }

    private static void describeWifiNetwork(Context context, Printer pWriter) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The DHCP line is written only when connection info exists and DHCP info is also
        // non-null.
        if (wifiInfo != null) {
            pWriter.println("  Wifi info: " + wifiInfo.toString());

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                pWriter.println("  DHCP info: " + dhcpInfo.toString());
            }
        }
    }

    private static void describeMobileNetwork(Context context, Printer pWriter) {
        // Not yet implemented
    }
}
