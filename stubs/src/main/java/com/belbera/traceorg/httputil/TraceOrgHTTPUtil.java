/* SKELETON: to be written (stand-in for the platform's HTTP utility, on the JDK's HTTP client). */
package com.belbera.traceorg.httputil;

import java.util.HashMap;

public class TraceOrgHTTPUtil
{
    public TraceOrgHTTPUtil(String url, int timeout)
    {
    }

    public TraceOrgHTTPUtil(String url)
    {
    }

    public boolean init()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }

    public HashMap<String, Object> executeGetRequestWithParams(String authScheme, String credentials, String params, boolean json)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public HashMap<String, Object> executeGetRequest(String url, String authScheme, String token)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
