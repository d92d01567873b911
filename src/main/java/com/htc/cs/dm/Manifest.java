package com.htc.cs.dm;

/*
 * Constant permission strings shared between AndroidManifest.xml and code,
 * laid out like the generated android.Manifest class.
 */
public final class Manifest {
    /**
     * Each value must match a permission declared in AndroidManifest.xml. A value changed on only
     * one side makes checks against it refer to a different permission.
     */
    public static final class permission
    {
        /**
         * Simple permission to do a trivial test operation on the client.
         */
        public static final String TEST = "com.htc.cs.dm.permission.TEST";

        /**
         * Generic permission to provided access to some provisioning configuration parameter providers.
         * Some really senstive parameters may require a more specific permission.
         */
        public static final String PROVISIONING_PROVIDER = "com.htc.cs.dm.permission.PROVISIONING_PROVIDER";

        /**
         * Generic permission for configuring the client.
         */
        public static final String CONFIG = "com.htc.cs.dm.permission.CONFIG";

        /**
         * Permission for receiving change events broadcasted with a specific recipient.
         */
        public static final String RECEIVE_CHANGE_EVENT = "com.htc.cs.dm.permission.RECEIVE_CHANGE_EVENT";

        /**
         * Permission for receiving all change event broadcasts.
         */
        public static final String RECEIVE_ALL_CHANGE_EVENTS = "com.htc.cs.dm.permission.RECEIVE_ALL_CHANGE_EVENTS";

        /**
         * Permission that must be held by anything that wants to broadcast an event on this client.
         * This prevents malicious apps from trying to falsely trigger events.
         */
        public static final String SEND_CHANGE_EVENT = "com.htc.cs.dm.permission.SEND_CHANGE_EVENT";
    }
}
