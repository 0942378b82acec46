/* Stand-in for the monitoring platform's plug-in interface (the platform is not part of this project). */
package com.belbera.traceorg.sdk.plugin.log;

import java.util.HashMap;

public interface TraceOrgLogParserPlugin
{
    void init(HashMap<String, Object> parameterMap) throws Exception;

    HashMap<String, HashMap<String, Object>> parse(HashMap<String, Object> parameterMap, String log) throws Exception;

    void destroy(HashMap<String, Object> parameterMap) throws Exception;
}
