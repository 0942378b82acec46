/*
 * Collects SNMP device and interface metrics for monitors by passing requests to a Python engine
 * and reshaping what comes back. discover pings the host when asked, builds credentials, asks the
 * engine for the system OID, maps that OID to a device type through snmp-devices.yml and
 * m_deviceTypes, and may then write a per-OID YAML device signature. collect pings, loads that
 * signature, attaches OID maps and credentials to the plugin context, calls the engine and
 * post-processes uptime and interface rows; parse applies the same post-processing to a result
 * gathered elsewhere. getInterfaceMetrics turns raw interface table rows into rates, utilization
 * and packet-loss figures, with counter rates computed through the Redis client util. Three static
 * maps are shared by every instance and thread, and init must run before discover or no device
 * type is resolved.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.esotericsoftware.yamlbeans.YamlWriter;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no instance fields, so everything remembered between calls lives in the static maps below
 * and is shared by all instances.
 */
public class TraceOrgSNMPMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSNMPMetricCollectorPlugin.class, "SNMP Metric Collector");
    /**
     * Maps collector keys, which snmp-devices.yml stores as values per OID, to display device
     * types. init fills it and discover reads it, so while it is empty discovery nodes carry no
     * Type part.
     */
    private static final ConcurrentHashMap<String, String> m_deviceTypes = new ConcurrentHashMap<>();
    /**
     * Last uptime in seconds per monitor id. Only parse writes it, when the base result has Uptime
     * (Seconds); getInterfaceMetrics reads it and passes it to calculateRate, and a monitor with
     * no entry is passed as -1.
     */
    private static final ConcurrentHashMap<Integer, Long> monitor_uptimes = new ConcurrentHashMap<>();
    /**
     * Last IN, OUT and overall utilization per key of monitor id, underscore, interface index,
     * e.g. 17_3. An empty entry is created the first time an index is seen and filled once both
     * traffic and speed are known. Nothing in this class removes entries, so values carry over
     * from one collection cycle to the next.
     */
    private static final ConcurrentHashMap<String, HashMap<String, Long>> monitor_utilization = new ConcurrentHashMap<>();

    /**
     * Resolves a file name inside the device-signature directory.
     *
     * @param fileName The name of the file.
     * @return The resolved file, or null if the name points outside the directory.
     */
    private static File resolveDeviceSignatureFile(String fileName) throws IOException {
        // Canonical form resolves symbolic links and .. segments, so the containment test below
        // compares real locations rather than how the name is spelled.
        final File baseDir = new File(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR
                + "device-signature").getCanonicalFile();
        final File file = new File(baseDir, fileName).getCanonicalFile();
        // Accepts only files strictly inside the base directory. A name like ../x.yml resolves
        // outside it and gives null, and . resolves to the directory itself and is also refused.
        // Path.startsWith compares whole name elements, so a sibling directory whose name merely
        // begins the same way does not pass.
        if (!file.equals(baseDir) && file.toPath().startsWith(baseDir.toPath())) {
            return file;
        }
        return null;
    }

    /**
     * Loads a YAML configuration file from the device-signature directory.
     *
     * @param fileName The name of the configuration file.
     * @return A HashMap containing configuration details, or null if not found.
     */
    private static HashMap<String, Object> loadConfigFile(String fileName) {
        // Returns null when the file is missing, when it resolves outside the directory, and when
        // reading or parsing throws; each caller in this class checks for null before using the
        // map.
        HashMap<String, Object> deviceConf = null;
        try {
            _logger.debug("loading " + fileName);
            // Constructing the path to the device signature file
            final File deviceSignatureFile = resolveDeviceSignatureFile(fileName);
            // Checking if the device signature file exists
            if (deviceSignatureFile != null && deviceSignatureFile.exists()) {
                // Parsing the YAML file using YamlReader
                final YamlReader reader = new YamlReader(new FileReader(deviceSignatureFile));
                // Reading the YAML content into a HashMap
                deviceConf = reader.read(HashMap.class);

            } else {
                _logger.warn(fileName + " not found");
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return deviceConf;
    }

    /**
     * Loads a device signature file from the device-signature directory.
     *
     * @param deviceSignatureFileName The name of the device signature file.
     * @return A HashMap containing the device signature, or null if not found.
     */
    private static HashMap<String, Object> loadDeviceSignature(String deviceSignatureFileName) {
        HashMap<String, Object> metricDetails = null;
        try {
            _logger.debug("loading " + deviceSignatureFileName);
            // Signature files are named after the dotted OID with a leading dot, so a name such as
            // 1.2.3.yml becomes .1.2.3.yml. Names given with or without the dot therefore reach
            // the same file.
            if (!deviceSignatureFileName.startsWith(".")) {
                deviceSignatureFileName = "." + deviceSignatureFileName;
            }
            // Constructing the path to the device signature file
            final File deviceSignatureFile = resolveDeviceSignatureFile(deviceSignatureFileName);
            // Checking if the device signature file exists
            if (deviceSignatureFile != null && deviceSignatureFile.exists()) {
                // Parsing the YAML file using YamlReader
                final YamlReader reader = new YamlReader(new FileReader(deviceSignatureFile));
                // The reader is closed in finally so the file handle is released even when YAML
                // parsing throws; the exception then reaches the outer catch and the method
                // returns null.
                try {
                    // Reading the YAML content into a HashMap
                    metricDetails = reader.read(HashMap.class);
                } finally {
                    reader.close();
                }
                // Logging the content of the loaded device signature file
                if (metricDetails != null) {
                    _logger.debug(deviceSignatureFileName + " loaded:" + metricDetails.toString());
                }
            } else {
                _logger.warn(deviceSignatureFileName + " not found");
            }

        } catch (Exception exception) {
            _logger.error(exception);
        }

        return metricDetails;
    }

    /**
     * Initializes the SNMP Metric Collector plugin with the provided context.
     *
     * @param context A HashMap containing the configuration context for the plugin.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {
        // Initializing the m_deviceTypes map to store device type mappings

        m_deviceTypes.put("router-metric-collector", "Router");
        m_deviceTypes.put("firewall-metric-collector", "Firewall");
        m_deviceTypes.put("load-balancer-metric-collector", "Load Balancer");
        m_deviceTypes.put("printer-metric-collector", "Printer");
        m_deviceTypes.put("switch-metric-collector", "Switch");
        m_deviceTypes.put("ups-metric-collector", "UPS");
        m_deviceTypes.put("projector-metric-collector", "Projector");
        m_deviceTypes.put("epabx-metric-collector", "EPABX");
        m_deviceTypes.put("ip-phone-metric-collector", "VoIP");
        m_deviceTypes.put("wifi-ap-metric-collector", "Wi-Fi Access Point");
        m_deviceTypes.put("wifi-controller-metric-collector", "Wi-Fi Controller");
        m_deviceTypes.put("storage-device-metric-collector", "Storage Device");
        m_deviceTypes.put("hardware-sensor-metric-collector", "Hardware Sensor");
    }

    /**
     * Discovers a device based on the provided context.
     *
     * @param context A HashMap containing the context information about the device to be discovered.
     * @return A HashMap containing the discovery status and the discovered device information.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {

        // Initializing variables for device discovery
        final HashMap<String, Object> result = new HashMap<>();

        // status stays true when no ping check is requested, so discovery goes straight to SNMP.
        // Status is 0 until the host counts as reachable, then 1, or 4 when the ping fails.
        boolean status = true;
        result.put("Status", (short) 0);
        String host = null;
        // 161 is only a starting value, because discovery proceeds only when the plugin context
        // supplies a port, which then replaces it.
        int port = 161;
        String systemOID;

        // context validation
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    _logger.debug("discovery request:" + host);
                    // Without both host and port the method returns just Status 0, with no status
                    // text and no error-code.
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {

                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }

                        // ping check is required or not
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            // The ping check runs only when ping-check-required equals the string
                            // yes exactly, case-sensitive; nmap-ping set to yes picks the
                            // NMap-based probe instead of the plain reachability test.
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        // ping operation
                        if (status) {
                            result.put("Status", (short) 1);
                            // An empty credentials map means the plugin context had no version. An
                            // unknown version name makes Version.valueOf throw, which the catch
                            // below reports as invalid credentials.
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            // check the SNMP credentials
                            if (!credentials.isEmpty()) {
                                // Retry count defaults to 2 when the context gives none; the
                                // timeout key is set only when the context provides one.
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else {
                                    pluginContext.put("metric-collect-attempt", 2);
                                }
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                }
                                // Port, credentials and the settings above go into the same
                                // plugin-context map, which is put back into context so the engine
                                // call receives them through context.
                                pluginContext.put("port", port);
                                pluginContext.put("credentials", credentials);
                                context.put("plugin-context", pluginContext);

                                // discovering device over SNMP
                                String output = TraceOrgPythonEngineUtil.discover(context);
                                // A null or empty output moves to the error branch, which reads
                                // the engine's last error for this context.
                                if (output != null && output.length() > 0) {
                                    // Strips carriage returns, braces, the word result and equals
                                    // signs from the raw output, so {result=.1.2.3.4} becomes
                                    // .1.2.3.4. The word result is removed wherever it appears,
                                    // not only as a prefix.
                                    systemOID = output.trim().replaceAll("\\r", "").replace("{", "").replace("}", "").replace("result", "").replace("=", "").replace("}", "");
                                    if (systemOID != null && systemOID.length() > 0) {
                                        String type = null;
                                        String oid = systemOID;
                                        // The snmp-devices.yml lookup and the signature file name
                                        // use the dot-prefixed form, while the node text below
                                        // keeps systemOID exactly as the engine returned it.
                                        if (!oid.startsWith(".")) {
                                            oid = "." + oid;
                                        }
                                        final HashMap<String, Object> deviceTypes = loadConfigFile("snmp-devices.yml");
                                        // snmp-devices.yml maps a dotted OID to a collector key
                                        // such as router-metric-collector, which m_deviceTypes
                                        // turns into a display type such as Router; an unknown OID
                                        // or key leaves type null.
                                        if (deviceTypes != null && deviceTypes.get(oid) != null) {
                                            String oidType = TraceOrgSDKUtil.getStringValue(deviceTypes.get(oid));
                                            if (oidType != null) {
                                                type = m_deviceTypes.get(oidType.trim());
                                            }
                                        }
                                        result.put("status", "success");
                                        final List<String> nodes = new ArrayList<>();
                                        // Node text is a comma-separated key:value list such as
                                        // host:name,ip:addr,systemOID:oid,Type:Router; the Type
                                        // part is left out when no type was resolved.
                                        if (type != null) {
                                            nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host) + ",systemOID:" + systemOID + ",Type:" + type);
                                        } else {
                                            nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host) + ",systemOID:" + systemOID);
                                        }
                                        // The device signature is generated only after the result
                                        // is complete, and generateDeviceSignature catches and
                                        // logs its own exceptions, so a failure there does not
                                        // change the result already built.
                                        result.put("result", nodes);
                                        // generate device signature file
                                        generateDeviceSignature(oid, context, pluginContext);
                                    } else {
                                        _logger.warn(String.format("SNMP agent is not responding [%s]", host));
                                        result.put("error-code", String.format("SNMP agent is not responding [%s]", host));
                                    }
                                } else {
                                    // An engine error mentioning Authentication failure is
                                    // reported as invalid credentials, and any other error is
                                    // passed on with the host appended. A null error leaves Status
                                    // 1 with no error-code at all.
                                    if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).contains("Authentication failure")) {
                                        result.put("error-code", String.format("Invalid Credentials [%s]", host));
                                    } else if (TraceOrgPythonEngineUtil.getError(context) != null) {
                                        result.put("error-code", TraceOrgPythonEngineUtil.getError(context) + " [" + host + "]");
                                    }
                                }
                            } else {
                                _logger.warn("no valid credentials found:" + host);
                                // Status stays 1 here because the host counted as reachable; only
                                // the error-code shows the failure.
                                result.put("error-code", String.format("Invalid Credentials [%s]", host));
                            }
                        } else {
                            // A failed ping is the only path that sets Status 4.
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }

                    }
                } catch (Exception exception) {
                    // Any exception during discovery, including an unknown version name rejected
                    // by Version.valueOf, is reported as invalid credentials, with the exception
                    // message added under error-exception.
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
     * Processes the collected result in the provided context into metrics.
     *
     * @param context A HashMap containing the context information including the collected result.
     * @return A HashMap containing the processed metrics, or null.
     */
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        // Initializing the data variable for metrics
        HashMap<String, Object> metrics = null;
        // Initializing a HashSet to store interface IDs for processing
        HashSet<String> interfacesList = new HashSet<>();
        // context validation
        if (context != null) {
            // parse expects context to already hold a result map from a collection done elsewhere.
            // It does not call the Python engine; it reshapes that result, records uptime and
            // computes interface rates.
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

            try {
                if (pluginContext != null && pluginContext.get("host") != null
                        && context.containsKey("result") && (context.get("result") != null)) {

                    // When the result carries an error-code, the whole result map is returned
                    // unchanged as the metrics.
                    HashMap<String, Object> result = (HashMap<String, Object>) context.get("result");
                    // check error state
                    if (!result.containsKey("error-code")) {

                        // Retrieving previously monitored interface indexes from the context
                        if (pluginContext.containsKey("monitor-interfaces") && pluginContext.get("monitor-interfaces") != null) {
                            // monitor-interfaces lists the interfaces to keep, and its first entry
                            // decides the format. Names such as eth0,eth1 are used as given;
                            // entries like 2_##_1,7_##_0 lose their _##_0 and _##_1 suffixes and
                            // give 2 and 7; plain numbers such as 3,5 add nothing, so the filter
                            // stays empty and every interface is kept.
                            String monitorInterfaces = TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-interfaces")).trim();
                            if (monitorInterfaces.length() > 0) {
                                String[] rediscoveryInterface = monitorInterfaces.split(",");
                                if (rediscoveryInterface[0].matches("^\\d+$") || (rediscoveryInterface[0].matches("^\\d+_##_\\d+$"))) {
                                    if (rediscoveryInterface[0].contains("_##_")) {
                                        // Only the suffixes _##_0 and _##_1 are removed, so an
                                        // entry like 4_##_2 stays as written and will not match an
                                        // index.
                                        Collections.addAll(interfacesList, monitorInterfaces.replace("_##_0", "").replace("_##_1", "").trim().split(","));
                                    }
                                } else {
                                    // Creating a set of unique interface IDs to collect metrics for
                                    Collections.addAll(interfacesList, rediscoveryInterface);
                                }
                            }
                        }

                        // Checking if base OIDs are present in the context
                        if (TraceOrgSDKUtil.isMapValueNotNull(result, "base_oid_result")) {
                            // metrics is the base_oid_result map itself, not a copy, so every edit
                            // below also changes the map held inside context.
                            metrics = (HashMap<String, Object>) result.get("base_oid_result");
                            // uptime details
                            // format SNMP Uptime in seconds and formatted form
                            if (metrics.containsKey("Uptime (Seconds)")) {
                                // A numeric Uptime (Seconds) such as 86400 seconds is trimmed to
                                // 86400, formatted into Uptime and stored back as a long. A
                                // non-numeric value is dropped, and any Uptime already present is
                                // left as received.
                                String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
                                if (uptime.matches("^[0-9]+$")) {
                                    metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
                                    metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(uptime));
                                } else {
                                    metrics.remove("Uptime (Seconds)");
                                }
                            } else if (metrics.containsKey("Uptime") && (metrics.get("Uptime") != null) && (metrics.get("Uptime").toString().length() > 0)) {
                                // This branch runs only without Uptime (Seconds), so the
                                // seconds-based value takes priority when both exist. Uptime here
                                // may be colon text or a plain number.
                                String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
                                // Either pattern lets the text through, but only text that splits
                                // into exactly four colon-separated parts builds a result; any
                                // other shape leaves Uptime as it was.
                                if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
                                    StringBuilder builder = new StringBuilder();
                                    long seconds = 0;
                                    String[] uptimeValues = uptime.split(":");
                                    if (uptimeValues.length == 4) {
                                        // Example: 2:03:04:05.00 gives 2 days, 3 hours and 4
                                        // minutes, so seconds is 172800 + 10800 + 240 = 183040
                                        // before the fourth part, as converted by
                                        // convertToLongValue, is added. Zero parts are left out of
                                        // both the text and the sum.
                                        if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
                                            builder.append(uptimeValues[0]).append(" days ");
                                            seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0]) * 86400);
                                        }
                                        if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
                                            builder.append(uptimeValues[1]).append(" hours ");
                                            seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1]) * 3600);
                                        }
                                        if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
                                            builder.append(uptimeValues[2]).append(" minutes ");
                                            seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2]) * 60);
                                        }

                                        if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) > 0) {
                                            builder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
                                            seconds = seconds + TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]);
                                        }
                                    }
                                    // If every part is zero the builder stays empty and the
                                    // original Uptime is kept.
                                    if (builder.length() > 0) {
                                        metrics.put("Uptime", builder.toString());
                                        metrics.put("Uptime (Seconds)", seconds);
                                    }
                                } else if (uptime.matches("[0-9]+")) {
                                    // A bare number is read as hundredths of a second, so 123456
                                    // becomes 1234 seconds by integer division and both keys are
                                    // set. Zero leaves Uptime as it was.
                                    if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
                                        metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
                                        metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100)));
                                    }
                                } else {
                                    // Text that matches none of the known shapes is removed rather
                                    // than reported raw.
                                    metrics.remove("Uptime");
                                }
                            }


                            // Adding device metrics if available in the context
                            if (result.containsKey("device_scalar_result") && result.get("device_scalar_result") != null) {
                                // Scalar and tabular device metrics are merged after uptime is
                                // settled and before interfaces, so a key they share with the base
                                // map replaces the base value.
                                metrics.putAll((Map<String, Object>) result.get("device_scalar_result"));
                            }

                            // Adding device metrics if available in the context
                            if (result.containsKey("device_tabular_result") && result.get("device_tabular_result") != null) {
                                metrics.putAll((Map<String, Object>) result.get("device_tabular_result"));
                            }

                            // The uptime recorded here is what getInterfaceMetrics later passes to
                            // calculateRate for this monitor; collect does not write this map.
                            if (metrics.containsKey("Uptime (Seconds)")) {
                                monitor_uptimes.put(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")), TraceOrgSDKUtil.getLongValue(metrics.get("Uptime (Seconds)")));
                            }

                            // collect interface metrics
                            if (result.containsKey("interface_oid_result") && result.get("interface_oid_result") != null) {
                                List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) result.get("interface_oid_result");
                                _logger.debug(interfaces);
                                // is64BitCounter stays 0 unless the result says otherwise. A value
                                // of 1 makes getInterfaceMetrics read speed as Mbps and use the
                                // 64-bit rate functions, and a row-level 64-bit-counter value
                                // overrides it for that interface.
                                short is64BitCounter = 0;
                                HashMap<String, Object> monitorInterfacesSpeed = null;
                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
                                    monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                }
                                if (result.containsKey("64-bit-counter") && result.get("64-bit-counter") != null) {
                                    is64BitCounter = TraceOrgSDKUtil.getShortValue(result.get("64-bit-counter"));
                                }
                                // Reported as yes only for a flag of exactly 1.
                                metrics.put("64 Bit Counter", (is64BitCounter == 1) ? "yes" : "no");

                                // Unused ports are kept only when monitor-unused-port is present
                                // and is anything other than no, compared case-insensitively; a
                                // missing value behaves like no.
                                if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
                                    if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")) {
                                        metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false,
                                                interfacesList, monitorInterfacesSpeed, pluginContext));
                                    } else {
                                        metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, true,
                                                interfacesList, monitorInterfacesSpeed, pluginContext));
                                    }
                                } else {
                                    metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false,
                                            interfacesList, monitorInterfacesSpeed, pluginContext));
                                }
                            }
                        }

                        if ((metrics != null) && (metrics.size() > 0)) {
                            _logger.debug(String.format("metrics for (%s) host: (%s)", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
                        }
                    } else {
                        // Returning the result itself keeps the error-code visible to the caller.
                        metrics = result;
                    }
                }
            } catch (Exception exception) {
                // Any failure is logged and metrics is returned as far as it got, which may be
                // null or a partly updated map.
                _logger.error(exception);
                _logger.warn("failed to collect SNMP metric " + TraceOrgSDKUtil.getStringValue(pluginContext.get("host")));
            }
        }
        return metrics;
    }

    /**
     * Returns the base, 32-bit interface and 64-bit interface OID maps under the same keys collect
     * writes into the plugin context, without touching any state.
     */
    public HashMap<String, Object> getData() throws Exception {
        HashMap<String, Object> deviceContext = new HashMap<>();
        deviceContext.put("base-oids", getBaseOIDs());
        deviceContext.put("interface-static", getInterface32BitsOIDs());
        deviceContext.put("interface-dynamic", getInterface64BitsOIDs());
        return deviceContext;
    }

    /**
     * Collects metrics based on the provided context.
     *
     * @param context A HashMap containing the context information of the device.
     * @return A HashMap containing the collected metrics, or null.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {

        // Initializing the data variable for metrics
        HashMap<String, Object> metrics = null;
        // port is replaced by the plugin-context value, which must be present before any work
        // starts.
        String host = null;
        int port = 161;
        // Initializing a HashSet to store interface IDs for processing
        HashSet<String> interfacesList = new HashSet<>();
        // Initializing a HashSet to store interface IDs for processing
        HashSet<String> rediscoverInterfacesList = new HashSet<>();
        // validating context
        if (context != null) {
            // Collection goes ahead only with a plugin context holding both host and port;
            // otherwise null is returned.
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                _logger.debug("metric collection request:" + pluginContext.get("host"));
                try {
                    // validating plugin context
                    if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        HashMap<String, Object> availabilityMetrics;
                        // Availability is measured first, with NMap when nmap-ping is yes. SNMP is
                        // tried only when the ping Status is 1, and the ping figures are merged
                        // into metrics at the end.
                        if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                            availabilityMetrics = TraceOrgNetworkUtil.getPingDetailsUsingNMap(host);
                        } else {
                            availabilityMetrics = TraceOrgNetworkUtil.getPingDetails(host);
                        }
                        // availability metrics success
                        if (availabilityMetrics != null && (TraceOrgSDKUtil.getShortValue(availabilityMetrics.get("Status")) == 1)) {
                            if (pluginContext.get("port") != null) {
                                port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                            }
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
                            // With no usable credentials metrics stays null, so the ping results
                            // are not returned either.
                            if (!credentials.isEmpty()) {
                                if (context.get("metric-collect-attempt") != null) {
                                    pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else {
                                    pluginContext.put("metric-collect-attempt", 2);
                                }
                                if (context.get("metric-collect-timeout") != null) {
                                    pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                }
                                pluginContext.put("credentials", credentials);
                                pluginContext.put("port", port);
                                // Without systemOID in the plugin context, no OID maps, interface
                                // filter or device signature are attached, and the engine gets
                                // only credentials and settings.
                                if (pluginContext.containsKey("systemOID")) {

                                    String systemOID = pluginContext.get("systemOID").toString();

                                    // The engine receives both the 32-bit and the 64-bit interface
                                    // maps; the 64-bit-counter flag in its result then decides how
                                    // this code reads speed and counters.
                                    pluginContext.put("base-oids", getBaseOIDs());
                                    pluginContext.put("interface-static", getInterface32BitsOIDs());
                                    pluginContext.put("interface-dynamic", getInterface64BitsOIDs());

                                    if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces")) {
                                        String monitorInterfaces = TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-interfaces")).trim();
                                        if (monitorInterfaces.length() > 0) {
                                            // When the first item is a number or number_##_number,
                                            // e.g. 4_##_1,9, the set is also given to the engine
                                            // as rediscover-interface-indexes; name lists like
                                            // eth0,eth1 are not. Both shapes fill
                                            // rediscoverInterfacesList for the filter built below.
                                            if (monitorInterfaces.split(",")[0].matches("^\\d+$") || (monitorInterfaces.split(",")[0].matches("^\\d+_##_\\d+$"))) {
                                                // Creating a set of unique interface IDs to collect metrics for
                                                Collections.addAll(rediscoverInterfacesList, monitorInterfaces.split(","));
                                                pluginContext.put("rediscover-interface-indexes", rediscoverInterfacesList);
                                            } else {
                                                // Creating a set of unique interface IDs to collect metrics for
                                                Collections.addAll(rediscoverInterfacesList, monitorInterfaces.split(","));
                                            }
                                        }
                                    }


                                    // interface indexes without the "_##_" suffix
                                    if (rediscoverInterfacesList.size() > 0) {
                                        // The filter keeps only the part before _##_, so 4_##_1
                                        // and 9 give 4 and 9, matched later against interface name
                                        // or index. Unlike parse, plain numeric lists here do fill
                                        // the filter.
                                        for (String interfaceIndexValue : rediscoverInterfacesList) {
                                            interfacesList.add(interfaceIndexValue.split("_##_")[0]);
                                        }
                                    }
                                    // getting metric types for the device
                                    HashMap<String, Object> deviceMetrics = loadDeviceSignature(systemOID + ".yml");
                                    // The signature file named after systemOID is passed to the
                                    // engine as device-metrics; when it is missing or empty,
                                    // collection goes on with base and interface OIDs only.
                                    if (deviceMetrics != null && deviceMetrics.size() > 0) {
                                        pluginContext.put("device-metrics", deviceMetrics);
                                    } else {
                                        _logger.debug(String.format("device signature not found for (%s) host: (%s)", systemOID, host));
                                    }
                                }

                                context.put("plugin-context", pluginContext);
                                // Collecting metrics for the device using Python engine utilities
                                HashMap<String, Object> result = TraceOrgPythonEngineUtil.collect(context);
                                // A null or empty engine result, or one without base_oid_result,
                                // leaves metrics null and so also skips the availability merge.
                                if (result != null && result.size() > 0) {
                                    metrics = (HashMap<String, Object>) result.get("base_oid_result");
                                    if ((metrics != null) && (metrics.size() > 0)) {
                                        // Uptime is normalised as in parse, except that a bare
                                        // number in Uptime sets only Uptime (Seconds) and leaves
                                        // the Uptime text as received.
                                        if (metrics.containsKey("Uptime (Seconds)")) {
                                            String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
                                            if (uptime.matches("^[0-9]+$")) {
                                                metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
                                                metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(uptime));
                                            } else {
                                                metrics.remove("Uptime (Seconds)");
                                            }
                                        } else if (metrics.containsKey("Uptime") && (metrics.get("Uptime") != null) && (metrics.get("Uptime").toString().length() > 0)) {
                                            String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
                                            if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
                                                StringBuilder builder = new StringBuilder();
                                                long seconds = 0;
                                                String[] uptimeValues = uptime.split(":");
                                                if (uptimeValues.length == 4) {
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
                                                        builder.append(uptimeValues[0]).append(" days ");
                                                        seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0]) * 86400);
                                                    }
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
                                                        builder.append(uptimeValues[1]).append(" hours ");
                                                        seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1]) * 3600);
                                                    }
                                                    if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
                                                        builder.append(uptimeValues[2]).append(" minutes ");
                                                        seconds = seconds + (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2]) * 60);
                                                    }

                                                    if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) > 0) {
                                                        builder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
                                                        seconds = seconds + TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]);
                                                    }
                                                }
                                                if (builder.length() > 0) {
                                                    metrics.put("Uptime", builder.toString());
                                                    metrics.put("Uptime (Seconds)", seconds);
                                                }
                                            } else {
                                                if (uptime.matches("[0-9]+")) {
                                                    if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
                                                        // Example: 123456 hundredths become 1234 seconds by
                                                        // integer division; zero sets nothing.
                                                        metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
                                                    }
                                                } else {
                                                    metrics.remove("Uptime");
                                                }
                                            }
                                        }

                                        // Interface rows are built here before device scalar and
                                        // tabular results are merged, so those maps would replace
                                        // Interfaces or 64 Bit Counter if they held such keys;
                                        // parse merges them first. The uptime getInterfaceMetrics
                                        // reads comes only from an earlier parse, or is -1.
                                        if (result.containsKey("interface_oid_result") && result.get("interface_oid_result") != null) {
                                            List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) result.get("interface_oid_result");
                                            _logger.debug(interfaces);
                                            short is64BitCounter = 0;
                                            HashMap<String, Object> monitorInterfacesSpeed = null;
                                            if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
                                                monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
                                            }
                                            if (result.containsKey("64-bit-counter") && result.get("64-bit-counter") != null) {
                                                is64BitCounter = TraceOrgSDKUtil.getShortValue(result.get("64-bit-counter"));
                                            }
                                            metrics.put("64 Bit Counter", (is64BitCounter == 1) ? "yes" : "no");

                                            if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
                                                if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")) {
                                                    metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false,
                                                            interfacesList, monitorInterfacesSpeed, pluginContext));
                                                } else {
                                                    metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, true,
                                                            interfacesList, monitorInterfacesSpeed, pluginContext));
                                                }
                                            } else {
                                                metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false,
                                                        interfacesList, monitorInterfacesSpeed, pluginContext));
                                            }
                                        }

                                        // Adding device metrics if available in the context
                                        if (result.containsKey("device_scalar_result") && result.get("device_scalar_result") != null) {
                                            metrics.putAll((Map<String, Object>) result.get("device_scalar_result"));
                                        }

                                        // Adding device metrics if available in the context
                                        if (result.containsKey("device_tabular_result") && result.get("device_tabular_result") != null) {
                                            metrics.putAll((Map<String, Object>) result.get("device_tabular_result"));
                                        }
                                    }
                                }
                            }
                            // Ping figures are added last, so their keys, such as Status, replace
                            // any SNMP values with the same name.
                            if (metrics != null) {
                                metrics.putAll(availabilityMetrics);
                                _logger.debug(String.format("metrics for (%s) host: (%s)", host, metrics.toString()));
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Failures are logged and the method returns metrics as far as it got.
                    _logger.error(exception);
                    _logger.warn("failed to collect SNMP metric " + host);
                }
            }
        }
        return metrics;
    }


    /**
     * OIDs for the interface table keyed by OID, with the field names getInterfaceMetrics reads
     * from each row. When the counter flag is not 1, the interface-speed value is divided by
     * 1,000,000 to give Mbps.
     */
    private HashMap<String, String> getInterface32BitsOIDs() {
        // interface 32 bits count
        HashMap<String, String> result = new HashMap<>();
// interface details
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
        result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
// interface speed details
        result.put(".1.3.6.1.2.1.2.2.1.5", "interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
// interface traffic details
        result.put(".1.3.6.1.2.1.2.2.1.10", "received-octets");
        result.put(".1.3.6.1.2.1.2.2.1.11", "interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");

        result.put(".1.3.6.1.2.1.2.2.1.16", "sent-octets");
        result.put(".1.3.6.1.2.1.2.2.1.17", "interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
// interface-last-change
        result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
        return result;
    }

    /**
     * Same field names as the 32-bit map, but speed and the octet and packet counters come from
     * different OIDs; discards, errors, status and identity fields share the same OIDs. With the
     * counter flag at 1, interface-speed is used as Mbps without division.
     */
    private HashMap<String, String> getInterface64BitsOIDs() {
        // interface 64 bits count
        HashMap<String, String> result = new HashMap<>();

// interface details
        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
        result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
        result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
// interface speed details
        result.put(".1.3.6.1.2.1.31.1.1.1.15", "interface-speed");
        result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
        result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
        result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
// interface traffic details
        result.put(".1.3.6.1.2.1.31.1.1.1.6", "received-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.7", "interface-in-packets");
        result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");

        result.put(".1.3.6.1.2.1.31.1.1.1.10", "sent-octets");
        result.put(".1.3.6.1.2.1.31.1.1.1.11", "interface-out-packets");
        result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
        result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
// interface-last-change
        result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
        return result;
    }

    /**
     * Device-level OIDs whose names parse and collect read. Both Uptime (Seconds) and Uptime are
     * requested, and the seconds value wins when present.
     */
    private HashMap<String, String> getBaseOIDs() {
        // device metric oids
        HashMap<String, String> result = new HashMap<>();
        result.put(".1.3.6.1.2.1.1.1.0", "System Description");
        result.put(".1.3.6.1.2.1.1.2.0", "System OID");
        result.put(".1.3.6.1.6.3.10.2.1.3.0", "Uptime (Seconds)");
        result.put(".1.3.6.1.2.1.1.3.0", "Uptime");
        result.put(".1.3.6.1.2.1.1.5.0", "System Name");
        result.put(".1.3.6.1.2.1.1.6.0", "System Location");

        return result;
    }

    /**
     * Generates interface metrics based on the provided interfaces, 64-bit counter flag,
     * monitor unused ports flag, interfaces list, interface speed, and plugin context.
     *
     * @param context              The collection context of the monitor.
     * @param interfaces           The list of interfaces represented by HashMaps.
     * @param is64BitCounter       A short indicating whether the interface supports 64-bit counters.
     * @param monitorUnusedPort    A boolean indicating whether to monitor unused interfaces.
     * @param interfacesList       A HashSet containing the interface IDs to collect metrics for.
     * @param monitorInterfacesSpeed A HashMap containing the interface speed information.
     * @param pluginContext        A HashMap containing the plugin context information.
     * @return A List of HashMaps containing the generated interface metrics.
     */
    public static List<HashMap<String, Object>> getInterfaceMetrics(HashMap<String, Object> context, List<HashMap<String, Object>> interfaces,
                                                                    short is64BitCounter, boolean monitorUnusedPort, HashSet<String> interfacesList,
                                                                    HashMap<String, Object> monitorInterfacesSpeed, HashMap<String, Object> pluginContext) {
        // Rows keep the order of the input list. An interface with no name, description or index,
        // or one whose processing throws, produces no row; the error is logged and the next row is
        // handled.
        List<HashMap<String, Object>> rows = new ArrayList<>();
        try {
            // Speed overrides configured for this host are gathered once and used for every row.
            HashMap<String, Object> interfaceSpeedContext = getInterfaceSpeedContext(context);
            // One-element arrays let the lambda update these flags; both are reset at the start of
            // each row.
            final boolean[] isInterfaceValid = {true};
            final boolean[] isUnusedInterface = {false};

            if (interfaces != null && interfaces.size() > 0) {
                // iterating all interfaces
                interfaces.forEach(tableRow -> {
                    try {
                        // Per-row copy of the counter flag, so a row-level 64-bit-counter value
                        // affects only that interface.
                        short interfaceSpeedCounter = is64BitCounter;
                        isInterfaceValid[0] = true;
                        isUnusedInterface[0] = false;
                        HashMap<String, Object> row = new HashMap<>();
                        String interfaceName = null;
                        String interfaceIndex = null;

                        // Interface Identification

                        if (tableRow.get("interface") != null) {
                            // The display name prefers interface, then interface-description, then
                            // interface-index-N built from the index, e.g. interface-index-5.
                            interfaceName = tableRow.get("interface").toString();
                            if (tableRow.get("interface-description") != null) {
                                row.put("Interface Description", tableRow.get("interface-description"));
                            }
                        } else if (tableRow.get("interface-description") != null) {
                            interfaceName = tableRow.get("interface-description").toString();
                            row.put("Interface Description", tableRow.get("interface-description"));
                        } else if (tableRow.get("interface-index") != null) {
                            interfaceName = "interface-index-" + tableRow.get("interface-index").toString();
                        }

                        if (interfaceName != null) {

                            if (tableRow.containsKey("64-bit-counter") && tableRow.get("64-bit-counter") != null) {
                                // The flag is removed from the source row as it is read, so this
                                // call changes the input list.
                                interfaceSpeedCounter = TraceOrgSDKUtil.getShortValue(tableRow.remove("64-bit-counter"));
                            }

                            // Double quotes are stripped only from the displayed name and alias;
                            // filtering and speed lookups below still use interfaceName with any
                            // quotes it had.
                            row.put("Interface", interfaceName.replace("\"", ""));
                            if (tableRow.get("interface-index") != null) {
                                interfaceIndex = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-index"));
                                row.put("Interface Index", tableRow.get("interface-index"));
                                // An empty utilization holder is reserved under monitor id and
                                // index, e.g. 17_3, so the later putAll has a map to fill.
                                monitor_utilization.putIfAbsent(TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_" + interfaceIndex, new HashMap<>());
                            }
                            if (tableRow.get("interface-alias") != null) {
                                row.put("Interface Alias", (tableRow.get("interface-alias").toString()).replace("\"", ""));
                            }
                            if (tableRow.get("interface-type") != null) {
                                row.put("Interface Type", tableRow.get("interface-type"));
                            }
                            if (tableRow.get("interface-ip-address") != null) {
                                row.put("Interface IP Address", tableRow.get("interface-ip-address"));
                            }

                            // last change
                            if (tableRow.get("interface-last-change") != null) {
                                StringBuilder lastChangeTime = new StringBuilder();
                                // Last change follows the uptime rule: four colon parts become
                                // days, hours, minutes and seconds with zero parts left out, so
                                // 0:00:01:59.00 gives 01 minutes plus the converted seconds. Any
                                // other shape, or all zeros, keeps the raw value.
                                String[] interfaceLastChangeValues = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-last-change")).split(":");
                                if (interfaceLastChangeValues.length == 4) {
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[0]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[0]).append(" days ");
                                    }
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[1]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[1]).append(" hours ");
                                    }
                                    if (TraceOrgSDKUtil.getIntegerValue(interfaceLastChangeValues[2]) > 0) {
                                        lastChangeTime.append(interfaceLastChangeValues[2]).append(" minutes ");
                                    }

                                    if (TraceOrgSDKUtil.convertToLongValue(interfaceLastChangeValues[3]) > 0) {
                                        lastChangeTime.append(TraceOrgSDKUtil.convertToLongValue(interfaceLastChangeValues[3])).append(" seconds");
                                    }
                                }
                                if (lastChangeTime.length() > 0) {
                                    row.put("Interface Last Change", lastChangeTime.toString());
                                } else {
                                    row.put("Interface Last Change", tableRow.get("interface-last-change"));
                                }
                            }

                            if (tableRow.get("interface-admin-status") != null) {
                                String adminStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-admin-status")).trim();
                                // Numeric statuses go through the admin table, so 1 is up, 2 is
                                // down and every other number, 0 included, is testing; non-numeric
                                // text is kept as given.
                                if (adminStatus.matches("[0-9]+")) {
                                    row.put("Interface Admin Status", getInterfaceAdminStatus(TraceOrgSDKUtil.getShortValue(adminStatus)));
                                } else {
                                    row.put("Interface Admin Status", adminStatus);
                                }
                            }

                            if (tableRow.get("interface-operational-status") != null) {
                                String operationalStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-operational-status")).trim();
                                // Operational status 1 to 6 maps to a name and any other number to
                                // unknown. A down interface is marked unused here, but positive
                                // traffic counters further on clear that mark.
                                if (operationalStatus.matches("[0-9]+")) {
                                    row.put("Interface Operational Status", getInterfaceOperationalStatus(TraceOrgSDKUtil.getShortValue(operationalStatus)));
                                } else {
                                    row.put("Interface Operational Status", operationalStatus);
                                }
                                if (TraceOrgSDKUtil.getStringValue(row.get("Interface Operational Status")).equalsIgnoreCase("down")) {
                                    isUnusedInterface[0] = true;
                                }
                            }
                            // Each row with an address also triggers a Redis update linking that
                            // MAC text to every monitor on the device IP, so there is one such
                            // call per row.
                            if (tableRow.get("interface-address") != null) {
                                row.put("Interface Address", tableRow.get("interface-address"));
                                updateMACAddress(tableRow.get("interface-address").toString(), context);
                            }

                            // interface speed (Mbps) calculations
                            if (tableRow.get("interface-speed") != null) {
                                long value;
                                // With 64-bit counters the speed value is used as Mbps directly;
                                // otherwise it is divided by 1,000,000 with integer division, so
                                // 100000000 gives 100 and 999999 gives 0. A result of 0 or less
                                // records no speed and so rules out utilization later.
                                if (interfaceSpeedCounter == 1) {
                                    value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed"));
                                } else {
                                    value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed")) / 1000000;
                                }
                                if (value > 0) {
                                    row.put("Interface Speed (Mbps)", value);
                                    // Overrides apply in order: a monitor-interfaces-speed entry
                                    // for the exact interface name wins outright; otherwise host
                                    // speed patterns are tried against name, index, description
                                    // and alias in turn until one changes the value.
                                    if (monitorInterfacesSpeed != null && monitorInterfacesSpeed.containsKey(interfaceName) && monitorInterfacesSpeed.get(interfaceName) != null) {
                                        row.put("Interface Speed (Mbps)", monitorInterfacesSpeed.get(interfaceName));
                                    } else if (interfaceSpeedContext != null && interfaceSpeedContext.size() > 0) {
                                        // getInterfaceSpeed returns its input when nothing
                                        // matches, so a match giving the same speed as polled
                                        // looks like no match and the next identifier is tried.
                                        long calculatedValue = getInterfaceSpeed(interfaceName, value, interfaceSpeedContext);
                                        if (calculatedValue != value) {
                                            row.put("Interface Speed (Mbps)", calculatedValue);
                                        } else {
                                            calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Index")), value, interfaceSpeedContext);
                                            if (calculatedValue != value) {
                                                row.put("Interface Speed (Mbps)", calculatedValue);
                                            } else {
                                                // network interface identification
                                                if (row.containsKey("Interface Description")) {
                                                    calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Description")), value, interfaceSpeedContext);
                                                    if (calculatedValue != value) {
                                                        row.put("Interface Speed (Mbps)", calculatedValue);
                                                    } else {
                                                        if (row.containsKey("Interface Alias")) {
                                                            calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                            if (calculatedValue != value) {
                                                                row.put("Interface Speed (Mbps)", calculatedValue);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (row.containsKey("Interface Alias")) {
                                                        calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
                                                        if (calculatedValue != value) {
                                                            row.put("Interface Speed (Mbps)", calculatedValue);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // traffic octets
                            if (tableRow.get("sent-octets") != null && tableRow.get("received-octets") != null) {
                                // Traffic figures are computed only when both octet counters are
                                // present and positive; otherwise the row is marked unused and
                                // every traffic, packet and utilization field is set to 0.
                                HashMap<String, Long> interfacePreviousUtilization = new HashMap<>();
                                if (TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets")) > 0
                                        && (TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets")) > 0)) {
                                    // Positive counters mark the interface as used even when its
                                    // operational status was down.
                                    isUnusedInterface[0] = false;
                                    long calculatedValue = 0;
                                    // -1 is passed to calculateRate when parse has not recorded an
                                    // uptime for this monitor.
                                    long uptime = -1;
                                    if (monitor_uptimes.containsKey(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")))) {
                                        uptime = TraceOrgSDKUtil.getLongValue(monitor_uptimes.get(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id"))));
                                    }

                                    // in rate
                                    if (tableRow.get("received-octets") != null) {
                                        calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets"));
                                        long value = calculatedValue;
                                        long calculatedByteValue;
                                        // Rates are keyed per monitor, direction and index, e.g.
                                        // 17_received-octets_3 for the rate and
                                        // 17_received-bytes_3 for the byte rate; the 64-bit
                                        // variants take no uptime argument.
                                        if (interfaceSpeedCounter == 1) {
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
                                        } else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
                                        }
                                        // The octet rate times 8 gives bits per second, and
                                        // utilization is bits times 100 over speed in bits: a rate
                                        // of 1,250,000 gives 10,000,000 bps, which at 100 Mbps is
                                        // 10,000,000 × 100 / 100,000,000 = 10 percent. Nothing is
                                        // recorded for a rate of 0 or less.
                                        if (calculatedValue > 0) {
                                            row.put("Interface IN Traffic (bps)", calculatedValue * 8);
                                            row.put("Interface IN Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
                                            if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {
                                                value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = value * 1000000;
                                                row.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) * 100) / value));
                                                interfacePreviousUtilization.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) * 100) / value));
                                            }
                                        }
                                        // The byte rate is recorded on its own, so it may be
                                        // present even when the octet rate was not positive.
                                        if (calculatedByteValue > 0) {
                                            row.put("Interface IN Traffic (Bytes)", calculatedByteValue);
                                        }
                                    }
                                    // out rate
                                    if (tableRow.get("sent-octets") != null) {
                                        calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets"));
                                        long value = calculatedValue;
                                        long calculatedByteValue;
                                        if (interfaceSpeedCounter == 1) {
                                            calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
                                        } else {
                                            calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue, uptime);
                                            calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
                                        }
                                        if (calculatedValue > 0) {
                                            // Combined volume and bps add the IN values stored
                                            // above to this OUT value.
                                            row.put("Interface OUT Traffic (bps)", calculatedValue * 8);
                                            row.put("Interface OUT Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
                                            row.put("Interface Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic Volume (Bytes)")) + TraceOrgSDKUtil.convertToLongValue(value));
                                            row.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) + TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")));
                                            if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {
                                                value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
                                                value = value * 1000000;
                                                row.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")) * 100) / value));
                                                interfacePreviousUtilization.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")) * 100) / value));
                                                // Overall utilization is the integer mean of IN and
                                                // OUT, so 10 and 25 give 17; a result above 100
                                                // marks the row invalid.
                                                long interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Utilization (%)")) + TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Utilization (%)"))) / 2);
                                                if (interfaceUtilization > 100) {
                                                    isInterfaceValid[0] = false;
                                                }
                                                row.put("Interface Utilization (%)", interfaceUtilization);
                                                interfacePreviousUtilization.put("Interface Utilization (%)", interfaceUtilization);
                                                // This cycle's utilization values are stored under
                                                // monitor id and index in the holder reserved above.
                                                monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))
                                                        + "_" + interfaceIndex).putAll(interfacePreviousUtilization);
                                                if (interfaceUtilization > 100) {
                                                    row.putAll(monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_" + interfaceIndex));
                                                }
                                                // value now holds the speed in bits per second;
                                                // total traffic above it also marks the row invalid.
                                                if (value < TraceOrgSDKUtil.convertToLongValue(row.get("Interface Traffic (bps)"))) {
                                                    isInterfaceValid[0] = false;
                                                }
                                            }
                                        }
                                        if (calculatedByteValue > 0) {
                                            row.put("Interface OUT Traffic (Bytes)", calculatedByteValue);
                                        }

                                        // Interface Traffic (Bytes) is set only when the IN byte
                                        // rate was recorded, and it adds this OUT byte rate even
                                        // when that is 0 or less.
                                        if (row.containsKey("Interface IN Traffic (Bytes)")) {
                                            row.put("Interface Traffic (Bytes)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (Bytes)")) + calculatedByteValue));
                                        }
                                    }

                                    // Packet fields start at 0 so every used interface reports
                                    // them even when the error, discard or packet OIDs are
                                    // missing.
                                    row.put("Interface Packet Errors", 0);
                                    row.put("Interface Packet Discards", 0);
                                    // traffic errors
                                    if (tableRow.get("received-error-packets") != null && tableRow.get("sent-discard-packets") != null
                                            && tableRow.get("sent-error-packets") != null && tableRow.get("received-discard-packets") != null) {
                                        // Discards and errors each add both directions, and
                                        // calculatedValue is reused to hold discards plus errors
                                        // for the loss figure below.
                                        long value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-discard-packets"));
                                        value = value + TraceOrgSDKUtil.getLongValue(tableRow.get("received-discard-packets"));
                                        row.put("Interface Packet Discards", value);
                                        calculatedValue = value;
                                        value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-error-packets"));
                                        value = value + TraceOrgSDKUtil.getLongValue(tableRow.get("received-error-packets"));
                                        row.put("Interface Packet Errors", value);
                                        calculatedValue += value;
                                    }


                                    // traffic packets
                                    row.put("Interface OUT Packets", 0);
                                    row.put("Interface IN Packets", 0);
                                    row.put("Interface Packets", 0);
                                    row.put("Interface Packet Lost (%)", 0);
                                    if (tableRow.get("interface-out-packets") != null && tableRow.get("interface-in-packets") != null) {
                                        row.put("Interface OUT Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-out-packets")));
                                        row.put("Interface IN Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-in-packets")));
                                        long value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-out-packets"));
                                        value = value + TraceOrgSDKUtil.getLongValue(tableRow.get("interface-in-packets"));
                                        row.put("Interface Packets", value);

                                        // Packet loss is (discards + errors) × 100 / (IN + OUT
                                        // packets) with integer division, so 50 over 1000 packets
                                        // gives 5 and 2 over 1000 gives 0.
                                        if (value > 0) {
                                            row.put("Interface Packet Lost (%)", TraceOrgSDKUtil.convertToLongValue((calculatedValue * 100) / value));
                                        }
                                    }
                                } else {
                                    // Non-positive counters zero-fill the row and mark it unused.
                                    isUnusedInterface[0] = true;
                                    initInterfaceMetrics(row);
                                }
                            } else {
                                isUnusedInterface[0] = true;
                                initInterfaceMetrics(row);
                            }
                            // With monitorUnusedPort set, valid rows are kept whatever their
                            // status; otherwise a row must be in use and have admin status up. An
                            // invalid row skips both tests: its traffic and utilization keys are
                            // removed and it is always added.
                            if (isInterfaceValid[0]) {
                                if (monitorUnusedPort) {
                                    if (interfacesList.size() > 0) {
                                        // filter interface name and index
                                        if (interfacesList.contains(interfaceName) || interfacesList.contains(interfaceIndex)) {
                                            rows.add(row);
                                        }
                                    } else {
                                        rows.add(row);
                                    }
                                } else if (!isUnusedInterface[0]) {
                                    // monitor non empty interfaces only
                                    if (row.containsKey("Interface Admin Status") && (row.get("Interface Admin Status") != null)
                                            && TraceOrgSDKUtil.getStringValue(row.get("Interface Admin Status")).equalsIgnoreCase("up")) {
                                        // An empty filter keeps every qualifying row; a non-empty
                                        // one needs the display name or the index to be listed.
                                        if (interfacesList.size() > 0) {
                                            // filter interface name and index
                                            if (interfacesList.contains(interfaceName) || interfacesList.contains(interfaceIndex)) {
                                                rows.add(row);
                                            }
                                        } else {
                                            rows.add(row);
                                        }
                                    }
                                }
                            } else {
                                // interface invalid state
                                initInterfaceMetrics(rows, row);
                            }
                        }
                    } catch (Exception exception) {
                        _logger.error(exception);
                    }

                });
                // A differing count, caused by filtering, unused interfaces or rows that failed,
                // is only logged at debug level.
                if (interfaces.size() != rows.size()) {
                    _logger.debug("Host : " + pluginContext.get("host") + " Metric group : " + pluginContext.get("metric-group") + " Output Interface size : " + interfaces.size() + " rows size : " + rows.size());
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return rows;
    }

    /**
     * Any code other than 1 or 2, including 0, maps to testing.
     */
    private static String getInterfaceAdminStatus(short status) {
        // Maps administrative status codes to corresponding strings.
        return (status == 1) ? "up" : (status == 2) ? "down" : "testing";
    }

    private static String getInterfaceOperationalStatus(short status) {
        // Maps operational status codes to corresponding strings.
        String result = "unknown";
        // Codes 1 to 6 have names; any other code keeps the default unknown, the same text as code
        // 4.
        switch (status) {
            case 1 -> result = "up";
            case 2 -> result = "down";
            case 3 -> result = "testing";
            case 4 -> result = "unknown";
            case 5 -> result = "dormant";
            case 6 -> result = "notPresent";
        }
        return result;
    }

    /**
     * Writes a device signature YAML named after the OID only when none with content exists: the
     * vendor config picked through the Redis vendor table goes to the engine, and the metrics it
     * returns are written to the file. As a side effect it puts device-metrics and system-oid into
     * the shared plugin context.
     */
    private void generateDeviceSignature(String systemOID, HashMap<String, Object> context, HashMap<String, Object> pluginContext) {
        try {
            // creating device signature file
            File file = resolveDeviceSignatureFile(systemOID + ".yml");
            // A null file means the OID would resolve outside the signature directory, so nothing
            // is loaded or created.
            if (file == null) {
                _logger.warn("invalid system oid " + systemOID);
                return;
            }
            HashMap<String, Object> metricContext = loadConfigFile(systemOID + ".yml");
            // device file not available
            if (!file.exists()) {
                // An empty file is created before generation; the size check below decides whether
                // it still needs content.
                file.createNewFile();
            }
            if (metricContext == null || (metricContext.size() == 0)) {
                // An OID without a dot is refused, because the vendor id is taken from its dotted
                // parts.
                if (systemOID.indexOf(".") != -1) {
                    _logger.info("generating device signature file for " + systemOID);
                    // Takes element 7 of the split. For a dot-prefixed OID element 0 is empty, so
                    // .1.2.3.4.5.6.70.8 yields 70; an OID with fewer than eight elements throws
                    // here, and the catch below logs it.
                    String vendorId = systemOID.split("\\.")[7];
                    HashMap<String, String> vendors = TraceOrgRedisClientUtil.getRedisClient().getVendors();
                    if (vendors != null && vendors.get(vendorId) != null) {
                        // The vendor table maps that id to a config base name, so a value v loads
                        // v.yml from the signature directory.
                        HashMap<String, Object> configContext = loadConfigFile(vendors.get(vendorId) + ".yml");
                        if (configContext != null && (configContext.size() > 0)) {
                            // fetch custom device metrics
                            pluginContext.put("device-metrics", configContext);
                            pluginContext.put("system-oid", systemOID);
                            context.put("plugin-context", pluginContext);
                            // A second engine discover call, now carrying device-metrics and
                            // system-oid, is made; its output is deserialized and the result map,
                            // logged as qualified metrics, is what gets written.
                            String output = TraceOrgPythonEngineUtil.discover(context);
                            if (output != null && output.length() > 0) {
                                HashMap<String, Object> resultOutput = TraceOrgSDKUtil.deserialize(output);
                                if (resultOutput != null && resultOutput.size() > 0) {
                                    // Only a non-empty result map is written; otherwise the
                                    // created file stays empty.
                                    HashMap<String, Object> metricDetails = (HashMap<String, Object>) resultOutput.get("result");
                                    if (metricDetails.size() > 0) {
                                        _logger.info(systemOID + " qualified metrics " + metricDetails.toString());
                                        YamlWriter writer = new YamlWriter(new FileWriter(file));
                                        writer.write(metricDetails);
                                        writer.close();
                                    }
                                }
                            }
                        } else {
                            _logger.warn("vendor context not found " + vendors.get(vendorId));
                        }
                    } else {
                        _logger.warn("vendor not found for " + vendorId);
                    }
                } else {
                    _logger.warn("invalid system oid " + systemOID);
                }
            } else {
                _logger.debug("device signature found for " + systemOID);
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    /**
     * Retrieves SNMP credentials from the provided context information.
     *
     * @param pluginContext A HashMap containing the SNMP credentials context information.
     * @return A HashMap containing the retrieved SNMP credentials.
     */
    public static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
        // Initializing a HashMap to store SNMP credentials
        HashMap<String, Object> credentials = new HashMap<>();

        // Returns an empty map only when version is missing or null. An unknown version name makes
        // Version.valueOf throw IllegalArgumentException, which is passed on to the caller.
        if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {

            // Check if the SNMP version is v3
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
                // For v3 only the fields of the given security level are copied. A level other
                // than 1, 2 or 3 leaves just the version, which callers still treat as non-empty
                // credentials.
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                // Selecting credentials based on security level
                if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {
                    // Retrieving credentials for security level 1 (noAuthNoPriv)
                    credentials.put("security-level", 1);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
                    // Retrieving credentials for security level 2 (authNoPriv)
                    credentials.put("security-level", 2);
                    // Level 2 copies user, security name, auth protocol and auth password but no
                    // privacy fields; level 3 also copies private-password and privacy-protocol.
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                    if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null) {
                        credentials.put("security-name", pluginContext.get("security-name"));
                    }
                    if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null) {
                        credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
                    }
                    if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null) {
                        credentials.put("auth-password", pluginContext.get("auth-password"));
                    }
                } else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 3) {
                    // Retrieving credentials for security level 3 (authPriv)
                    credentials.put("security-level", 3);
                    if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
                        credentials.put("user-name", pluginContext.get("user-name"));
                    }
                    if (pluginContext.containsKey("security-name") && pluginContext.get("security-name") != null) {
                        credentials.put("security-name", pluginContext.get("security-name"));
                    }
                    if (pluginContext.containsKey("auth-password") && pluginContext.get("auth-password") != null) {
                        credentials.put("auth-password", pluginContext.get("auth-password"));
                    }
                    if (pluginContext.containsKey("private-password") && pluginContext.get("private-password") != null) {
                        credentials.put("private-password", pluginContext.get("private-password"));
                    }
                    if (pluginContext.containsKey("auth-protocol") && pluginContext.get("auth-protocol") != null) {
                        credentials.put("auth-protocol", pluginContext.get("auth-protocol"));
                    }
                    if (pluginContext.containsKey("privacy-protocol") && pluginContext.get("privacy-protocol") != null) {
                        credentials.put("privacy-protocol", pluginContext.get("privacy-protocol"));
                    }
                }
            } else {
                // Default to SNMP version 1 if not v3
                credentials.put("version", TraceOrgSDKConstants.Version.v1);
                // Every parseable version other than v3 and v2c is sent as v1, together with the
                // community string if present.
                if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c) {
                    credentials.put("version", TraceOrgSDKConstants.Version.v2c);
                }
                // Retrieving community information
                if (pluginContext.containsKey("community") && pluginContext.get("community") != null) {
                    credentials.put("community", pluginContext.get("community"));
                }
            }
        }
        return credentials;
    }

    /**
     * Releases the plugin; nothing to release here.
     *
     * @param context A HashMap containing the plugin context information.
     */
    @Override
    public void destroy(HashMap<String, Object> context) {
        // Nothing to release; the static maps are not cleared and stay in use by any other
        // instance.
        return;
    }

    /**
     * Collects speed overrides for this host from the context key interface-speed, a list of maps
     * from host to a list of pattern-to-speed maps. All maps for the host are merged, and a
     * pattern repeated later in the list replaces the earlier speed. Returns an empty map when any
     * piece is missing or on failure.
     */
    private static HashMap<String, Object> getInterfaceSpeedContext(HashMap<String, Object> context) {
        // Create a map to store the interface speed context
        HashMap<String, Object> result = new HashMap<>();

        try {
            // validate context
            if (context != null) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
                // validate plugin context
                if (pluginContext != null) {
                    // Extract the host from the plugin context
                    String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                    if ((host != null) && (context.get("interface-speed") != null)
                            && !TraceOrgSDKUtil.getStringValue(context.get("interface-speed")).equalsIgnoreCase("")) {

                        List<HashMap<String, List<HashMap<String, Object>>>> deviceSpeedContexts = (List<HashMap<String, List<HashMap<String, Object>>>>) context.get("interface-speed");
                        if (deviceSpeedContexts.size() > 0) {
                            deviceSpeedContexts.forEach(speedContext -> {
                                if (speedContext.containsKey(host) && speedContext.get(host) != null) {
                                    List<HashMap<String, Object>> speeds = (List<HashMap<String, Object>>) speedContext.get(host);
                                    if ((speeds != null) && (speeds.size() > 0)) {
                                        speeds.forEach(result::putAll);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * Matches value against each pattern key without regard to case: *suffix matches the end,
     * prefix* the start, *part* anywhere, and a key without stars must equal value. For example
     * Gi* matches GigabitEthernet0/1. If several keys match, the one visited last in HashMap
     * order, which is unspecified, wins; with no match the input speed comes back.
     */
    private static long getInterfaceSpeed(String value, long speed, HashMap<String, Object> interfaceSpeedContext) {
        // One-element array so the lambda can replace the result.
        long[] result = {speed};
        interfaceSpeedContext.keySet().forEach(key -> {
            if (key.startsWith("*") && !key.endsWith("*")) {
                if (value.toLowerCase().endsWith(key.toLowerCase().substring(1))) {
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            } else if (!key.startsWith("*") && key.endsWith("*")) {
                if (value.toLowerCase().startsWith(key.toLowerCase().substring(0, key.length() - 1))) {
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            } else if (key.startsWith("*") && key.endsWith("*")) {
                if (value.toLowerCase().contains(key.toLowerCase().substring(1, key.length() - 1))) {
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            } else if (!key.startsWith("*") && !key.endsWith("*")) {
                if (value.equalsIgnoreCase(key)) {
                    result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
                }
            }
        });
        return result[0];
    }

    /**
     * Used for invalid rows: the computed traffic and utilization keys are removed while identity,
     * status, speed and packet fields stay, and the row is appended without any filter.
     */
    private static void initInterfaceMetrics(List<HashMap<String, Object>> rows, HashMap<String, Object> interfaceMetrics) {
        // Drops the traffic and utilization metrics of an invalid interface and adds the row.
        interfaceMetrics.remove("Interface Utilization (%)");
        interfaceMetrics.remove("Interface OUT Utilization (%)");
        interfaceMetrics.remove("Interface IN Utilization (%)");
        interfaceMetrics.remove("Interface Traffic (bps)");
        interfaceMetrics.remove("Interface Traffic Volume (Bytes)");
        interfaceMetrics.remove("Interface OUT Traffic Volume (Bytes)");
        interfaceMetrics.remove("Interface OUT Traffic (bps)");
        interfaceMetrics.remove("Interface IN Traffic Volume (Bytes)");
        interfaceMetrics.remove("Interface IN Traffic (bps)");
        interfaceMetrics.remove("Interface IN Traffic (Bytes)");
        interfaceMetrics.remove("Interface OUT Traffic (Bytes)");
        interfaceMetrics.remove("Interface Traffic (Bytes)");
        rows.add(interfaceMetrics);
    }

    /**
     * Zero-fills every packet, traffic and utilization field, so unused interfaces report 0 rather
     * than leaving the fields out.
     */
    private static void initInterfaceMetrics(HashMap<String, Object> interfaceMetrics) {
        // Initialization method for interface metrics.
        interfaceMetrics.put("Interface Packet Lost (%)", 0);
        interfaceMetrics.put("Interface Packets", 0);
        interfaceMetrics.put("Interface OUT Packets", 0);
        interfaceMetrics.put("Interface IN Packets", 0);

        interfaceMetrics.put("Interface Packet Errors", 0);
        interfaceMetrics.put("Interface Packet Discards", 0);
        interfaceMetrics.put("Interface Utilization (%)", 0);
        interfaceMetrics.put("Interface OUT Utilization (%)", 0);
        interfaceMetrics.put("Interface IN Utilization (%)", 0);
        interfaceMetrics.put("Interface Traffic (bps)", 0);
        interfaceMetrics.put("Interface Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic (bps)", 0);
        interfaceMetrics.put("Interface IN Traffic Volume (Bytes)", 0);
        interfaceMetrics.put("Interface IN Traffic (bps)", 0);
        interfaceMetrics.put("Interface IN Traffic (Bytes)", 0);
        interfaceMetrics.put("Interface OUT Traffic (Bytes)", 0);
        interfaceMetrics.put("Interface Traffic (Bytes)", 0);
    }

    /**
     * Looks up the monitors registered in Redis for the device IP and stores the MAC text with
     * their ids joined by commas, so monitors 12 and 40 give 12,40 in the set's iteration order.
     * Nothing is written when the IP is missing or no monitors are found.
     */
    private static void updateMACAddress(String macAddress, HashMap<String, Object> context) {
        StringBuilder monitorBuilder = new StringBuilder();
        try {
            String ipAddress = getDeviceIPAddress(context);
            // getting associated monitors
            if (ipAddress != null && ipAddress.length() > 0) {
                TraceOrgRedisClient redisClient = TraceOrgRedisClientUtil.getRedisClient();
                HashSet<Integer> monitors = redisClient.getMonitors(ipAddress);
                if (monitors != null) {
                    monitors.forEach(monitor -> monitorBuilder.append(monitor).append(","));
                }
                if (monitorBuilder.length() > 0) {
                    HashMap<String, String> result = new HashMap<>();
                    // Drops the trailing comma left by the join.
                    monitorBuilder.deleteCharAt(monitorBuilder.length() - 1);
                    result.put(macAddress, monitorBuilder.toString());
                    redisClient.updateMACAddresses(result);
                    _logger.debug(String.format("mac updated for %s ", monitorBuilder.toString()));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

    }

    /**
     * Reads ip, not host, from the plugin context and returns null when it is absent; a plugin
     * context of the wrong type is caught and logged.
     */
    private static String getDeviceIPAddress(HashMap<String, Object> context) {
        String result = null;
        try {
            if (context != null && context.size() > 0 && context.containsKey("plugin-context")) {
                HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");
                if (pluginContext != null && pluginContext.containsKey("ip")) {
                    result = TraceOrgSDKUtil.getStringValue(pluginContext.get("ip"));
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Returns a fixed success result for host without any network call; neither context nor its
     * plugin-context is checked for null.
     */
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) {
        final HashMap<String, Object> result = new HashMap<>();

        HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
        result.put("Status", (short) 1);

        result.put("status", "success");
        final List<String> nodes = new ArrayList<>();
        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
        result.put("result", nodes);

        return result;
    }

    /**
     * Produces sample metrics with random values and three sample interfaces; nothing is read from
     * context.
     */
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) {
        // Define a HashMap to store device metric details and a random number generator.
        HashMap<String, Object> metricDetails = new HashMap<>();
        Random random = new Random();

        // Set various metric details with random values.
        metricDetails.put("Uptime (Seconds)", 86400);
        metricDetails.put("Uptime", "1 day 0 hour 0 minute");
        metricDetails.put("System Location", "Example-Office");
        metricDetails.put("System Name", "DEMO_PTR_001");
        metricDetails.put("System OID", ".1.3.6.1.4.1.11.2.3.9.1");
        metricDetails.put("System Description", "HP ETHERNET MULTI-ENVIRONMENT");

        // CPU is 0 to 99 and memory 30 to 49. RTT is 100 to 199 when a draw from 0 to 49 is below
        // 3, about 6 percent of calls, and 0 to 24 otherwise.
        metricDetails.put("CPU (%)", random.nextInt(100));
        metricDetails.put("Memory (%)", random.nextInt(20) + 30);
        if ((3 > random.nextInt(50))) {
            metricDetails.put("RTT (ms)", random.nextInt(100) + 100);
        } else {
            metricDetails.put("RTT (ms)", random.nextInt(25));
        }
        // nextInt(1) can only return 0, so packet loss is always 0.
        metricDetails.put("Packet Lost (%)", random.nextInt(1));
        metricDetails.put("64 Bit Counter", "no");

        // Add interface details using the testGetInterFaces method.
        metricDetails.put("Interfaces", testGetInterFaces(random));

        // Return the constructed metric details.
        return metricDetails;
    }

    /**
     * Builds three fixed interfaces, all up, with random traffic, volume, packet and error figures
     * worked out by the same formulas as getInterfaceMetrics.
     */
    private List<HashMap<String, Object>> testGetInterFaces(Random random) {
        List<HashMap<String, Object>> interfaceDetail = new ArrayList<>();

        String[] indexs = {"1", "2", "3"};
        String[] types = {"softwareLoopback", "ethernetCsmacd", "ethernetCsmacd"};
        String[] status = {"up", "up", "up"};
        String[] interfaces = {"LOOPBACK", "NetDrvr", "uAP_drvr"};
        String[] addresses = {"00:00:5e:00:53:01", "00:00:5e:00:53:02", ""};
        String[] lastChanges = {"01 minutes 59 seconds", "01 minutes 59 seconds", "01 minutes 59 seconds"};
        String[] ips = {"127.0.0.1", "192.168.1.35", "192.168.223.1"};

        long interfaceUtilization;
        long value;
        long calculatedValue;
        long inTraffic;
        long outTraffic;
        long inTrafficVolume;
        long outTrafficVolume;
        long inPackets;
        long outPackets;
        for (int i = 0; i < indexs.length; i++) {
            HashMap<String, Object> metric = new HashMap<>();
            metric.put("Interface", interfaces[i]);
            metric.put("Interface Index", interfaces[i]);
            metric.put("Interface Alias", "");
            metric.put("Interface Description", "");
            metric.put("Interface Type", types[i]);
            metric.put("Interface Operational Status", status[i]);
            metric.put("Interface Address", addresses[i]);
            metric.put("Interface Admin Status", status[i]);

            metric.put("Interface Speed (Mbps)", 10);
            if (Objects.equals(status[i], "up")) {
                // Traffic draws are at most 49 × 1024 = 50176 bps, so on the fixed 10 Mbps speed
                // utilization is 50176 × 100 / 10,000,000 rounded down, which is 0 every time.
                inTraffic = random.nextInt(50) * 1024;
                outTraffic = random.nextInt(50) * 1024;
                metric.put("Interface IN Traffic (bps)", inTraffic);
                metric.put("Interface OUT Traffic (bps)", outTraffic);
                metric.put("Interface Traffic (bps)", inTraffic + outTraffic);
                value = TraceOrgSDKUtil.getLongValue(metric.get("Interface Speed (Mbps)"));
                value = value * 1000000;
                metric.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Traffic (bps)")) * 100) / value));
                metric.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Traffic (bps)")) * 100) / value));
                interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Utilization (%)")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Utilization (%)"))) / 2);
                metric.put("Interface Utilization (%)", interfaceUtilization);
                inTrafficVolume = random.nextInt(100000) * 1024;
                outTrafficVolume = random.nextInt(100000) * 1024;
                metric.put("Interface IN Traffic Volume (Bytes)", inTrafficVolume);
                metric.put("Interface OUT Traffic Volume (Bytes)", outTrafficVolume);
                metric.put("Interface Traffic Volume (Bytes)", inTrafficVolume + outTrafficVolume);
                inPackets = random.nextInt(10000000);
                outPackets = random.nextInt(10000000);
                metric.put("Interface OUT Packets", outPackets);
                metric.put("Interface IN Packets", inPackets);
                metric.put("Interface Packets", inPackets + outPackets);
                inTraffic = random.nextInt(700) * 1024;
                outTraffic = random.nextInt(800) * 1024;
                metric.put("Interface IN Traffic (Bytes)", inTraffic);
                metric.put("Interface OUT Traffic (Bytes)", outTraffic);
                metric.put("Interface Traffic (Bytes)", inTraffic + outTraffic);
            }

            // Discards and errors are each non-zero in about 3 of 50 draws, then up to 9999.
            if ((3 > random.nextInt(50))) {
                metric.put("Interface Packet Discards", random.nextInt(10000));
            } else {
                metric.put("Interface Packet Discards", 0);
            }

            if ((3 > random.nextInt(50))) {
                metric.put("Interface Packet Errors", random.nextInt(10000));
            } else {
                metric.put("Interface Packet Errors", 0);
            }
            calculatedValue = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Discards")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Errors"));
            value = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Packets")) + TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Packets"));
            // Loss uses the same (discards + errors) × 100 / packets rule as the real interface
            // rows.
            if (value > 0) {
                metric.put("Interface Packet Lost (%)", TraceOrgSDKUtil.convertToLongValue((calculatedValue * 100) / value));
            } else {
                metric.put("Interface Packet Lost (%)", 0);
            }

            metric.put("Interface IP Address", ips[i]);
            metric.put("Interface Last Change", lastChanges[i]);
            interfaceDetail.add(metric);
        }

        return interfaceDetail;
    }
}
