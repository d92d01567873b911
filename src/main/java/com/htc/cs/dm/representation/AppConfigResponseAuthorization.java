/*
 * Holds an authorization result, a numeric code and a free-form data map, inside an app
 * configuration response. Null fields are left out when it is serialized. Tests build instances
 * through createForTest, while Jackson uses the private no-argument constructor.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigResponseAuthorization
{
    @JsonProperty("code")
    private int                code;
    @JsonProperty("data")
    private Map<String,Object> data;
    
    public static AppConfigResponseAuthorization createForTest(int code, Map<String,Object> data)
    {
        return new AppConfigResponseAuthorization(code, data);
    }
    
    // Hide constructor but allow deserialization (and testing purposes)
    private AppConfigResponseAuthorization() {}
    private AppConfigResponseAuthorization(int code, Map<String,Object> data)
    {
        this.code = code;
        this.data = data;
    }
    
    public int getCode()
    {
        return code;
    }
    
    public Map<String,Object> getData()
    {
        return data;
    }
    
    @Override
    public String toString()
    {
        // code is formatted with %s and prints as a plain decimal, for example
        // <AppConfigResponseAuthorization: code=0, data=null>.
        return String.format("<%s: code=%s, data=%s>", getClass().getSimpleName(), code, data);
    }
}
