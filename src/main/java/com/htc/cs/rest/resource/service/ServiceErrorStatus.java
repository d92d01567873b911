/*
 * Models service error statuses as a numeric code plus a readable description, and turns raw codes
 * from service responses into these objects. Known codes resolve to shared constants through
 * valueOf. Codes up to MAX_FRAMEWORK_STATUS_CODE that have no constant are rejected, and higher
 * codes get a fresh instance with an empty description. Equality and hashing use the code alone,
 * so any two instances with the same code compare equal.
 */
package com.htc.cs.rest.resource.service;

/**
 * Every error status code from a service has a numeric value and a user-friendly 'message'.
 * Service calls can interpret responses via this class.
 */
public class ServiceErrorStatus {

    // Maximum value of an HMS-reserved code
    public static final int MAX_FRAMEWORK_STATUS_CODE = 1000;

    // Unknown code.
    public static final ServiceErrorStatus UNKNOWN_STATUS = new ServiceErrorStatus(-1, "Unknown status code");

    /**
     * Each constant here must also have a case in valueOf; otherwise valueOf would throw for its
     * code, since every code listed is at most MAX_FRAMEWORK_STATUS_CODE.
     */
    public static final ServiceErrorStatus INVALID_URL = new ServiceErrorStatus(8, "Invalid URL");
    public static final ServiceErrorStatus INVALID_ARGUMENT = new ServiceErrorStatus(9, "Invalid argument");
    public static final ServiceErrorStatus FILE_TOO_LARGE = new ServiceErrorStatus(14, "File too large");
    public static final ServiceErrorStatus WRONG_DATA_CENTER = new ServiceErrorStatus(26, "Wrong data center");
    public static final ServiceErrorStatus ACCOUNT_SUSPENDED = new ServiceErrorStatus(27, "Account is suspended");
    public static final ServiceErrorStatus SERVICE_NOT_AVAILABLE = new ServiceErrorStatus(31, "Service is not available");
    public static final ServiceErrorStatus FILE_NOT_FOUND = new ServiceErrorStatus(33, "File not found");
    public static final ServiceErrorStatus SERIALIZATION_FAILURE = new ServiceErrorStatus(34, "Serialization failure");
    public static final ServiceErrorStatus BAD_DATA_FORMAT = new ServiceErrorStatus(37, "Bad data format");
    public static final ServiceErrorStatus TOO_MUCH_DATA_IN_FIELD = new ServiceErrorStatus(38, "Max field length exceeded");
    public static final ServiceErrorStatus MISSING_REQUIRED_FIELD = new ServiceErrorStatus(39, "Missing required field");
    public static final ServiceErrorStatus STORAGE_LIMIT_EXCEEDED = new ServiceErrorStatus(42, "Storage limit exceeded");

    public static final ServiceErrorStatus INVALID_AUTHKEY = new ServiceErrorStatus(200, "Invalid or expired AuthKey");

    public static final ServiceErrorStatus AUTHORIZATION_FAILURE = new ServiceErrorStatus(201, "Authorization failed");

    public static final ServiceErrorStatus CLIENT_UPGRADE_REQUIRED = new ServiceErrorStatus(301, "Client upgrade required");
    public static final ServiceErrorStatus CLIENT_REFRESH_CONFIGURATION = new ServiceErrorStatus(310, "Client should refresh configuration");
    public static final ServiceErrorStatus CLIENT_INIT_REQUIRED = new ServiceErrorStatus(320, "Client init required");
    public static final ServiceErrorStatus CLIENT_RESTART = new ServiceErrorStatus(321, "Client restart required");

    // Internal
    private int code;
    /**
     * Never null: the constructor replaces a null description with an empty string.
     */
    private String description;

    /**
     * Used by valueOf for codes above the reserved range; for example, new
     * ServiceErrorStatus(1500) prints as " (1500)".
     */
    public ServiceErrorStatus(int code) {
        this(code, "");
    }

    public ServiceErrorStatus(int code, String description) {
        this.code = code;
        // Normalizing null here keeps toString from printing "null" and lets getDescription
        // callers skip null checks.
        this.description = (description == null) ? "" : description;
    }

    @Override
    public boolean equals(Object object) {
        // The description is ignored, so new ServiceErrorStatus(8, "x") equals INVALID_URL.
        return (object instanceof ServiceErrorStatus) && (this.code == ((ServiceErrorStatus)object).getCode());
    }

    @Override
    public int hashCode() {
        // Hashes on the code alone so that statuses equal under equals also share a hash.
        return this.code;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // For example, INVALID_URL renders as "Invalid URL (8)".
        return getDescription() + " (" + this.code + ")";
    }

    /**
     * Retrieve a ServiceErrorStatus for a known code.
     * If passed code is not a recognized service error code, will construct a generic ServiceErrorStatus object
     * - error codes with unknown descriptions.
     * However, this method will refuse to construct an object for a reserved code value
     * (up to {@link #MAX_FRAMEWORK_STATUS_CODE}) which has not been claimed by a Service Error Status.
     *
     * @param code Numeric status code.
     * @return Matching or newly constructed status.
     */
    public static ServiceErrorStatus valueOf(int code) {
        ServiceErrorStatus result = null;
        // Known codes return the shared constants, so repeated lookups of one code yield the same
        // object.
        switch (code) {
            case 8: result = INVALID_URL; break;
            case 9: result = INVALID_ARGUMENT; break;
            case 14: result = FILE_TOO_LARGE; break;
            case 26: result = WRONG_DATA_CENTER; break;
            case 27: result = ACCOUNT_SUSPENDED; break;
            case 31: result = SERVICE_NOT_AVAILABLE; break;
            // Code 32 has no constant, so it is rejected as reserved instead of being mapped.
            case 32: raiseReservedCodeException(code); break;
            case 33: result = FILE_NOT_FOUND; break;
            case 34: result = SERIALIZATION_FAILURE; break;
            case 37: result = BAD_DATA_FORMAT; break;
            case 38: result = TOO_MUCH_DATA_IN_FIELD; break;
            case 39: result = MISSING_REQUIRED_FIELD; break;
            case 42: result = STORAGE_LIMIT_EXCEEDED; break;

            case 200: result = INVALID_AUTHKEY; break;
            case 201: result = AUTHORIZATION_FAILURE; break;

            case 301: result = CLIENT_UPGRADE_REQUIRED; break;
            case 310: result = CLIENT_REFRESH_CONFIGURATION; break;
            case 320: result = CLIENT_INIT_REQUIRED; break;
            case 321: result = CLIENT_RESTART; break;

            default:
                // Any unmatched code of 1000 or below throws, including zero and negatives such as
                // -1, the code of UNKNOWN_STATUS. For example, valueOf(500) throws, while
                // valueOf(1001) falls through and returns a new instance.
                if (code <= MAX_FRAMEWORK_STATUS_CODE) {
                    raiseReservedCodeException(code);
                }
                // Each call creates a new object, so callers must compare results with equals
                // rather than ==.
                result = new ServiceErrorStatus(code);
                break;
        }
        // Always non-null here, since every path that leaves result null throws first.
        return result;
    }

    private static void raiseReservedCodeException(int code) {
        // Always throws, so the caller's following break is never reached after this call.
        throw new IllegalArgumentException("The service code [" + code + "] is reserved.");
    }

}
