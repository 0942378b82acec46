/* Stand-in for the monitoring platform's plug-in interface (the platform is not part of this project). */
package com.belbera.traceorg.sdk.plugin.metric;

import java.util.HashMap;

public interface TraceOrgMetricCollectorPlugin
{
    void init(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception;

    void destroy(HashMap<String, Object> context) throws Exception;

    default HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception
    {
        return null;
    }

    default HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception
    {
        return null;
    }
}
