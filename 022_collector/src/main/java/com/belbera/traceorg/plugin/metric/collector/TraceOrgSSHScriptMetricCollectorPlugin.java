/*
 * Runs shell scripts or single commands on a remote host over SSH as a metric collector plugin.
 * discover checks that the host is reachable (an optional ping, then a port probe), logs in with
 * the credentials in the nested "plugin-context" map, runs the configured script or command once,
 * and on success reports the resolved host name and IP. collect does not open SSH itself: it
 * passes the context, with any script parameters appended to the content, to the Python engine,
 * then records the engine's output and the elapsed time. Both methods log their input through
 * toLogString so the password is masked, and init and destroy do nothing.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoremind.sshxcute.core.ConnBean;
import net.neoremind.sshxcute.core.IOptionName;
import net.neoremind.sshxcute.core.Result;
import net.neoremind.sshxcute.core.SSHExec;
import net.neoremind.sshxcute.task.CustomTask;
import net.neoremind.sshxcute.task.impl.ExecCommand;
import net.neoremind.sshxcute.task.impl.ExecShellScript;

public class TraceOrgSSHScriptMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin {

    /**
     * Static and shared by every instance; it is the only field, so instances keep no state
     * between calls.
     */
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSSHScriptMetricCollectorPlugin.class, "SSH Script Metric Collector");

    /**
     * Nothing is set up here, so discover and collect may be called without it.
     */
    @Override
    public void init(HashMap<String, Object> metricContext) throws Exception {

    }

    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> discoveryContext) throws Exception {

        // The response starts with Status 0. It is returned unchanged, with no error-code, when
        // the context, its plugin-context or the host is missing.
        HashMap<String, Object> response = new HashMap<String, Object>();
        boolean isSuccess = true;
        String host = null;
        // Used when plugin-context has no "port" entry.
        int port = 22;
        // Given in seconds and multiplied by 1000 for the SSH timeout option, so the default 60
        // becomes 60000.
        int metricCollectTimeOut = 60;
        response.put("Status", (short) 0);
        SSHExec ssh_conn = null;
        try {
            _logger.debug("ssh_script_context :"+toLogString(discoveryContext));
            if (discoveryContext != null ) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(discoveryContext.get("plugin-context"));
                if (pluginContext != null) {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    if (host != null) {
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        if (discoveryContext.get("metric-collect-timeout") != null) {
                            metricCollectTimeOut = TraceOrgSDKUtil.getIntegerValue(discoveryContext.get("metric-collect-timeout"));
                        }
                        // The ping runs only when the flag equals the exact string "yes".
                        // Otherwise isSuccess stays true and the port probe below decides
                        // reachability on its own.
                        if (discoveryContext.get("ping-check-required") != null && discoveryContext.get("ping-check-required").equals("yes")) {
                            if (discoveryContext.get("nmap-ping") !=null && discoveryContext.get("nmap-ping").equals("yes")) {
                                isSuccess = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            }else {
                                isSuccess = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        if (isSuccess) { //ping success
                            isSuccess = TraceOrgNetworkUtil.isPortReachable(host, port);
                            if (isSuccess) { //port success
                                // Status 1 is set before the credentials are tested. A later login
                                // or script failure therefore returns Status 1 together with
                                // status "failed"; "Status" and "status" are separate keys.
                                response.put("Status", (short) 1);
                                // Port and timeout are set through static calls on SSHExec, so
                                // they must be in place before the connection is built below.
                                SSHExec.setOption(IOptionName.SSH_PORT_NUMBER, port);
                                SSHExec.setOption(IOptionName.TIMEOUT,metricCollectTimeOut*1000);
                                ConnBean cb = new ConnBean(host, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")),TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                                ssh_conn = new SSHExec(cb);
                                // A false result is reported as invalid credentials in the else
                                // branch.
                                isSuccess = ssh_conn.connect();
                                if (isSuccess) { //Credentials Validation Success
                                    // "script" runs the file named by "content" with
                                    // "script-parameters" as its arguments. "command" runs
                                    // "content" as one command. For any other or missing
                                    // script-type nothing runs, and the response keeps Status 1
                                    // with no "status" key.
                                    if(pluginContext.get("script-type")!=null&&TraceOrgSDKUtil.getStringValue(pluginContext.get("script-type")).equalsIgnoreCase("script")) {
                                        String filePath = TraceOrgSDKUtil.getStringValue(pluginContext.get("content"));
                                        String scriptParameters = TraceOrgSDKUtil.getStringValue(pluginContext.get("script-parameters"));
                                        CustomTask scriptTask = new ExecShellScript(filePath,scriptParameters);
                                        Result res = ssh_conn.exec(scriptTask);
                                        if (res.isSuccess) {
                                            response.put("status", "success");
                                            List<String> nodes = new ArrayList<String>();
                                            // The result is a one-element list holding a string
                                            // such as "host:<name>,ip:<address>".
                                            nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                            response.put("result", nodes);
                                            _logger.debug("ssh_script_discover_result :" + response);
                                        } else {
                                            response.put("status", "failed");
                                            // The library's error message becomes the error-code.
                                            response.put("error-code", res.error_msg);
                                        }
                                    }else if(pluginContext.get("script-type")!=null&&TraceOrgSDKUtil.getStringValue(pluginContext.get("script-type")).equalsIgnoreCase("command")){
                                        String content = TraceOrgSDKUtil.getStringValue(pluginContext.get("content"));
                                        CustomTask commandTask = new ExecCommand(new String[]{content});
                                        Result res = ssh_conn.exec(commandTask);
                                        if (res.isSuccess) {
                                            response.put("status", "success");
                                            List<String> nodes = new ArrayList<String>();
                                            nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                            response.put("result", nodes);
                                            _logger.debug("ssh_script_discover_result_command :" + response);
                                        } else {
                                            response.put("status", "failed");
                                            response.put("error-code", res.error_msg);
                                        }
                                    }
                                }else {
                                    response.put("status", "failed");
                                    response.put("error-code", String.format("Invalid Credentials [%s]", host));
                                    _logger.warn("failed to connect "+host);
                                }
                            } else {
                                _logger.warn(String.format("Port [%s] not available on [%s]", port, host));
                                response.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                response.put("Status", (short) 4);
                            }
                        }else{
                            response.put("error-code", String.format("Ping Failed [%s]", host));
                            response.put("Status", (short) 4);
                            _logger.warn(String.format("Ping Failed [%s]", host));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from ping, port or script handling, is reported as
            // invalid credentials. Status keeps whatever value it had reached when the exception
            // was thrown.
            response.put("status", "failed");
            response.put("error-code", String.format("Invalid Credentials [%s]", host));
            _logger.warn("failed to connect "+host);
            _logger.error(e);
        } finally {
            // The session is null when the flow stopped before it was created. Otherwise it is
            // closed here whether or not the script succeeded or an exception was thrown.
            if (ssh_conn != null){
                ssh_conn.disconnect();
            }
        }
        _logger.debug(response);
        return response;
    }

    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // The response stays empty when the context or plugin-context is missing, when username,
        // password or host is absent, or when script-type is not "script" or "command". Exceptions
        // are logged and swallowed, so the caller gets whatever was filled in before the failure.
        HashMap<String, Object> response = new HashMap<String, Object>();
        int port  = 22;
        String host = null;
        if (context != null) {
            _logger.debug("ssh_script_context :"+toLogString(context));
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    if(pluginContext.get("username")!= null&&pluginContext.get("password")!=null&&pluginContext.get("host")!=null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        // Holds the start time and becomes the elapsed milliseconds at the "RTT
                        // (ms)" entry, so it covers the whole engine call.
                        long rtt = System.currentTimeMillis();
                        if(pluginContext.get("script-type")!=null&&(TraceOrgSDKUtil.getStringValue(pluginContext.get("script-type")).equalsIgnoreCase("script")||(TraceOrgSDKUtil.getStringValue(pluginContext.get("script-type")).equalsIgnoreCase("command")))){
                           String parameters = TraceOrgSDKUtil.getStringValue(pluginContext.get("script-parameters"));
                           // Writes port 22 into the caller's top-level context when it has no
                           // "port" key, and the caller sees that change afterwards. A port inside
                           // plugin-context is not read here.
                           context.putIfAbsent("port",port);
                           // The caller's own map is passed to the engine unless parameters must
                           // be appended.
                           HashMap<String, Object> engineContext = context;
                           // Null, empty or whitespace-only parameters leave the content as it is.
                           // For example, content "/opt/check.sh" with parameters "-v 5" becomes
                           // "/opt/check.sh -v 5".
                           if(parameters!=null&&parameters.trim().length()>0){
                               // Parameters are appended to the content with a single space in a
                               // copy of the plugin context, so the shared map keeps its content.
                               String content = TraceOrgSDKUtil.getStringValue(pluginContext.get("content"))+" "+TraceOrgSDKUtil.getStringValue(pluginContext.get("script-parameters"));
                               // Both copies are shallow: only "content" and "plugin-context"
                               // differ from the caller's maps.
                               HashMap<String, Object> enginePluginContext = new HashMap<String, Object>(pluginContext);
                               enginePluginContext.put("content",content);
                               engineContext = new HashMap<String, Object>(context);
                               engineContext.put("plugin-context",enginePluginContext);
                           }
                            HashMap<String, Object> scriptOutput = TraceOrgPythonEngineUtil.collect(engineContext);
                            // Holds the engine's "result" as a string, or an empty string when the
                            // engine returned null or no result.
                            response.put("Script Output",scriptOutput!=null&&scriptOutput.get("result")!=null?TraceOrgSDKUtil.getStringValue(scriptOutput.get("result")):"");
                            response.put("RTT (ms)",(System.currentTimeMillis()-rtt));
                        }else{
                            // The response stays empty in this case, with no RTT or output entry.
                            _logger.debug("Invalid Script Type for host "+pluginContext.get("host"));
                        }
                        _logger.debug("ssh script output command :" + response);
                    } else {
                        _logger.debug("Invalid host/username/password for " + pluginContext.get("host"));
                    }
                }catch (Exception ex){
                    _logger.error(ex);
                    _logger.warn("failed to collect ssh script metric "+host);
                }
            }
        }
        return response;
    }

    /**
     * Nothing to release, because discover closes its own SSH session in its finally block.
     */
    @Override
    public void destroy(HashMap<String, Object> metricContext) throws Exception {

    }

    // Renders the context for logging with the plugin password masked
    private static String toLogString(HashMap<String, Object> context) {
        // A null context is rendered as "null".
        if (context == null) {
            return String.valueOf(context);
        }
        // The top-level map and the plugin-context map are copied so that masking never changes
        // the caller's maps. Other nested values are shared, not copied.
        HashMap<String, Object> copy = new HashMap<String, Object>(context);
        Object pluginContext = copy.get("plugin-context");
        // A plugin-context that is missing or is not a map is logged as it is.
        if (pluginContext instanceof Map) {
            HashMap<Object, Object> maskedPluginContext = new HashMap<Object, Object>((Map<?, ?>) pluginContext);
            // The key is masked only when present, so no password entry is added to a context that
            // had none.
            if (maskedPluginContext.containsKey("password")) {
                maskedPluginContext.put("password", "******");
            }
            copy.put("plugin-context", maskedPluginContext);
        }
        return copy.toString();
    }
}
