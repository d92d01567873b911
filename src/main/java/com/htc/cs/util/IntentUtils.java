package com.htc.cs.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.PrintWriterPrinter;
import android.util.Printer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * Convenience methods for working with Intents
 */
public class IntentUtils {

    /**
     * Callers use the static methods only.
     */
    private IntentUtils() {
        // Hidden to prevent instantiation
    }

    /**
     * Generate a description of an intent which is suitable for logging, etc.
     *
     * @param intent Intent to describe
     * @return Intent description
     */
    public static String describeIntent(Intent intent) {
        // The StringWriter collects everything the Printer overloads write, so the full text is
        // available once they return.
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        try {
            describeIntent(intent, pWriter);
        } finally {
            // Close the writer. This closes the StringWriter underneath as well.
            pWriter.close();
        }
        // Reading after close is fine, because closing a StringWriter leaves its buffer intact.
        return sWriter.toString();
    }

    /**
     * Describe an intent to a PrintWriter
     *
     * @param intent  Intent to describe
     * @param pWriter Writer to which intent information will be written
     */
    public static void describeIntent(Intent intent, PrintWriter pWriter) {
        // Every PrintWriter overload goes through a Printer, so all output formatting lives in one
        // method.
        PrintWriterPrinter printer = new PrintWriterPrinter(pWriter);
        describeIntent(intent, printer);
    }

    /**
     * Describe an intent to a Printer
     *
     * @param intent  Intent to describe
     * @param pWriter Writer to which intent information will be written
     */
    public static void describeIntent(Intent intent, Printer pWriter) {
        // Intent.toString gives a one-line summary. The lines below list each field, with null
        // shown as "(none specified)".
        pWriter.println("Intent: " + intent);
        String packageName = intent.getPackage();
        String action = intent.getAction();
        // Held as Object only for string concatenation. getCategories returns null when the intent
        // has no categories.
        Object categories = intent.getCategories();
        String uriString = intent.getDataString();
        pWriter.println("  Package: " + ((packageName == null) ? "(none specified)" : packageName));
        pWriter.println("  Action: " + ((action == null) ? "(none specified)" : action));
        pWriter.println("  Categories: " + ((categories == null) ? "(none specified)" : categories));
        pWriter.println("  URI: " + ((uriString == null) ? "(none specified)" : uriString));

        pWriter.println("  Extras...");
        // A null bundle prints "(no extras)". An empty bundle prints only the "Extras..." header.
        Bundle extrasBundle = intent.getExtras();
        if (extrasBundle == null) {
            pWriter.println("    (no extras)");
        } else {
            Set<String> keys = extrasBundle.keySet();
            for (String key : keys) {
                Object value = extrasBundle.get(key);
                // The null check is needed because getClass on a null value would throw.
                if (value == null) {
                    pWriter.println("    " + key + ": <null>");
                } else {
                    // For example, key "count" holding Integer 3 prints "    count: (Integer): 3".
                    pWriter.println("    " + key + ": (" + value.getClass().getSimpleName() + "): " + value);
                }
            }
        }
    }

    /**
     * Helper method to determine the network change, and write it to a PrintWriter.
     * Helpful when logging information about a network change, for debugging.
     *
     * @param context       Context
     * @param intent        Network change intent
     * @param pWriter Writer to which information will be written
     */
    public static void describeNetworkChange(Context context, Intent intent, PrintWriter pWriter) {
        // Defaults to logging the intent and the full network details.
        describeNetworkChange(context, intent, true, pWriter);
    }

    /**
     * Helper method to determine the network change, and write it to a PrintWriter.
     * Helpful when logging information about a network change, for debugging.
     *
     * @param context       Context
     * @param intent        Network change intent
     * @param pWriter Writer to which information will be written
     * @param logIntent     Log additional extras on the Intent
     */
    public static void describeNetworkChange(Context context, Intent intent, boolean logIntent, PrintWriter pWriter) {
        PrintWriterPrinter printer = new PrintWriterPrinter(pWriter);
        describeNetworkChange(context, intent, logIntent, printer);
    }

    /**
     * Helper method to determine the network change, and write it to a Printer.
     * Helpful when logging information about a network change, for debugging.
     *
     * @param context   Context
     * @param intent    Network change intent
     * @param pWriter   Writer to which information will be written
     */
    public static void describeNetworkChange(Context context, Intent intent, Printer pWriter) {
        // Defaults to logging the intent and the full network details.
        describeNetworkChange(context, intent, true, pWriter);
    }

    /**
     * Helper method to determine the network change, and write it to a Printer.
     * Helpful when logging information about a network change, for debugging.
     *
     * @param context   Context
     * @param intent    Network change intent
     * @param pWriter   Writer to which information will be written
     * @param logIntent Log additional extras on the Intent
     */
    public static void describeNetworkChange(Context context, Intent intent, boolean logIntent, Printer pWriter) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");

        // If the extra is missing it defaults to false, so an intent without it is reported as
        // network available.
        boolean isNetworkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Date now = new Date();

        pWriter.println("Network change [" + dateFormat.format(now) + "]");
        pWriter.println("Network available: " + isNetworkAvailable);
        // logIntent also decides whether type-specific network details are written.
        if (logIntent) {
            describeIntent(intent, pWriter);
        }
        NetworkUtils.describeActiveNetwork(context, logIntent, pWriter);
    }
}
