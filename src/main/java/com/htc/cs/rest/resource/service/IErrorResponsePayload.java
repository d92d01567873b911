package com.htc.cs.rest.resource.service;

import java.util.Map;

/**
 * Models the general structure of an error response entity received from {@link ServiceClientResource service client resources} as derived from
 * parsing the entity, if any, of the from the server. This does not define a fixed representation or structure for the error.
 */
public interface IErrorResponsePayload {

    /**
     * Get the service's error message.
     *
     * @return the remote error message.
     */
    public String getMessage();

    /**
     * Get the service's error code (normally as it pertains to application processing).
     *
     * @return the service error code as an integer.
     */
    public int getCode();

    /**
     * Get the service's error data, if any.
     *
     * @return the service's error data; null if no data present.
     */
    public Map<String, Object> getData();

}
