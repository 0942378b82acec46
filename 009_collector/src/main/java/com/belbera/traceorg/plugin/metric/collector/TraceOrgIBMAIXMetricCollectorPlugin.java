/*
 * Collects health metrics from an IBM AIX host. discover checks that the host can be pinged and
 * that its SSH port is open, then runs a probe through the Python engine. collect opens its own
 * SSH session and runs AIX commands (mpstat or vmstat, df, svmon, iostat, ifconfig, lssrc, uptime,
 * uname, ps). parse turns raw command text, found under the context key "result", into the same
 * metric keys without opening SSH. Several helpers come in pairs: one form runs a command over SSH
 * and the other parses text it is given, and both write into the caller's metric map. Uptime is
 * parsed before network details in both paths, because interface rates read "System Uptime
 * (Seconds)" from that same map.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.sshutil.TraceOrgSSHUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class has only two fields, the logger and the shared Redis client. Every host detail, such
 * as address, credentials, port, timeout and monitor id, arrives in the context map of each call.
 */
public class TraceOrgIBMAIXMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {
    /**
     * logger
     */
    private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgIBMAIXMetricCollectorPlugin.class, "IBM AIX Metric Collector");
    /**
     * redis client
     */
    private static final TraceOrgRedisClient m_redisClient = new TraceOrgRedisClient(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort());

    @Override
    public void init(HashMap<String, Object> context) throws Exception {
        // Because the client is static, each plugin instance's init call acts on the same shared
        // client rather than on one of its own.
        m_redisClient.init();
    }

    @Override
    public HashMap<String, Object> getData() throws Exception {
        // Returns null. This plugin hands back its results from discover, collect and parse
        // instead.
        return null;
    }

    /**
     * Returns a map whose short "Status" stays 0 when context, "plugin-context" or the credentials
     * are missing. It becomes 1 once the ping step passes and 4 when ping fails. Failures add a
     * text "error-code", and a thrown exception also adds "error-exception".
     */
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        result.put("Status", (short) 0);
        String host = null;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    // Only username and password are checked here. Unlike collect, a missing host
                    // is not rejected at this point.
                    if (pluginContext.get("username") != null && pluginContext.get("password") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        _logger.debug("discovery request:" + host);
                        // The port defaults to the SSH port 22 unless the plugin context supplies
                        // one.
                        int port = 22;
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        // The ping step runs only when "ping-check-required" equals "yes".
                        // Otherwise status stays true and discovery goes straight to the port
                        // test. When "nmap-ping" is also "yes", the nmap based probe is used
                        // instead of the plain reachability check.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        if (status) {
                            // A fresh map replaces the Status 0 one. From here on, "Status" is 1
                            // even if the port test or the probe below fails, and failure is shown
                            // by "error-code" instead.
                            result = new HashMap<>();
                            result.put("Status", (short) 1);
                            status = TraceOrgNetworkUtil.isPortReachable(host, port);
                            if (status) {
                                // The login and probe are delegated to the Python engine with the
                                // whole context. Any output that is not blank counts as success.
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                if (output != null && output.trim().length() > 0) {
                                    result.put("Status", (short) 1);
                                    result.put("status", "success");
                                    List<String> nodes = new ArrayList<>();
                                    // Exactly one node entry is returned. It is built from the
                                    // configured host resolved twice, once to a host name and once
                                    // to an IP address, joined as "host:...,ip:...".
                                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                    result.put("result", nodes);
                                } else {
                                    // The engine's error text is lower-cased and tested in a fixed
                                    // order: "authentication" first, then "ssh", then "timeout".
                                    // For example, an error reading "SSH authentication failed" is
                                    // reported as Invalid Credentials, because the first test
                                    // already matches.
                                    if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("authentication")) {
                                        result.put("error-code", String.format("Invalid Credentials [%s]", host));
                                    } else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("ssh")) {
                                        result.put("error-code", "SSH Connection not establish");
                                    } else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("timeout")) {
                                        result.put("error-code", "Timeout");
                                    } else {
                                        result.put("error-code", "Failed to discover " + host);
                                    }
                                }
                            } else {
                                // Only this branch sets the lower-case "status" key to "failed".
                                // The upper-case "Status" remains 1.
                                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                result.put("status", "failed");
                            }

                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            // Status 4 marks a host that failed the ping step. It is the only
                            // value other than 0 and 1 that this method sets.
                            result.put("Status", (short) 4);
                        }
                    } else {
                        // With missing credentials, "Status" stays 0 and only "error-code" is
                        // added.
                        _logger.info("No credentials found");
                        result.put("error-code", "No credentials found");
                    }
                } catch (Exception exception) {
                    // Any exception, whatever its cause, is reported as Invalid Credentials, with
                    // the raw message kept under "error-exception". "Status" keeps whatever value
                    // it had reached: 0 before the ping step passed, 1 after it.
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
        return result;
    }

    /**
     * Returns null when context, plugin context, username, password or host is missing, or when
     * the SSH session does not start. Otherwise it returns the map filled by the steps below. If
     * an exception stops the steps midway, it is logged and the partly filled map is still
     * returned. Any session that was created is destroyed in the finally block.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metrics = null;
        TraceOrgSSHUtil sshUtil = null;
        int port = 22;
        String host = null;
        // Private key names from the context are resolved against a "keys" folder under the
        // current directory. For example, the key name "aix01.pem" becomes CURRENT_DIR + separator
        // + "keys" + separator + "aix01.pem".
        String filePath = TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "keys" + TraceOrgSDKConstants.PATH_SEPARATOR;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    if (pluginContext.get("username") != null && pluginContext.get("password") != null && pluginContext.get("host") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        // There are three ways to open the session: a key with a non-blank
                        // pass-phrase, a key alone, or username and password only. Both key
                        // branches call the same constructor. In the key-only branch, the
                        // pass-phrase value is passed through as given, so it may be null or
                        // blank.
                        if (pluginContext.get("private-key-name") != null && pluginContext.get("pass-phrase") != null && pluginContext.get("private-key-name").toString().trim().length() > 0 && pluginContext.get("pass-phrase").toString().trim().length() > 0) {
                            String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        } else if (pluginContext.get("private-key-name") != null && pluginContext.get("private-key-name").toString().trim().length() > 0) {
                            String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        } else {
                            // Without a usable key name, the session is opened with username and
                            // password only. "metric-collect-timeout" is passed through
                            // getIntegerValue in all three branches.
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        }
                        // Nothing is collected unless init reports success. In that case metrics
                        // stays null and null is returned.
                        if (sshUtil.init()) {
                            metrics = new HashMap<>();
                            // Each helper writes its own keys into metrics. A helper that throws
                            // skips every later step, and the catch below returns what was already
                            // stored.
                            setCPUDetails(metrics, sshUtil);
                            setLogicalDiskDetails(metrics, sshUtil);
                            setMemoryDetails(metrics, sshUtil);
                            // Uptime is parsed before setNetworkCardDetails runs, because the
                            // network step reads "System Uptime (Seconds)" from this map for its
                            // rate calculation. Moving it later would make rates use -1 as uptime.
                            String output = sshUtil.executeCommand("uptime");
                            // A reply consisting of a lone newline is treated as no output, the
                            // same test used for most commands here.
                            if (output != null && !output.equalsIgnoreCase("\n")) {
                                setUptimeDetails(metrics, output);
                            }
                            setDiskIODetails(metrics, sshUtil);
                            // monitor_id becomes part of the rate keys, so rates for interfaces
                            // with the same name on different monitors are kept apart.
                            setNetworkCardDetails(sshUtil, metrics, TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")));
                            output = sshUtil.executeCommand("ps aux | wc -l");
                            if (output != null && !output.equals("\n")) {
                                // wc -l prints a line count, which is trimmed of padding and the
                                // newline before conversion to a long.
                                metrics.put("Running Processes", TraceOrgSDKUtil.convertToLongValue(output.trim()));
                            }
                            // Keeps only the lines whose printed fourth column contains no dash,
                            // and counts them.
                            output = sshUtil.executeCommand("ps -elmo THREAD | awk {'print $4'} | grep -vE '-' | wc -l");
                            if (output != null && !output.equals("\n")) {
                                metrics.put("Threads", TraceOrgSDKUtil.convertToLongValue(output.trim()));
                            }
                            // uname -n gives the node name and uname -v the version. Each is
                            // stored trimmed, and a lone-newline reply leaves its key unset.
                            output = sshUtil.executeCommand("uname -n");
                            if (output != null && !output.equals("\n")) {
                                metrics.put("System Name", output.trim());
                            }
                            output = sshUtil.executeCommand("uname -v");
                            if (output != null && !output.equals("\n")) {
                                metrics.put("OS Version", output.trim());
                            }

                            // Ping statistics are merged in after the SSH metrics. nmap is used
                            // when "nmap-ping" is "yes". putAll overwrites any earlier key of the
                            // same name.
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                metrics.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
                            } else {
                                metrics.putAll(TraceOrgNetworkUtil.getPingDetails(host));
                            }
                            // Services are read only when the list is present and its trimmed
                            // string form is neither the text "null" nor empty. A value of "*"
                            // asks for all subsystems.
                            if (pluginContext.containsKey("services") && !Objects.equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("services")).trim(), "null") && !Objects.equals(TraceOrgSDKUtil.getStringValue(pluginContext.get("services")).trim(), "")) {
                                setServicesDetails(metrics, sshUtil, pluginContext.get("services").toString());
                            }
                            if (metrics.size() > 0) {
                                _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                            }
                        }
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    _logger.warn("failed to collect aix metric " + host);
                } finally {
                    if (sshUtil != null) {
                        try {
                            // Failures while closing the session are logged and swallowed, so they
                            // do not replace the method's result.
                            sshUtil.destroy();
                        } catch (Exception ignores) {
                            _logger.error(ignores);
                        }
                    }
                }
            }
        }
        return metrics;
    }

    /**
     * Turns a result map produced elsewhere, read from the context key "result", into metrics
     * without opening SSH. Raw text under "uptime", "logical-disk", "memory-details", "disk-io"
     * and "network-details" is removed and replaced by parsed keys, and all other entries are
     * copied unchanged. Returns null when the host, plugin context or result is missing.
     */
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metrics = null;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            try {
                if (pluginContext != null && pluginContext.get("host") != null && context.containsKey("result") && context.get("result") != null) {
                    // This is an unchecked cast. A result that is not a HashMap throws
                    // ClassCastException, which the catch logs, and metrics stays null.
                    HashMap<String, Object> result = (HashMap) context.get("result");
                    // A result that carries "error-code" is handed back unchanged, as the same map
                    // instance, rather than being parsed.
                    if (!result.containsKey("error-code")) {
                        // The result is copied, so the removals below do not alter the caller's
                        // result map.
                        metrics = new HashMap<>(result);
                        // Uptime is handled first because setNetworkCardDetails reads "System
                        // Uptime (Seconds)" from metrics when computing rates.
                        if (metrics.get("uptime") != null) {
                            String uptime = TraceOrgSDKUtil.getStringValue(metrics.remove("uptime"));
                            setUptimeDetails(metrics, uptime);
                        }
                        if (metrics.get("logical-disk") != null) {
                            // remove both fetches the raw text and drops its key, so the unparsed
                            // df text is not returned alongside the parsed disk keys.
                            String output = TraceOrgSDKUtil.getStringValue(metrics.remove("logical-disk"));
                            setLogicalDiskDetails(metrics, output);
                        }
                        if (metrics.get("memory-details") != null) {
                            String output = TraceOrgSDKUtil.getStringValue(metrics.remove("memory-details"));
                            setMemoryDetails(metrics, output);
                        }
                        if (metrics.get("disk-io") != null) {
                            String output = TraceOrgSDKUtil.getStringValue(metrics.remove("disk-io"));
                            setDiskIODetails(metrics, output);
                        }
                        if (metrics.get("network-details") != null) {
                            String output = TraceOrgSDKUtil.getStringValue(metrics.remove("network-details"));
                            // The same monitor_id rate keys are used as in collect, so the two
                            // paths share the rate series of an interface.
                            setNetworkCardDetails(output, metrics, TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")));
                        }
                    } else {
                        metrics = result;
                    }
                    _logger.debug(String.format("metric details of %s : %s", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
                }
            } catch (Exception exception) {
                // A parse error leaves metrics as it was at that moment, which may be null or
                // partly filled.
                _logger.error(exception);
            }
        }
        return metrics;
    }

    /**
     * There is nothing to release here. SSH sessions are closed inside collect, and the shared
     * Redis client is not touched.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * This method is used to set cpu details
     *
     * @param metricDetails metricDetails
     * @param sshClient sshClient
     * @throws Exception Exception
     */
    private void setCPUDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshClient) throws Exception {
        if (sshClient != null) {
            // Probes mpstat first. If its fifteenth column contains "id", the mpstat parser is
            // used. Otherwise three vmstat samples are read.
            String output = sshClient.executeCommand("mpstat | awk '{print $15}'");
            if (output != null && !output.equals("\n") && output.contains("id")) {
                // The "lcpu" configuration line gives the logical CPU count, which is used later
                // to fill in cores missing from the sample. Without an lcpu line, no CPU metrics
                // are stored at all.
                output = sshClient.executeCommand("mpstat 1 1 | grep 'lcpu'");
                if(output!=null && output.contains("lcpu")) {
                    int totalCore = getTotalCore(output);
                    // Prints the per-CPU rows as columns 15, 12, 13, 14 and 1, skipping every line
                    // that contains "all" or "cpu" in any case. The parser reads these columns, in
                    // that order, as idle, user, system, I/O and CPU number.
                    output = sshClient.executeCommand("mpstat 1 1 | grep -vE -i 'all|cpu'| awk '{print $15\" \"$12\" \"$13\" \"$14\" \"$1 }'");
                    setCPUDetails(metricDetails, output, "mpstat", totalCore, sshClient);
                }

            } else {
                // In the fallback, vmstat takes three samples, header lines are filtered out, and
                // columns 14, 15 and 16 are printed. They are read as user, system and idle. Total
                // cores is passed as 0 because this path reports no per-core data.
                output = sshClient.executeCommand("vmstat 1 3 | grep -v khtr | grep -v - | grep -v r | awk '{print $14\" \"$15\" \"$16 }'");
                setCPUDetails(metricDetails, output, "non-mpstat", 0, sshClient);
            }
        }
    }

    /**
     * This method is used to get total core
     *
     * @param output output
     * @return core
     */
    private int getTotalCore(String output){
        // Returns 0 when the configuration line is absent or does not match the pattern.
        int cores = 0;
        // For example, "System configuration: lcpu=8 ent=2.00" matches with group 1 = "8", giving
        // 8. "lcpu=" must come right after the colon and optional spaces.
        String regex = "(?:System configuration):\\s*(?:lcpu)=(\\d+)\\s*(?:.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(output);
        if (matcher.find()) {
            cores = TraceOrgSDKUtil.getIntegerValue(matcher.group(1).trim());
        }
        return cores;
    }

    /**
     * This method is used to setting up uptime details
     *
     * @param metricDetails metricDetails
     * @param output        output
     */
    private void setUptimeDetails(HashMap<String, Object> metricDetails, String output) {
        if (output != null && !output.equals("\n")) {
            // Matches "<days> <word>, <H>:<MM>". For example, "up 12 days,  3:07," gives 12*86400
            // + 3*3600 + 7*60 = 1048020 seconds. Only the leading number of the days group is
            // used, and when several matches occur the last one wins.
            Pattern pattern = Pattern.compile("(?:.)\\s+(\\d+\\s+\\w+),\\s+(\\d+):(\\d+)(?:.)");
            Matcher matcher = pattern.matcher(output);
            while (matcher.find()) {
                String days = matcher.group(1).trim();
                int hours = TraceOrgSDKUtil.getIntegerValue(matcher.group(2).trim());
                int minutes = TraceOrgSDKUtil.getIntegerValue(matcher.group(3).trim());
                metricDetails.put("System Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(days.trim().split("\\s+")[0]) * 24 * 60 * 60 + (hours * 60 * 60) + (minutes * 60));
                if (metricDetails.containsKey("System Uptime (Seconds)") && metricDetails.get("System Uptime (Seconds)") != null) {
                    // The readable "Uptime" is derived from the seconds value just stored, so both
                    // keys always describe the same match.
                    metricDetails.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"))));
                }
            }

            // This second pass runs only when the first pattern found nothing. Here the days group
            // and its comma are optional, so a reading with only hours and minutes can still
            // match. The days count is still taken from whatever the optional group captured.
            if (metricDetails.get("System Uptime (Seconds)") == null && metricDetails.get("Uptime") == null) {
                pattern = Pattern.compile("(?:.)\\s+(\\d+\\s+\\w+|)(?:,|)\\s+(\\d+):(\\d+)(?:.)");
                matcher = pattern.matcher(output);
                while (matcher.find()) {
                    String days = matcher.group(1).trim();
                    int hours = TraceOrgSDKUtil.getIntegerValue(matcher.group(2).trim());
                    int minutes = TraceOrgSDKUtil.getIntegerValue(matcher.group(3).trim());
                    metricDetails.put("System Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(days.trim().split("\\s+")[0]) * 24 * 60 * 60 + (hours * 60 * 60) + (minutes * 60));
                    if (metricDetails.containsKey("System Uptime (Seconds)") && metricDetails.get("System Uptime (Seconds)") != null) {
                        metricDetails.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"))));
                    }
                }
            }
        }
    }

    /**
     * For mpstat input, stores per-core rows under "CPU Cores", plus "Total CPU Cores" and the
     * system-wide averages. For vmstat input, stores only system-wide user, system, idle and "CPU
     * (%)". Any exception is logged, and values already stored are kept.
     */
    private void setCPUDetails(HashMap<String, Object> metricDetails, String output, String cpuType, int totalCore, TraceOrgSSHUtil sshUtil) {
        List<HashMap> coreList = new ArrayList<>();
        try {
            if (cpuType.equalsIgnoreCase("mpstat")) {
                if (output != null && !output.equals("\n")) {
                    // Matches five integers separated by single spaces, in the order printed by
                    // the mpstat command: idle, user, system, I/O and CPU number. For example, "97
                    // 2 1 0 3" becomes core "CPU 3" with idle 97, user 2, system 1, I/O 0 and
                    // utilization 100 - 97 = 3.
                    Pattern pattern = Pattern.compile("(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)");
                    Matcher matcher = pattern.matcher(output);
                    while (matcher.find()) {
                        HashMap<String, Object> cores = new HashMap<>();
                        String cpuCoreName = matcher.group(5).trim();
                        if (cpuCoreName.matches("[0-9]+")) {
                            long cpuIdle = TraceOrgSDKUtil.convertToLongValue(matcher.group(1).trim());
                            long cpuUser = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
                            long cpuSystem = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());
                            long cpuIO = TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim());
                            long cpuCore = TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim());
                            cores.put("CPU Core", "CPU " + cpuCore);
                            cores.put("CPU Core Idle (%)", cpuIdle);
                            cores.put("CPU Core User (%)", cpuUser);
                            cores.put("CPU Core System (%)", cpuSystem);
                            cores.put("CPU Core I/O (%)", cpuIO);
                            cores.put("CPU Core Utilization (%)", (100 - cpuIdle));
                            coreList.add(cores);
                        }
                    }
                    // cores missing from the mpstat output are reported as fully idle
                    if(coreList.size()<totalCore){
                        // For example, with lcpu=4 and rows only for CPU 0 and CPU 2, idle rows
                        // for CPU 1 and CPU 3 are appended after the parsed rows. The list is
                        // therefore not ordered by core number. Filler values are int literals and
                        // box as Integer, while parsed rows hold Long.
                        for(int index=0;index<totalCore;index++){
                            boolean isCoreFound=Boolean.FALSE;
                            for(HashMap core:coreList){
                                if(core.containsKey("CPU Core") && core.get("CPU Core")!=null){
                                    // Cores are identified by their "CPU <n>" label, compared
                                    // case-insensitively.
                                    if(TraceOrgSDKUtil.getStringValue(core.get("CPU Core")).equalsIgnoreCase("CPU "+index)){
                                        isCoreFound=true;
                                        break;
                                    }
                                }
                            }
                            if(!isCoreFound){
                                HashMap<String, Object> cores = new HashMap<>();
                                cores.put("CPU Core", "CPU "+index);
                                cores.put("CPU Core Idle (%)", 100);
                                cores.put("CPU Core User (%)",0);
                                cores.put("CPU Core System (%)",0);
                                cores.put("CPU Core I/O (%)", 0);
                                cores.put("CPU Core Utilization (%)", 0);
                                coreList.add(cores);
                            }
                        }
                    }
                    if (coreList.size() > 0) {
                        metricDetails.put("CPU Cores", coreList);
                    }
                    // This is stored even when getTotalCore returned 0.
                    metricDetails.put("Total CPU Cores", totalCore);
                    // A separate mpstat run supplies the system-wide row, the line containing
                    // "ALL". It is printed as idle, user, system and I/O, matching the four groups
                    // read below.
                    String cpuAverage = sshUtil.executeCommand("mpstat 1 1 | grep 'ALL'| awk '{print $15\" \"$12\" \"$13\" \"$14}'");
                    if (!cpuAverage.isEmpty()) {
                        pattern = Pattern.compile("(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)");
                        matcher = pattern.matcher(cpuAverage.replace("\\n", "").trim());
                        if (matcher.find()) {
                            metricDetails.put("Idle CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(1).trim()));
                            metricDetails.put("User CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()));
                            metricDetails.put("System CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()));
                            metricDetails.put("I/O CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()));
                            // "CPU (%)" is 100 minus the idle share. For example, idle 88 gives
                            // 12.
                            metricDetails.put("CPU (%)", 100 - TraceOrgSDKUtil.getLongValue(metricDetails.get("Idle CPU (%)")));
                        }
                    }
                }
            } else {
                if (output != null && !output.equals("\n")) {
                    // After filtering, the vmstat output must be exactly three lines, one per
                    // sample. Only the third, last sample is used, and any other line count stores
                    // nothing.
                    String[] cpuOutput = output.split("\\n");
                    if (cpuOutput.length == 3) {
                        output = cpuOutput[2].trim();
                        StringTokenizer stringTokenizerOutput = new StringTokenizer(output);
                        // Tokens are read as user, system and idle. Fewer than three tokens throws
                        // NoSuchElementException, which the catch below logs. For example, "3 2
                        // 95" gives user 3, system 2, idle 95 and "CPU (%)" 5.
                        long totalCPUUser = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
                        long totalCPUSystem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
                        long totalCPUIdle = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
                        metricDetails.put("User CPU (%)", TraceOrgSDKUtil.convertToLongValue(totalCPUUser));
                        metricDetails.put("System CPU (%)", TraceOrgSDKUtil.convertToLongValue(totalCPUSystem));
                        metricDetails.put("Idle CPU (%)", TraceOrgSDKUtil.convertToLongValue(totalCPUIdle));
                        metricDetails.put("CPU (%)", 100 - totalCPUIdle);
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * This method is collect Logical Disk details
     *
     * @param metricDetails metricDetails
     * @param sshUtil       sshClient
     * @throws Exception Exception
     */
    private void setLogicalDiskDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshUtil) throws Exception {
        List<HashMap<String, Object>> diskDetails = null;
        long overAllUsage = 0;
        long overAllFree = 0;
        long overAllSize = 0;
        long overAllPercentage = 0;
        if (sshUtil != null) {
            // df -k -P reports sizes in 1024-byte blocks, one line per file system. The grep drops
            // the header line and lines naming tmpfs, cdrom, none or proc. awk keeps six columns:
            // device, size, used, available, percent and mount point.
            String output = sshUtil.executeCommand("df -k -P | grep -vE '^Filesystem|tmpfs|cdrom|none|proc' | awk '{ print $1\" \"$2\" \"$3\" \"$4\" \"$5\" \"$6}'");
            if (output != null && !output.equals("\n")) {
                diskDetails = new ArrayList<>();
                // Each match covers one df line. The trailing whitespace class means a line is
                // matched only when a whitespace character, normally the newline, follows the
                // mount point.
                Pattern pattern = Pattern.compile("(.*)[\\s\\n\\r]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)% (.*)[\\s\\n\\r]");
                _logger.debug("DISK DETAILS OUTPUT : " + output);
                Matcher matcher = pattern.matcher(output);
                while (matcher.find()) {
                    HashMap<String, Object> row = new HashMap<>();
                    row.put("Disk Volume", matcher.group(1).trim());
                    // Converts kilobytes to megabytes by integer division. For example, 2097152 KB
                    // becomes 2048 MB, and a volume under 1024 KB comes out as 0 MB.
                    row.put("Disk Volume Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) / 1024);
                    row.put("Disk Volume Used (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()) / 1024);
                    row.put("Disk Volume Free (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()) / 1024);
                    row.put("Disk Volume Utilization (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()));
                    row.put("Disk Volume Mount Path", (TraceOrgSDKUtil.getStringValue(matcher.group(6)).trim() != null ? TraceOrgSDKUtil.getStringValue(matcher.group(6)).trim() : " "));
                    overAllSize += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Capacity (MB)"));
                    overAllUsage += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Used (MB)"));
                    overAllFree += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Free (MB)"));
                    // This running sum of per-volume percentages is replaced by the size-weighted
                    // figure below before anything is stored.
                    overAllPercentage += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Utilization (%)"));
                    // Volumes whose capacity rounds down to 0 MB are left out of the "Disk
                    // Volumes" list.
                    if (TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Capacity (MB)")) > 0) {
                        diskDetails.add(row);
                    }
                }
                // Totals are stored only when more than one volume is listed, the total size is
                // positive and usage is not zero. A host with a single volume gets only the
                // per-volume rows.
                if (overAllSize > 0 && overAllUsage != 0 && diskDetails.size() > 1) {
                    // The overall percentage is weighted by size. For example, a 2048 MB volume
                    // with 1024 MB used and a 4096 MB volume with 1024 MB used give 2048 * 100 /
                    // 6144 = 33 after integer division.
                    overAllPercentage = (overAllUsage * 100) / overAllSize;
                    metricDetails.put("Disk Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(overAllSize));
                    metricDetails.put("Used Disk (MB)", TraceOrgSDKUtil.convertToLongValue(overAllUsage));
                    metricDetails.put("Free Disk (MB)", TraceOrgSDKUtil.convertToLongValue(overAllFree));
                    metricDetails.put("Disk (%)", TraceOrgSDKUtil.convertToLongValue(overAllPercentage));
                }
            }
            // The list is stored whenever it has rows, even when the totals above were not.
            if (diskDetails != null && diskDetails.size() > 0) {
                metricDetails.put("Disk Volumes", diskDetails);
            }
        }
    }

    /**
     * This method is collect Logical Disk details
     *
     * @param metricDetails metricDetails
     * @param output        output
     */
    private void setLogicalDiskDetails(HashMap<String, Object> metricDetails, String output) {
        // Parses df text supplied through parse, using the same pattern, unit conversion and
        // totals as the SSH variant. A change to one of them must be made in both.
        _logger.debug("Logical Disk Details OUTPUT : " + output);
        List<HashMap<String, Object>> diskDetails = new ArrayList<>();
        long overAllUsage = 0;
        long overAllFree = 0;
        long overAllSize = 0;
        long overAllPercentage = 0;
        try {
            Pattern pattern = Pattern.compile("(.*)[\\s\\n\\r]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)% (.*)[\\s\\n\\r]");
            Matcher matcher = pattern.matcher(output);
            while (matcher.find()) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("Disk Volume", matcher.group(1).trim());
                row.put("Disk Volume Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) / 1024);
                row.put("Disk Volume Used (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()) / 1024);
                row.put("Disk Volume Free (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()) / 1024);
                row.put("Disk Volume Utilization (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()));
                row.put("Disk Volume Mount Path", (TraceOrgSDKUtil.getStringValue(matcher.group(6)).trim() != null ? TraceOrgSDKUtil.getStringValue(matcher.group(6)).trim() : " "));
                overAllSize += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Capacity (MB)"));
                overAllUsage += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Used (MB)"));
                overAllFree += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Free (MB)"));
                overAllPercentage += TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Utilization (%)"));
                if (TraceOrgSDKUtil.getLongValue(row.get("Disk Volume Capacity (MB)")) > 0) {
                    diskDetails.add(row);
                }
            }
            if (overAllSize > 0 && overAllUsage != 0 && diskDetails.size() > 1) {
                overAllPercentage = (overAllUsage * 100) / overAllSize;
                metricDetails.put("Disk Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(overAllSize));
                metricDetails.put("Used Disk (MB)", TraceOrgSDKUtil.convertToLongValue(overAllUsage));
                metricDetails.put("Free Disk (MB)", TraceOrgSDKUtil.convertToLongValue(overAllFree));
                metricDetails.put("Disk (%)", TraceOrgSDKUtil.convertToLongValue(overAllPercentage));
            }
            if (diskDetails.size() > 0) {
                metricDetails.put("Disk Volumes", diskDetails);
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * This method is used to setting up memory details
     *
     * @param metricDetails metricDetails
     * @param sshClient     sshClient
     * @throws Exception Exception
     */
    private void setMemoryDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshClient) throws Exception {
        if (sshClient != null) {
            // Reads the svmon -G memory line and keeps columns 2 and 6, which the code below
            // treats as the total and the "virtual" page counts.
            String output = sshClient.executeCommand("svmon -G | grep -i memory |awk '{print $2\"  \" $6}'");
            if (output != null && !output.equals("\n")) {
                StringTokenizer stringTokenizerOutput = new StringTokenizer(output);
                // Fewer than two tokens throws NoSuchElementException out of this method, which
                // skips the remaining steps of collect.
                long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
                long virtual = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
                // The percentage is virtual over total, rounded. For example, 524288 of 1048576
                // pages gives 50. Values above 100 are capped below.
                long perUsage = Math.round(TraceOrgSDKUtil.getDoubleValue(virtual) / TraceOrgSDKUtil.getDoubleValue(totalMem) * 100);
                // 4 KB pages to MB
                totalMem=TraceOrgSDKUtil.convertToLongValue((totalMem * 4) / 1024);
                if(perUsage>100){
                    perUsage=100;
                }
                // Free and used memory are derived from the capped percentage, not read from a
                // free count. For example, 4096 MB at 50 percent gives 2048 MB free and 2048 MB
                // used.
                long freeMem = TraceOrgSDKUtil.convertToLongValue(((100 - perUsage) * totalMem) / 100);
                metricDetails.put("Installed Memory (MB)", TraceOrgSDKUtil.convertToLongValue(totalMem));
                metricDetails.put("Memory (%)", TraceOrgSDKUtil.convertToLongValue(perUsage));
                metricDetails.put("Used Memory (MB)", TraceOrgSDKUtil.convertToLongValue(totalMem - freeMem));
                metricDetails.put("Free Memory (MB)", TraceOrgSDKUtil.convertToLongValue(freeMem));
            }
        }
    }

    /**
     * This method is used to setting up memory details
     *
     * @param metricDetails metricDetails
     * @param output        output
     */
    private void setMemoryDetails(HashMap<String, Object> metricDetails, String output) {
        // Uses the same arithmetic as the SSH variant on text from parse. Here a short token list
        // is caught and logged instead of propagating to the caller.
        try {
            StringTokenizer stringTokenizerOutput = new StringTokenizer(output);
            long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
            long virtual = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.nextToken());
            long perUsage = Math.round(TraceOrgSDKUtil.getDoubleValue(virtual) / TraceOrgSDKUtil.getDoubleValue(totalMem) * 100);
            totalMem=TraceOrgSDKUtil.convertToLongValue((totalMem * 4) / 1024);
            if(perUsage>100){
                perUsage=100;
            }
            long freeMem = TraceOrgSDKUtil.convertToLongValue(((100 - perUsage) * totalMem) / 100);
            metricDetails.put("Installed Memory (MB)", TraceOrgSDKUtil.convertToLongValue(totalMem));
            metricDetails.put("Memory (%)", TraceOrgSDKUtil.convertToLongValue(perUsage));
            metricDetails.put("Used Memory (MB)", TraceOrgSDKUtil.convertToLongValue(totalMem - freeMem));
            metricDetails.put("Free Memory (MB)", TraceOrgSDKUtil.convertToLongValue(freeMem));
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * This method is use to disk io details
     *
     * @param metricDetails metricDetails
     * @param sshUtil       sshClient
     * @throws Exception Exception
     */
    private void setDiskIODetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshUtil) throws Exception {
        List<HashMap<String, Object>> diskIODetails = null;
        if (sshUtil != null) {
            // Runs plain iostat. Only lines from the "Disks" header onward are read, so everything
            // printed before it is ignored.
            String output = sshUtil.executeCommand("iostat");
            if (output != null && !output.equals("\n")) {
                boolean startCollectingData = false;
                String[] diskIOOutputs = output.split("\\n");
                for (String diskIOOutput : diskIOOutputs) {
                    // Each line containing "Disks" starts a fresh list, so when there are several
                    // disk sections only the last one is kept.
                    if (diskIOOutput.contains("Disks")) {
                        startCollectingData = true;
                        diskIODetails = new ArrayList<>();
                    }
                    if (startCollectingData) {
                        // Matches four numeric columns after the disk name, with group 2 keeping
                        // the integer part of the second column. For example, "hdisk0 1.2 45.0 3.1
                        // 120.5" gives 45, which is stored as 46080.
                        Pattern pattern = Pattern.compile("(\\S+)\\s+\\d+(?:.\\d+)\\s+(\\d+)(?:.\\d+)\\s+\\d+(?:.\\d+)\\s+\\d+(?:.\\d+)");
                        Matcher matcher = pattern.matcher(diskIOOutput);
                        while (matcher.find()) {
                            HashMap<String, Object> row = new HashMap<>();
                            row.put("Disk", matcher.group(1).trim());
                            // The read value is in kilobytes per second and is multiplied by 1024 before being stored as Bytes/sec.
                            row.put("Disk I/O (Bytes/sec)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) * 1024);
                            diskIODetails.add(row);
                        }
                    }
                }
                if (diskIODetails != null && diskIODetails.size() > 0) {
                    metricDetails.put("Disks", diskIODetails);
                }
            }
        }
    }

    /**
     * This method is use to disk io details
     *
     * @param metricDetails metricDetails
     * @param output        output
     */
    private void setDiskIODetails(HashMap<String, Object> metricDetails, String output) {
        List<HashMap<String, Object>> diskIODetails = null;
        try {
            boolean startCollectingData = false;
            // Splits iostat text from parse into lines and handles them like the SSH variant,
            // including starting a new list at each "Disks" line.
            String[] diskIOOutputs = output.split("\\n");
            for (String diskIOOutput : diskIOOutputs) {
                if (diskIOOutput.contains("Disks")) {
                    startCollectingData = true;
                    diskIODetails = new ArrayList<>();
                }
                if (startCollectingData) {
                    Pattern pattern = Pattern.compile("(\\S+)\\s+\\d+(?:.\\d+)\\s+(\\d+)(?:.\\d+)\\s+\\d+(?:.\\d+)\\s+\\d+(?:.\\d+)");
                    Matcher matcher = pattern.matcher(diskIOOutput);
                    while (matcher.find()) {
                        HashMap<String, Object> row = new HashMap<>();
                        row.put("Disk", matcher.group(1).trim());
                        row.put("Disk I/O (Bytes/sec)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) * 1024);
                        diskIODetails.add(row);
                    }
                }
            }
            if (diskIODetails != null && diskIODetails.size() > 0) {
                metricDetails.put("Disks", diskIODetails);
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * This method is used to setting up network interface details
     *
     * @param sshClient     sshClient
     * @param metricDetails metricDetails
     * @param monitorId     monitorId
     * @throws Exception Exception
     */
    private void setNetworkCardDetails(TraceOrgSSHUtil sshClient, HashMap<String, Object> metricDetails, int monitorId) throws Exception {
        if (sshClient != null) {
            // Unlike the other commands, ifconfig output is treated as missing only when it is an
            // empty string, not when it is a lone newline.
            String output = sshClient.executeCommand("ifconfig -a");
            List<HashMap<String, Object>> networkInterfaceDetails = new ArrayList<>();
            if (output != null && !output.equals("")) {
                _logger.debug(String.format("ifconfig - output (%s): ", output));
                // The first pattern takes the interface name before a colon, then, after further
                // text, two numbers that each follow a word. Group 2 is used as the OUT counter
                // and group 3 as the IN counter.
                Pattern pattern = Pattern.compile("([\\w.]+):[\\s\\w=]+(?:.*)[\\s]+(?:.*)[\\s]+(?:\\w+)\\s+(\\d+)\\s+(?:\\w+)\\s+(\\d+)");
                Matcher matcher = pattern.matcher(output);
                // An uptime of -1 is passed to calculateRate when no "System Uptime (Seconds)"
                // value was stored earlier.
                long uptime = -1;
                if (TraceOrgSDKUtil.isMapValueNotBlank(metricDetails, "System Uptime (Seconds)")) {
                    uptime = TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"));
                }
                while (matcher.find()) {
                    String interfaceName = matcher.group(1).trim();
                    HashMap<String, Object> interfaceDetails = new HashMap<>(0);
                    interfaceDetails.put("Interface", interfaceName);
                    long egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
                    long ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());
                    // Both counters are multiplied by 8 to give bits, matching the bps keys they
                    // are stored under.
                    ingressUtilization = ingressUtilization * 8;
                    egressUtilization = egressUtilization * 8;
                    // calculateRate receives the scaled counter and uptime under a key made of
                    // monitor id, direction and interface name, for example
                    // "12_interface-in-traffic_en0". This gives each interface and direction its
                    // own series.
                    ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
                    // Rates of zero or below are left out, so an interface may end up with neither
                    // traffic key.
                    if (ingressUtilization > 0) {
                        interfaceDetails.put("Interface IN Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(ingressUtilization));
                    }
                    egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
                    if (egressUtilization > 0) {
                        interfaceDetails.put("Interface OUT Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(egressUtilization));
                    }
                    // The combined interface figure is set only when both directions produced a
                    // positive rate.
                    if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
                        interfaceDetails.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue((ingressUtilization + egressUtilization)));
                    }
                    // Interfaces are listed even when they carry no traffic keys.
                    networkInterfaceDetails.add(interfaceDetails);
                }
                // The second pattern is tried only when the first matched nothing. It needs a flag
                // word in angle brackets, an "ether" MAC address, and RX and TX lines with
                // packets, bytes, errors and dropped counts. Only group 5 (RX bytes) and group 9
                // (TX bytes) are used.
                if (networkInterfaceDetails.size() == 0) {
                    pattern = Pattern.compile("([\\w.]+):[\\s\\w=]+<(\\w+),(?:.*)[\\s]+(?:.*)[\\s]+(?:.*)[\\s]+ether[\\s]((?:[0-9A-Fa-f]{1,2}[:-]){5}[0-9A-Fa-f]{1,2})(?:.*)[\\s]+RX packets (\\w+)\\s+bytes (\\w+)(?:.*)[\\s]+RX errors (\\w+)\\s+dropped (\\w+)(?:.*)[\\s]+TX packets (\\w+)\\s+bytes (\\w+)(?:.*)[\\s]+TX errors (\\w+)\\s+dropped (\\w+)");
                    matcher = pattern.matcher(output);
                    while (matcher.find()) {
                        String interfaceName = matcher.group(1).trim();
                        HashMap<String, Object> interfaceDetails = new HashMap<>(0);
                        interfaceDetails.put("Interface", interfaceName);
                        long ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim());
                        long egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(9).trim());
                        ingressUtilization = ingressUtilization * 8;
                        egressUtilization = egressUtilization * 8;
                        ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
                        if (ingressUtilization > 0) {
                            interfaceDetails.put("Interface IN Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(ingressUtilization));
                        }
                        egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
                        if (egressUtilization > 0) {
                            interfaceDetails.put("Interface OUT Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(egressUtilization));
                        }
                        if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
                            interfaceDetails.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue((ingressUtilization + egressUtilization)));
                        }
                        networkInterfaceDetails.add(interfaceDetails);
                    }
                }
            }
            // The network totals add up each interface's IN and OUT rates. With no interfaces,
            // none of these keys and no "Interfaces" list are written.
            if (networkInterfaceDetails.size() > 0) {
                long networkINTraffic = 0;
                long networkOUTTraffic = 0;
                for (HashMap<String, Object> networkInterfaceDetail : networkInterfaceDetails) {
                    networkINTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterfaceDetail.get("Interface IN Traffic (bps)"));
                    networkOUTTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterfaceDetail.get("Interface OUT Traffic (bps)"));
                }
                metricDetails.put("Network IN Traffic (bps)", networkINTraffic);
                metricDetails.put("Network OUT Traffic (bps)", networkOUTTraffic);
                metricDetails.put("Network Traffic (bps)", networkINTraffic + networkOUTTraffic);
                metricDetails.put("Interfaces", networkInterfaceDetails);
            }
        }
    }

    /**
     * This method is used to setting up network interface details
     *
     * @param metricDetails metricDetails
     * @param output        output
     * @param monitorId     monitorId
     */
    private void setNetworkCardDetails(String output, HashMap<String, Object> metricDetails, int monitorId) {
        // Parses ifconfig text from parse with the same two patterns, rate keys, scaling and
        // totals as the SSH variant. The two must be kept in step.
        try {
            List<HashMap<String, Object>> networkInterfaceDetails = new ArrayList<>();
            if (output != null && !output.equals("")) {
                _logger.debug(String.format("ifconfig - output (%s): ", output));
                Pattern pattern = Pattern.compile("([\\w.]+):[\\s\\w=]+(?:.*)[\\s]+(?:.*)[\\s]+(?:\\w+)\\s+(\\d+)\\s+(?:\\w+)\\s+(\\d+)");
                Matcher matcher = pattern.matcher(output);
                long uptime = -1;
                if (TraceOrgSDKUtil.isMapValueNotBlank(metricDetails, "System Uptime (Seconds)")) {
                    uptime = TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"));
                }
                while (matcher.find()) {
                    String interfaceName = matcher.group(1).trim();
                    HashMap<String, Object> interfaceDetails = new HashMap<>(0);
                    interfaceDetails.put("Interface", interfaceName);
                    long egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
                    long ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());
                    ingressUtilization = ingressUtilization * 8;
                    egressUtilization = egressUtilization * 8;
                    ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
                    if (ingressUtilization > 0) {
                        interfaceDetails.put("Interface IN Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(ingressUtilization));
                    }
                    egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
                    if (egressUtilization > 0) {
                        interfaceDetails.put("Interface OUT Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(egressUtilization));
                    }
                    if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
                        interfaceDetails.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue((ingressUtilization + egressUtilization)));
                    }
                    networkInterfaceDetails.add(interfaceDetails);
                }
                if (networkInterfaceDetails.size() == 0) {
                    pattern = Pattern.compile("([\\w.]+):[\\s\\w=]+<(\\w+),(?:.*)[\\s]+(?:.*)[\\s]+(?:.*)[\\s]+ether[\\s]((?:[0-9A-Fa-f]{1,2}[:-]){5}[0-9A-Fa-f]{1,2})(?:.*)[\\s]+RX packets (\\w+)\\s+bytes (\\w+)(?:.*)[\\s]+RX errors (\\w+)\\s+dropped (\\w+)(?:.*)[\\s]+TX packets (\\w+)\\s+bytes (\\w+)(?:.*)[\\s]+TX errors (\\w+)\\s+dropped (\\w+)");
                    matcher = pattern.matcher(output);
                    while (matcher.find()) {
                        String interfaceName = matcher.group(1).trim();
                        HashMap<String, Object> interfaceDetails = new HashMap<>(0);
                        interfaceDetails.put("Interface", interfaceName);
                        long ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim());
                        long egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(9).trim());
                        ingressUtilization = ingressUtilization * 8;
                        egressUtilization = egressUtilization * 8;
                        ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
                        if (ingressUtilization > 0) {
                            interfaceDetails.put("Interface IN Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(ingressUtilization));
                        }
                        egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
                        if (egressUtilization > 0) {
                            interfaceDetails.put("Interface OUT Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(egressUtilization));
                        }
                        if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
                            interfaceDetails.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue((ingressUtilization + egressUtilization)));
                        }
                        networkInterfaceDetails.add(interfaceDetails);
                    }
                }
            }
            if (networkInterfaceDetails.size() > 0) {
                long networkINTraffic = 0;
                long networkOUTTraffic = 0;
                for (HashMap<String, Object> networkInterfaceDetail : networkInterfaceDetails) {
                    networkINTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterfaceDetail.get("Interface IN Traffic (bps)"));
                    networkOUTTraffic += TraceOrgSDKUtil.convertToLongValue(networkInterfaceDetail.get("Interface OUT Traffic (bps)"));
                }
                metricDetails.put("Network IN Traffic (bps)", networkINTraffic);
                metricDetails.put("Network OUT Traffic (bps)", networkOUTTraffic);
                metricDetails.put("Network Traffic (bps)", networkINTraffic + networkOUTTraffic);
                metricDetails.put("Interfaces", networkInterfaceDetails);
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * This method is used to setting up services details
     *
     * @param sshUtil sshUtil
     * @param metrics metrics
     * @param serviceList serviceList
     * @throws Exception Exception
     */
    private void setServicesDetails(HashMap<String, Object> metrics, TraceOrgSSHUtil sshUtil, String serviceList) throws Exception {
        HashMap<String, Object> service;
        // An empty list string does nothing, not even an empty "Services" entry.
        if (sshUtil != null && !serviceList.isEmpty()) {
            List<HashMap<String, Object>> services = new ArrayList<>();
            // A trimmed "*" lists every subsystem with lssrc -a. Any other value is a
            // comma-separated list of names, each queried separately.
            if (serviceList.trim().equals("*")) {
                // awk joins column 1 and column 4 with "=". For example, the line "sshd   ssh
                // 1234   active" becomes "sshd=active".
                String output = sshUtil.executeCommand("lssrc -a | awk '{print $1\"=\"$4}'");
                String[] outputs = output.split("\\n");
                if (outputs.length > 0) {
                    // first line is the lssrc header
                    for (int index = 1; index < outputs.length; index++) {
                        service = new HashMap<>();
                        if (outputs[index].contains("=")) {
                            // split drops trailing empty strings, so a line such as "name=", whose
                            // fourth column was empty, yields one element and is skipped.
                            String[] result = outputs[index].split("=");
                            if (result.length == 2) {
                                service.put("Service", result[0].trim());
                                service.put("Service Status", result[1].trim());
                                services.add(service);
                            }
                        }
                    }
                }
            } else {
                String[] outputs = serviceList.split(",");
                for (int index = 0; index < outputs.length; index++) {
                    service = new HashMap<>();
                    // Each name is single-quoted before it goes into the command line, so spaces
                    // or shell characters in it stay within one argument.
                    String output = sshUtil.executeCommand("lssrc -s " + quoteShellArgument(outputs[index].trim()) + "| awk '{print $1\"=\"$4}'");
                    String[] results = output.split("\\n");
                    // Index 0 is the lssrc header, and only the second line is read. A name that
                    // yields no second line is left out silently.
                    if (results.length > 1) {
                        if (results[1].contains("=")) {
                            String[] result = results[1].split("=");
                            if (result.length == 2) {
                                service.put("Service", result[0].trim());
                                service.put("Service Status", result[1].trim());
                                services.add(service);
                            }
                        }
                    }
                }
            }
            // The list is stored even when empty, so a configured list with no matches still
            // yields an empty "Services" entry.
            metrics.put("Services", services);
        }
    }

    /**
     * This method is used to quote a value as a single shell argument
     *
     * @param value value
     * @return quoted value
     */
    private static String quoteShellArgument(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close the
        // quote, add an escaped quote, reopen). For example, ab'c becomes 'ab'\''c'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
