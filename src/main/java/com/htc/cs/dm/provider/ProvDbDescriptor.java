/*
 * Holds the table and column names shared by the schema statements in ProvDbConnectionManager and
 * the selections built in ProvProvider, so both sides refer to the same strings. Nested classes
 * group the names per table: the current config table, the version-1 config table kept only so it
 * can be dropped, and the app table.
 */
package com.htc.cs.dm.provider;

class ProvDbDescriptor {

    // integer values used for booleans stored in the database
    public static final int SQLITE_TRUE = 1;
    public static final int SQLITE_FALSE = 0;

    private ProvDbDescriptor() {
        // prevent instantiation
    }

    /**
     * Names for the config table; each Columns constant must match a column declared in the config
     * create statement, or queries that use it fail at run time.
     */
    static class ConfigV2 {

        static final String TABLE_NAME = "configs_v2";

        static class Columns {

            // reserved column name for unique incrementing ID
            public static final String ID = "_id";

            // config info
            public static final String APP_ID = "app_id";               // non-null, unique
            public static final String VERSION_KEY = "version_key";     // non-null, unique
            public static final String CREATE_TIME = "create_time";     // non-null
            public static final String LAST_UPDATE_TIME = "last_update_time"; // non-null

            public static final String STATUS_CODE = "status_code";     // non-null
            public static final String STATUS_DATA_JSON = "status_data";

            public static final String TTL = "ttl";
            public static final String NEXT_URI = "next_uri";
            public static final String EXPIRATION_TIME = "expiration_time";

            public static final String CONFIG_ID = "config_id";
            public static final String CONFIG_JSON = "config_json";
            public static final String CONFIG_HASH = "config_hash";

            public static final String AUTHORIZATION_CODE = "authorization_code";
            public static final String AUTHORIZATION_DATA_JSON = "authorization_data_json";
            public static final String AUTHORIZATION_HASH = "authorization_hash";

        }
    }

    /**
     * Only the table name remains here, used by onUpgrade to drop the version-1 table.
     */
    static class ConfigV1 {

        static final String TABLE_NAME = "configs";

    }

    static class DMApp {

        static final String TABLE_NAME = "dmapps_v2";

        /**
         * ID is the key that ProvProvider matches item URIs against, as the selection _id=? with
         * the row id from the path as its argument.
         */
        static class Columns {

            // reserved column name for unique incrementing ID
            public static final String ID = "_id";

            public static final String APP_ID = "app_id";               // non-null, unique
            public static final String VERSION_KEY = "version_key";     // non-null
            public static final String CREATE_TIME = "create_time";     // non-null
            public static final String LAST_UPDATE_TIME = "last_update_time"; // non-null

            public static final String VERSION_CODE = "version_code";   // non-null
            public static final String VERSION_NAME = "version_name";   // non-null

        }
    }
}
