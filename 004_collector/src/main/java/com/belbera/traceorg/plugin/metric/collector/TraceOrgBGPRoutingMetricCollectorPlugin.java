/*
 * Collects IPv4 routing-table and BGP peer data from a device over SNMP, as a plugin driven
 * through discover, collect, parse and getData. Each entry point reads host, port and SNMP
 * settings from the map under "plugin-context", builds a credentials map with getSNMPCredentials,
 * and writes the derived values back into that map before handing the whole context to the Python
 * engine. Collection asks the engine for three tables, keyed "ip-route", "ip-forward-route" and
 * "peer-route", each described by column OIDs mapped to labels. The rows that come back are
 * rewritten in place so that enumerated codes become readable names and second counts gain
 * formatted companions. parse applies the same rewriting to a result that was fetched elsewhere
 * and stored under "result".
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Holds no instance state, so one instance can serve any number of devices; the only shared data
 * are the logger and the three read-only lookup arrays.
 */
public class TraceOrgBGPRoutingMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin
{
    /**
     * Logger shared by every method here; failures are logged and swallowed rather than rethrown
     * in most paths.
     */
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgBGPRoutingMetricCollectorPlugin.class, "BGP Routing Metric Collector");

    /**
     * Needs no setup: the plugin keeps nothing between calls, so init and destroy are empty.
     */
    public void init(HashMap<String,Object> pluginContext) throws Exception
    {

    }

    public void destroy(HashMap<String,Object> pluginContext) throws Exception
    {

    }

    /**
     * Reports reachability and credential validity for one host through "Status" (0 untried, 1
     * reachable, 4 ping failed) and a lowercase "status" of success or failed once the engine has
     * been asked.
     */
    public HashMap<String,Object> discover(HashMap<String,Object> pluginContext) throws Exception
    {
        HashMap<String,Object> results = new HashMap<>();
        boolean status = true;
        // Status starts at 0 and keeps that value when the context, its "plugin-context" map, the
        // host or the port is missing.
        results.put("Status",(short) 0);
        String host = null;
        // SNMP's usual agent port; the value is replaced by the configured one, since a port is
        // required to get past the check below.
        int port = 161;

        if(pluginContext != null) {
            HashMap<String,Object> pluginContextProperties = TraceOrgSDKUtil.getMapValue(pluginContext.get("plugin-context"));
            if(pluginContextProperties != null) {
                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContextProperties.get("host"));
                    _logger.debug("discovery request:" + host);
                    // Both host and port must be present, otherwise nothing is attempted and the
                    // result holds only Status 0.
                    if (pluginContextProperties.get("host") != null && pluginContextProperties.get("port") != null) {
                        if(pluginContextProperties.get("port") != null){
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContextProperties.get("port"));
                        }
                        // The reachability check runs only when "ping-check-required" is exactly
                        // "yes"; otherwise status stays true and the host is treated as reachable.
                        // "nmap-ping" picks the nmap-based probe over the plain one.
                        if(pluginContext.get("ping-check-required") != null && pluginContext.get("ping-check-required").equals("yes")){
                            if(pluginContext.get("nmap-ping") != null && pluginContext.get("nmap-ping").equals("yes")){
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            }else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }
                        if(status) {
                            results.put("Status", (short) 1);
                            // An empty map means no usable version was configured, and the host is
                            // then reported with an invalid-credentials error even though it
                            // answered the ping.
                            HashMap<String, Object> credentials = getSNMPCredentials(pluginContextProperties);

                            if (!credentials.isEmpty()) {
                                // Retry count defaults to 2 when the caller gives none, whereas
                                // the timeout is copied only when given and is otherwise left to
                                // whatever the properties already hold.
                                if (pluginContext.get("metric-collect-attempt") != null)
                                    pluginContextProperties.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(pluginContext.get("metric-collect-attempt")));
                                else
                                    pluginContextProperties.put("metric-collect-attempt", 2);
                                if (pluginContext.get("metric-collect-timeout") != null)
                                    pluginContextProperties.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(pluginContext.get("metric-collect-timeout")));
                                pluginContextProperties.put("port", port);
                                pluginContextProperties.put("credentials", credentials);
                                List<String> tables = new ArrayList<>();
                                // Discovery probes only this one column of the BGP peer table (the
                                // column collected as "Peer Status"), so a device without BGP data
                                // can fail discovery even though it serves routing tables.
                                pluginContextProperties.put("discovery-test-oid", ".1.3.6.1.2.1.15.3.1.2");
                                // Stores the enriched properties back so the engine sees port,
                                // credentials and test OID under the same key it reads from.
                                pluginContext.put("plugin-context", pluginContextProperties);
                                String discoveryRes = TraceOrgPythonEngineUtil.discover(pluginContext);
                                // Any non-null reply from the engine counts as success; its
                                // content is not inspected, and the result list holds only the
                                // resolved host name and IP.
                                if(discoveryRes != null) {
                                    results.put("status", "success");
                                    tables.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
                                    results.put("result", tables);
                                } else {
                                    results.put("status", "failed");
                                    results.put("error-code", "Failed to discover " + host);
                                }
                            } else {
                                _logger.warn("no valid credentials found:" + host);
                                results.put("error-code", String.format("Invalid Credentials [%s]", host));
                            }
                        } else {
                            results.put("error-code", String.format("Ping Failed [%s]", host));
                            results.put("Status", (short) 4);
                        }
                    }
                } catch (Exception e) {
                    _logger.error(e);
                    results.put("error-exception",e.getMessage());
                    results.put("error-code", String.format("Invalid Credentials [%s]",host));
                    _logger.warn("failed to discover "+host);
                }
            }
        }
        _logger.debug(String.format("discovery result %s of %s ",results.toString(),host));
        return results;
    }

    /**
     * Fetches the three SNMP tables through the engine and returns "Routes", "Routing Entries" and
     * "Peers", or null when inputs are missing, credentials are empty, the engine returns nothing,
     * or an exception occurs.
     */
    public HashMap<String,Object> collect(HashMap<String,Object> pluginContext) throws Exception
    {
        HashMap<String, Object> metrics = null;
        String host = null;
        int port = 161;
        if(pluginContext != null) {
            HashMap<String,Object> pluginContextProperties = TraceOrgSDKUtil.getMapValue(pluginContext.get("plugin-context"));
            if(pluginContextProperties != null) {
                try {
                    if (pluginContextProperties.get("host") != null && pluginContextProperties.get("port") != null) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContextProperties.get("host"));
                        if(pluginContextProperties.get("port") != null){
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContextProperties.get("port"));
                        }
                        // Same preparation as discover: credentials, retry count (default 2),
                        // optional timeout and port are written into the properties before the
                        // engine call.
                        HashMap<String, Object> credentials = getSNMPCredentials(pluginContextProperties);
                        if (!credentials.isEmpty()) {
                            if (pluginContext.get("metric-collect-attempt") != null)
                                pluginContextProperties.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(pluginContext.get("metric-collect-attempt")));
                            else
                                pluginContextProperties.put("metric-collect-attempt", 2);
                            if (pluginContext.get("metric-collect-timeout") != null)
                                pluginContextProperties.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(pluginContext.get("metric-collect-timeout")));
                            pluginContextProperties.put("port", port);
                            pluginContextProperties.put("credentials", credentials);
                            // The engine gets all three table specs in one request; each maps
                            // column OIDs to the labels that become keys in the returned rows.
                            HashMap<String, Object> deviceMetrics = new HashMap<>();
                            deviceMetrics.put("ip-route", getIPRouteOIDs());
                            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
                            deviceMetrics.put("peer-route", getBGPOIDs());
                            pluginContextProperties.put("table-metrics",deviceMetrics);
                            pluginContext.put("plugin-context",pluginContextProperties);
                            HashMap<String,Object> collectRes = TraceOrgPythonEngineUtil.collect(pluginContext);
                            if(collectRes != null && collectRes.size() > 0){
                                metrics = new HashMap<>();
                                // The older route table takes precedence. Its rows are rewritten
                                // by getRouteMetrics and become "Routes".
                                if (collectRes.containsKey("ip-route") && collectRes.get("ip-route") != null) {
                                    List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("ip-route");
                                    if (data != null && data.size() > 0) {
                                        metrics.put("Routes",getRouteMetrics(data));
                                    }
                                }
                                // The forwarding table is used only when the reply has no
                                // "ip-route" key at all; if that key exists with a null or empty
                                // list, neither table fills "Routes".
                                if (collectRes.containsKey("ip-forward-route") && collectRes.get("ip-forward-route") != null && !collectRes.containsKey("ip-route")) {
                                    List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("ip-forward-route");
                                    if (data != null && data.size() > 0) {
                                        metrics.put("Routes",getRouteMetrics(data));
                                    }
                                }

                                // Routing Entries is the row count of whichever table supplied the
                                // routes, e.g. 12 rows gives 12; it is absent when no routes were
                                // found.
                                if(metrics.containsKey("Routes") && metrics.get("Routes") != null){
                                    metrics.put("Routing Entries",((List<HashMap<String,Object>>)metrics.get("Routes")).size());
                                }

                                if (collectRes.containsKey("peer-route") && collectRes.get("peer-route") != null) {
                                    List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("peer-route");
                                    if (data != null && data.size() > 0) {
                                        // Peer rows are converted in place and then stored as is,
                                        // so "Peers" holds the same list objects the engine
                                        // returned.
                                        setBGPRoutingDetails(data);
                                        metrics.put("Peers",data);
                                    }
                                }
                            }

                            // metrics is still null here when the engine returned null or an empty
                            // map, and the method then returns null.
                            if(metrics != null && metrics.size()>0){
                                _logger.debug(String.format("metric details of %s : %s",host, metrics.toString()));
                            }
                        }
                    }
                } catch (Exception e) {
                    _logger.error(e);
                    _logger.warn("failed to collect SNMP metric "+host);
                }
            }
        }

        return metrics;
    }

    /**
     * Indexed by the SNMP route protocol code minus one, e.g. code 14 gives index 13, "BGP", and
     * code 1 gives "Other".
     */
    private final static String[] PROTOCOLS = {"Other","Local","NetMgmt","ICMP","EGP","GGP","Hello","RIP","IS-IS","ES-IS","CiscoIGRP","BbnSpfIgp","OSPF","BGP","IDPR"};
    /**
     * Indexed by route type code minus one: code 3 gives "Direct", code 4 gives "Indirect".
     */
    private final static String[] TYPES = {"Other","Invalid","Direct","Indirect"};
    /**
     * Indexed by BGP peer state code minus one: code 1 gives "Idle", code 6 gives "Established".
     */
    private final static String[] STATUES = {"Idle","Connect","Active","Open Sent","Open Confirm","Established"};

    /**
     * Column OIDs of the route table and the labels the engine uses as row keys; getRouteMetrics
     * relies on these exact label strings.
     */
    private HashMap<String,String> getIPRouteOIDs(){
        HashMap<String,String> oids = new HashMap<String,String>();
        oids.put(".1.3.6.1.2.1.4.21.1.1", "Route");
        oids.put(".1.3.6.1.2.1.4.21.1.11", "Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.21.1.7", "Next Hope");
        oids.put(".1.3.6.1.2.1.4.21.1.2", "Interface Index");
        oids.put(".1.3.6.1.2.1.4.21.1.9", "Protocol");
        oids.put(".1.3.6.1.2.1.4.21.1.3", "Metric");
        oids.put(".1.3.6.1.2.1.4.21.1.10", "Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.21.1.8", "Route Type");
        return oids;
    }

    /**
     * Same labels as getIPRouteOIDs but for the forwarding table's columns, so rows from either
     * table go through the same getRouteMetrics conversion.
     */
    private HashMap<String,String> getIPForwardRouteOIDs(){
        HashMap<String,String> oids = new HashMap<String,String>();
        oids.put(".1.3.6.1.2.1.4.24.4.1.1","Route");
        oids.put(".1.3.6.1.2.1.4.24.4.1.2","Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.24.4.1.4","Next Hope");
        oids.put(".1.3.6.1.2.1.4.24.4.1.5","Interface Index");
        oids.put(".1.3.6.1.2.1.4.24.4.1.7","Protocol");
        oids.put(".1.3.6.1.2.1.4.24.4.1.11","Metric");
        oids.put(".1.3.6.1.2.1.4.24.4.1.8","Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.24.4.1.6","Route Type");
        return oids;
    }

    /**
     * Rewrites each route row in place and returns the same list. Protocol and Route Type codes
     * are replaced by names, a CIDR prefix length is added, and "Last Updated" is derived from the
     * raw seconds, which are kept.
     */
    private List<HashMap<String,Object>> getRouteMetrics(List<HashMap<String,Object>> values){
        // The try wraps the whole loop, so an exception in one row, such as a code outside the
        // lookup array, stops the loop; earlier rows stay converted and the rest keep their raw
        // values.
        try {
            for(HashMap<String,Object> value : values){
                // SNMP enumerations start at 1
                if(value.containsKey("Protocol")){
                    value.put("Protocol",PROTOCOLS[TraceOrgSDKUtil.getShortValue(value.get("Protocol"))-1]);
                }
                // The CIDR prefix needs both the route and its mask; a row missing either gets no
                // CIDR key.
                if(value.containsKey("Subnet Mask") && value.containsKey("Route")){
                    // The all-zero route with an all-zero mask is the default route, stored as
                    // integer 0 without going through SubnetUtils.
                    if(TraceOrgSDKUtil.getStringValue(value.get("Subnet Mask")).equalsIgnoreCase("0.0.0.0") && TraceOrgSDKUtil.getStringValue(value.get("Route")).equalsIgnoreCase("0.0.0.0")){
                        value.put("CIDR",0);
                    } else {
                        try {
                            SubnetUtils utils = new SubnetUtils(value.get("Route").toString(), value.get("Subnet Mask").toString());
                            value.put("CIDR", utils.getInfo().getCidrSignature().split("/")[1]);
                        }catch (Exception e){
                            _logger.error(e);
                        }
                    }
                }
                if(value.containsKey("Route Type")){
                    value.put("Route Type",TYPES[TraceOrgSDKUtil.getShortValue(value.get("Route Type"))-1]);
                }

                if(value.containsKey("Last Updated (sec)")){
                    // Keeps the raw "Last Updated (sec)" and adds a separate formatted "Last
                    // Updated" built from it.
                    value.put("Last Updated",TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(value.get("Last Updated (sec)"))));
                }
            }
        }catch (Exception e){
            _logger.error(e);
        }
        return values;
    }

    /**
     * Converts BGP peer rows in place: the state code becomes a name, and the two second counts
     * gain formatted "Peer Time" and "Peer Updated Time" entries next to the raw values.
     */
    private void setBGPRoutingDetails(List<HashMap<String,Object>> values){
        // As in getRouteMetrics, an exception stops the remaining rows from being converted.
        try {
            for(HashMap<String,Object> value : values){
                if(value.containsKey("Peer Status")){
                    // The numeric state is overwritten, so after this call "Peer Status" holds a
                    // name such as "Established" rather than a code.
                    value.put("Peer Status",STATUES[TraceOrgSDKUtil.getShortValue(value.get("Peer Status"))-1]);
                }

                if(value.containsKey("Peer Established Time (sec)")){
                    value.put("Peer Time",TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(value.get("Peer Established Time (sec)"))));
                }
                if(value.containsKey("Peer Updated Time (sec)")){
                    value.put("Peer Updated Time",TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(value.get("Peer Updated Time (sec)"))));
                }
            }
        }catch (Exception e){
            _logger.error(e);
        }
    }

    /**
     * Column OIDs of the BGP peer table; "Peer Status" uses the same OID that discover uses as its
     * test OID.
     */
    private HashMap<String,String> getBGPOIDs(){
        HashMap<String,String> oids = new HashMap<String,String>();
        oids.put(".1.3.6.1.2.1.15.3.1.9","Peer Remote As");
        oids.put(".1.3.6.1.2.1.15.3.1.2","Peer Status");
        oids.put(".1.3.6.1.2.1.15.3.1.5","Local Peer Address");
        oids.put(".1.3.6.1.2.1.15.3.1.7","Remote Peer Address");
        oids.put(".1.3.6.1.2.1.15.3.1.16","Peer Established Time (sec)");
        oids.put(".1.3.6.1.2.1.15.3.1.24","Peer Updated Time (sec)");
        return oids;
    }

    /**
     * Builds the credentials map the engine expects from the plugin properties. It returns an
     * empty map when "version" is absent or null, which callers read as no valid credentials.
     */
    public static HashMap<String,Object> getSNMPCredentials(HashMap<String,Object> pluginContextProperties){
        HashMap<String,Object> credentials = new HashMap<>();
        if(pluginContextProperties.containsKey("version") && pluginContextProperties.get("version") != null){
            // The enum lookup throws for a name that is not a constant of Version; callers catch
            // that, so discover reports invalid credentials and collect returns null.
            if(TraceOrgSDKConstants.Version.valueOf(pluginContextProperties.get("version").toString()) == TraceOrgSDKConstants.Version.v3){
                credentials.put("version", TraceOrgSDKConstants.Version.v3);
                // Security level 1 passes only the user name. Levels 2 and 3 add more fields, and
                // any other level leaves just the version.
                if(pluginContextProperties.containsKey("security-level") && pluginContextProperties.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContextProperties.get("security-level")) == 1){
                    credentials.put("security-level",1);
                    if(pluginContextProperties.containsKey("user-name") && pluginContextProperties.get("user-name") != null){
                        credentials.put("user-name",pluginContextProperties.get("user-name"));
                    }
                }else if(pluginContextProperties.containsKey("security-level") && pluginContextProperties.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContextProperties.get("security-level")) == 2){
                    credentials.put("security-level",2);
                    if(pluginContextProperties.containsKey("user-name") && pluginContextProperties.get("user-name") != null){
                        credentials.put("user-name",pluginContextProperties.get("user-name"));
                    }
                    if(pluginContextProperties.containsKey("security-name") && pluginContextProperties.get("security-name") != null){
                        credentials.put("security-name",pluginContextProperties.get("security-name"));
                    }
                    if(pluginContextProperties.containsKey("auth-protocol") && pluginContextProperties.get("auth-protocol") != null){
                        credentials.put("auth-protocol",pluginContextProperties.get("auth-protocol"));
                    }
                    if(pluginContextProperties.containsKey("auth-password") && pluginContextProperties.get("auth-password") != null){
                        credentials.put("auth-password",pluginContextProperties.get("auth-password"));
                    }
                } else if(pluginContextProperties.containsKey("security-level") && pluginContextProperties.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContextProperties.get("security-level")) == 3){
                    credentials.put("security-level",3);
                    if(pluginContextProperties.containsKey("user-name") && pluginContextProperties.get("user-name") != null){
                        credentials.put("user-name",pluginContextProperties.get("user-name"));
                    }
                    if(pluginContextProperties.containsKey("security-name") && pluginContextProperties.get("security-name") != null){
                        credentials.put("security-name",pluginContextProperties.get("security-name"));
                    }
                    if(pluginContextProperties.containsKey("auth-password") && pluginContextProperties.get("auth-password") != null){
                        credentials.put("auth-password",pluginContextProperties.get("auth-password"));
                    }
                    if(pluginContextProperties.containsKey("private-password") && pluginContextProperties.get("private-password") != null){
                        credentials.put("private-password",pluginContextProperties.get("private-password"));
                    }
                    if(pluginContextProperties.containsKey("auth-protocol") && pluginContextProperties.get("auth-protocol") != null){
                        credentials.put("auth-protocol",pluginContextProperties.get("auth-protocol"));
                    }
                    if(pluginContextProperties.containsKey("privacy-protocol") && pluginContextProperties.get("privacy-protocol") != null){
                        credentials.put("privacy-protocol",pluginContextProperties.get("privacy-protocol"));
                    }
                }
            } else{
                // Every non-v3 version starts as v1 and becomes v2c only on an exact match, so any
                // other Version constant is sent as v1 with the community string.
                credentials.put("version", TraceOrgSDKConstants.Version.v1);
                if(TraceOrgSDKConstants.Version.valueOf(pluginContextProperties.get("version").toString()) == TraceOrgSDKConstants.Version.v2c) {
                    credentials.put("version", TraceOrgSDKConstants.Version.v2c);
                }
                // Without a community the map still holds a version, so it is non-empty and
                // callers go on to contact the device.
                if(pluginContextProperties.containsKey("community") && pluginContextProperties.get("community") != null){
                    credentials.put("community",pluginContextProperties.get("community"));
                }
            }
        }
        return credentials;
    }

    /**
     * Returns a fixed success result with the resolved host name and IP without contacting the
     * device. It expects "plugin-context" and its host to be present.
     */
    public HashMap<String,Object> testDiscover(HashMap<String,Object> pluginContext) throws Exception
    {
        HashMap<String,Object> results = new HashMap<>();
        HashMap<String,Object> props = TraceOrgSDKUtil.getMapValue(pluginContext.get("plugin-context"));
        String host = TraceOrgSDKUtil.getStringValue(props.get("host"));
        results.put("status","success");
        List<String> tables = new ArrayList<>();
        tables.add("host:"+ TraceOrgSDKUtil.resolveHost(host)+",ip:"+TraceOrgSDKUtil.resolveIp(host));
        results.put("result",tables);
        return results;
    }

    /**
     * Builds sample metrics from random numbers and fixed rows, never touching the network, so the
     * output changes on every call.
     */
    public HashMap<String,Object> testCollect(HashMap<String,Object> pluginContext) throws Exception
    {
        HashMap<String,Object> metricDetails = new HashMap<>();
        Random random = new Random();
        // Routing Entries is a random value from 0 to 14 and is unrelated to the four sample
        // routes returned beside it.
        metricDetails.put("Routing Entries", random.nextInt(15));
        metricDetails.put("Routes",routesDetails(random));
        metricDetails.put("Remotes Peer Address",peerAddress(random));
        return metricDetails;
    }

    /**
     * Returns four fixed routes with randomised interface index (0 to 9), CIDR (0 to 29) and
     * metric (0 to 19); the other fields are constant.
     */
    private List<HashMap<String,Object>> routesDetails(Random random) throws Exception{
        List<HashMap<String,Object>> diskDetails = new ArrayList<>();
        String[] routingDetails = new String[]{"1.1.1.0","10.20.10.0","10.20.10.8","127.0.0.0"};
        String[] subnetMask = new String[]{"255.255.255.0","255.255.255.0","255.255.255.0","255.255.255.0"};
        int[] interfaceIndex = new int[]{random.nextInt(10),random.nextInt(10),random.nextInt(10),random.nextInt(10)};
        String[] protocol = new String[]{"Local","IS-IS","Local","IS-IS"};
        int[] LastUpdated = new int[]{259411,259411,259411,259411};
        String[] routeType = new String[]{"Direct","Indirect","Direct","Indirect"};
        int[] cidr = new int[]{random.nextInt(30),random.nextInt(30),random.nextInt(30),random.nextInt(30)};
        int[] metricData = new int[]{random.nextInt(20),random.nextInt(20),random.nextInt(20),random.nextInt(20)};
        for(int index=0;index<routingDetails.length;index++){
            HashMap<String,Object> metric = new HashMap<>();
            metric.put("Route",routingDetails[index]);
            metric.put("Subnet Mask",subnetMask[index]);
            metric.put("Next Hope","0.0.0.0");
            metric.put("Interface Index",interfaceIndex[index]);
            metric.put("Protocol",protocol[index]);
            metric.put("Metric",metricData[index]);
            metric.put("Last Updated (sec)",LastUpdated[index]);
            metric.put("Last Updated","3 days 0 hours 3 minutes");
            metric.put("Route Type",routeType[index]);
            metric.put("CIDR",cidr[index]);
            diskDetails.add(metric);
        }
        return diskDetails;
    }

    /**
     * Returns four sample peer rows that differ only in remote address, all reported as
     * established.
     */
    private List<HashMap<String,Object>> peerAddress(Random random) throws Exception{
        List<HashMap<String,Object>> diskDetails = new ArrayList<>();
        String[] peerAddress = new String[]{"172.16.10.110","172.16.10.109","172.16.10.110","172.16.10.109"};
        for(int index=0;index<peerAddress.length;index++){
            HashMap<String,Object> metric = new HashMap<>();
            metric.put("Remote Peer Address",peerAddress[index]);
            metric.put("Peer Remote As",65535);
            metric.put("Peer Status","Established");
            metric.put("Local Peer Address","172.16.10.108");
            metric.put("Peer Time","2 days 20 hours 42 minutes");
            metric.put("Peer Updated Time","0 days 0 hours 0 minutes");
            diskDetails.add(metric);
        }
        return diskDetails;
    }

    /**
     * Applies the conversion done in collect to a result already stored under "result" in the
     * context, for replies that arrive without this plugin calling the engine.
     */
    public HashMap<String,Object> parse(HashMap<String,Object> pluginContext) throws Exception{
        HashMap<String, Object> metrics = null;
        if(pluginContext != null) {
            HashMap<String,Object> pluginContextProperties = TraceOrgSDKUtil.getMapValue(pluginContext.get("plugin-context"));
            if(pluginContextProperties != null) {
                try {
                    // Host and port must be present even though only host is used, and only for
                    // the log line.
                    if (pluginContextProperties.get("host") != null && pluginContextProperties.get("port") != null && pluginContext.containsKey("result") && pluginContext.get("result") != null) {
                        String host = TraceOrgSDKUtil.getStringValue(pluginContextProperties.get("host"));
                        HashMap<String,Object> collectRes = (HashMap<String,Object>) pluginContext.get("result");
                        // A result that is empty or holds "error-code" is passed back unchanged,
                        // so callers receive the error map, or the empty map, instead of null.
                        if(collectRes != null && collectRes.size() > 0 && !collectRes.containsKey("error-code")){
                            metrics = new HashMap<>();
                            if (collectRes.containsKey("ip-route") && collectRes.get("ip-route") != null) {
                                List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("ip-route");
                                if (data != null && data.size() > 0) {
                                    metrics.put("Routes",getRouteMetrics(data));
                                }
                            }
                            // As in collect, forwarding-table rows are used only when the result
                            // has no "ip-route" key at all.
                            if (collectRes.containsKey("ip-forward-route") && collectRes.get("ip-forward-route") != null && !collectRes.containsKey("ip-route")) {
                                List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("ip-forward-route");
                                if (data != null && data.size() > 0) {
                                    metrics.put("Routes",getRouteMetrics(data));
                                }
                            }

                            if(metrics.containsKey("Routes") && metrics.get("Routes") != null){
                                // Routing Entries counts the rows of whichever table filled
                                // "Routes".
                                metrics.put("Routing Entries",((List<HashMap<String,Object>>)metrics.get("Routes")).size());
                            }

                            if (collectRes.containsKey("peer-route") && collectRes.get("peer-route") != null) {
                                List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) collectRes.get("peer-route");
                                if (data != null && data.size() > 0) {
                                    // Peer rows inside the stored result are changed in place, so
                                    // the map under "result" also holds the converted values
                                    // afterwards.
                                    setBGPRoutingDetails(data);
                                    metrics.put("Peers",data);
                                }
                            }

                            // metrics may be empty here when no table had rows; it is still
                            // returned empty, not null.
                            if(metrics.size()>0){
                                _logger.debug(String.format("metric details of %s : %s",host, metrics.toString()));
                            }
                        } else {
                            metrics = collectRes;
                        }
                    }
                }catch(Exception exception){
                    _logger.error(exception);
                }
            }
        }

        return metrics;
    }

    /**
     * Returns the same three OID specs that collect sends, wrapped under "table-metrics", so
     * callers can build an engine request without a host or credentials.
     */
    public HashMap<String,Object> getData() throws Exception {
        HashMap<String, Object> deviceContext = new HashMap<String, Object>();
        try {
            HashMap<String, Object> deviceMetrics = new HashMap<>();
            deviceMetrics.put("ip-route", getIPRouteOIDs());
            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
            deviceMetrics.put("peer-route", getBGPOIDs());
            deviceContext.put("table-metrics", deviceMetrics);
        }catch(Exception exception){
            _logger.error(exception);
        }
        return deviceContext;
    }
}
