package com.htc.cs.rest.resource;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.util.Series;

/**
 * Utilities to access HTTP header on HTTP client/server
 */
public class ClientResourceUtils {
    private ClientResourceUtils() {
        // Prevent instantiation; utility class requires no instantiation
    }

    /**
     * Add a request header
     * 
     * @param request the request to add header to
     * @param headerName name of header
     * @param headerValue value of header
     */
    public static void addRequestHeader(final Request request, final String headerName, final String headerValue) {
        // add keeps any existing header of the same name, so repeated calls send that header more
        // than once.
        Series<Header> headers = getRequestHeaders(request);
        headers.add(headerName, headerValue);
    }

    /**
     * Set a request header<br>
     * If the header has been added, this method will replace the existing value with the given one
     * 
     * @param request the request to set header
     * @param headerName name of header
     * @param headerValue value of header
     */
    public static void setRequestHeader(final Request request, final String headerName, final String headerValue) {
        Series<Header> headers = getRequestHeaders(request);
        headers.set(headerName, headerValue);
    }

    /**
     * Get a request header by name
     * 
     * @param request the request to get from
     * @param headerName name of header
     * @return the header value (case insensitive name), null if the header is not found
     */
    public static String getRequestHeader(final Request request, final String headerName) {
        return getRequestHeaders(request).getFirstValue(headerName, true);
    }

    /**
     * Get the series of headers for the given request
     * 
     * @param request the request to get from
     * @return headers series
     */
    public static Series<Header> getRequestHeaders(final Request request) {
        Map<String, Object> requestAttributes = request.getAttributes();

        // Restlet keeps the raw HTTP headers in this attribute; the unchecked cast assumes nothing
        // else stored a different type under that key.
        Series<Header> headers = (Series<Header>)requestAttributes.get("org.restlet.http.headers");
        // Created and stored on first use, so later additions land in the same series the request
        // carries; the returned series is never null.
        if (headers == null){
            headers = new Series<Header>(Header.class);
            requestAttributes.put("org.restlet.http.headers", headers);
        }

        return headers;
    }

    /**
     * Get a response header by name
     * 
     * @param response the response to get from
     * @param headerName name of header
     * @return the header value (case insensitive name), null if the header is not found
     */
    public static String getResponseHeader(final Response response, final String headerName) {
        return getResponseHeaders(response).getFirstValue(headerName, true);
    }

    /**
     * Get a response header by name, returns the given default value if the header is not received
     * from the server
     * 
     * @param response the response to get from
     * @param headerName name of header
     * @param defaultValue the default value to return
     * @return the header value (case insensitive name), or the given defaultValue
     * if the header is not found
     */
    public static String getResponseHeader(final Response response, final String headerName,
            final String defaultValue) {
        return getResponseHeaders(response).getFirstValue(headerName, true, defaultValue);
    }

    /**
     * Get the series of headers for the given response
     * 
     * @param response the response to get from
     * @return headers series
     */
    public static Series<Header> getResponseHeaders(final Response response) {
        Map<String, Object> responseAttributes = response.getAttributes();

        Series<Header> headers = (Series<Header>)responseAttributes.get("org.restlet.http.headers");
        // A response with no header series gets an empty one attached, so lookups return null or
        // the default instead of failing.
        if (headers == null){
            headers = new Series<Header>(Header.class);
            responseAttributes.put("org.restlet.http.headers", headers);
        }

        return headers;
    }
}
