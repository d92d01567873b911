package com.htc.cs.dm.exception.internal;

/**
 * Signals that the Device Management service responded with an error code to a service request.
 */
public class DMServiceErrorException extends DMClientException {

    private static final long serialVersionUID = 1L;

    /**
     * Service-level error code, kept separate from the restCode of DMServerCommunicationException.
     * Both extend DMClientException directly, so catching one never catches the other.
     */
    private int serviceCode;

    /**
     * Constructor.
     *
     * @param serviceCode The Device Management service error code.
     * @param message The error message.
     */
    public DMServiceErrorException(int serviceCode, String message) {
        super(message);
        this.serviceCode = serviceCode;
    }

    /**
     * Constructor.
     *
     * @param serviceCode The Device Management service error code.
     * @param message The error message.
     * @param cause The underlying cause, e.g., delivered exception.
     */
    public DMServiceErrorException(int serviceCode, String message, Throwable cause) {
        super(message, cause);
        this.serviceCode = serviceCode;
    }

    /**
     * @return The Device Management service error code.
     *
     */
    public int getServiceCode() {
        return this.serviceCode;
    }

    /**
     * Same layout as the parent, with serviceCode placed before the cause. The cause appears only
     * when set.
     */
    @Override
    public String toString() {
        if (getCause() != null) {
            return String.format("<%s: message=[%s] serviceCode=[%s] cause=[%s]>",
                    getClass().getName(),
                    getMessage(),
                    serviceCode,
                    getCause());
        }
        return String.format("<%s: message=[%s] serviceCode=[%s]>",
                getClass().getName(),
                getMessage(),
                serviceCode);
    }

}
