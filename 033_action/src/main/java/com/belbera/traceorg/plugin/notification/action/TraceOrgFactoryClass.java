package com.belbera.traceorg.plugin.notification.action;

import com.belbera.traceorg.httputil.TraceOrgHTTPUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.HashMap;
import java.util.Map;

/*Factory Class*/
public class TraceOrgFactoryClass {

    /**
     * The default result of every operation: anything but "success" is a failure.
     */
    public static String setResult() {
        return "fail";
    }

    /**
     * The password-grant token endpoint of the service desk.
     */
    public static TraceOrgHTTPUtil setHttpRequestUrl(HashMap<String, Object> executionContext, int timeOut) {
        // "url" is used as given. A trailing slash in it gives "//api/oauth/token".
        return new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(executionContext.get("url")) + "/api/oauth/token", timeOut);
    }

    /**
     * Create goes to the collection path, without an id.
     */
    public static TraceOrgHTTPUtil setCreateIncidentUrl(HashMap<String, Object> executionContext, int timeOut) {
        return new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(executionContext.get("url")) + "/api/request", timeOut);
    }

    /**
     * Update and close use the same URL. Only the parameters sent in the body tell them apart.
     */
    public static TraceOrgHTTPUtil setUpdateIncidentUrl(HashMap<String, Object> executionContext, int timeOut, String incidentID) {
        return new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(executionContext.get("url")) + "/api/request/" + incidentID, timeOut);
    }

    public static TraceOrgHTTPUtil setCloseIncidentUrl(HashMap<String, Object> executionContext, int timeOut, String incidentID) {
        return new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(executionContext.get("url")) + "/api/request/" + incidentID, timeOut);
    }

    /**
     * Each request sends the parameters as a JSON body with the Bearer token to the URL the
     * HTTP util was made for, and returns its response map ("response-code", "url-content").
     */
    public static HashMap<String, Object> setCreateResult(String token, HashMap<String, Object> parameters, TraceOrgHTTPUtil httpUtil) {
        return setRequestResult(token, parameters, httpUtil);
    }

    public static HashMap<String, Object> setUpdateResult(String accessToken, HashMap<String, Object> parameters, TraceOrgHTTPUtil httpUtil) {
        return setRequestResult(accessToken, parameters, httpUtil);
    }

    public static HashMap<String, Object> setCloseResult(String accessToken, Map<String, ?> parameters, TraceOrgHTTPUtil httpUtil) {
        return setRequestResult(accessToken, parameters, httpUtil);
    }

    /**
     * All three requests share this call, so a change here changes create, update and close
     * together.
     */
    private static HashMap<String, Object> setRequestResult(String token, Map<String, ?> parameters, TraceOrgHTTPUtil httpUtil) {
        return httpUtil.executeGetRequestWithParams("Bearer", token, TraceOrgSDKUtil.getJSON(parameters), true);
    }
}
