/* Stand-in for the monitoring platform's plug-in interface (the platform is not part of this project). */
package com.belbera.traceorg.sdk.plugin.metric;

import java.util.HashMap;

public interface TraceOrgPythonMetricCollectorPlugin extends TraceOrgMetricCollectorPlugin
{
    HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> getData() throws Exception;
}
