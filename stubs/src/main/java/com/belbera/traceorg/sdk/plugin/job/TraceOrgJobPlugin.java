/* Stand-in for the monitoring platform's plug-in interface (the platform is not part of this project). */
package com.belbera.traceorg.sdk.plugin.job;

import java.util.HashMap;

public interface TraceOrgJobPlugin
{
    void init(HashMap<String, Object> context) throws Exception;

    String execute(HashMap<String, Object> context) throws Exception;

    void destroy(HashMap<String, Object> context) throws Exception;
}
