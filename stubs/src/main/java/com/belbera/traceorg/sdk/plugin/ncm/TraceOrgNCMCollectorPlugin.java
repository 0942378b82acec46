/* Stand-in for the monitoring platform's plug-in interface (the platform is not part of this project). */
package com.belbera.traceorg.sdk.plugin.ncm;

import java.util.HashMap;

public interface TraceOrgNCMCollectorPlugin
{
    void init(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> backup(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> restore(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> execute(HashMap<String, Object> context) throws Exception;

    HashMap<String, Object> testCredential(HashMap<String, Object> context) throws Exception;

    void destroy(HashMap<String, Object> context) throws Exception;
}
