/*
 * Collects a device's IP routing table and OSPF neighbor table over SNMP. It builds credentials
 * and column-OID maps, hands them to the Python engine through the shared plugin context, and
 * turns the returned rows into readable metrics. discover first checks that the host is reachable,
 * then has the engine probe one route-table column, falls back to a forwarding-table column, and
 * on success returns a single host/ip node. collect and parse share the same row conversion: route
 * rows come from ip-route, or from ip-forward-route only when ip-route is absent, and neighbor
 * rows come from neighbour-route. discover and collect change the caller's plugin-context map in
 * place and put it back into the context before each engine call.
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

import org.apache.commons.net.util.SubnetUtils;

/**
 * Holds no instance state and its init and destroy do nothing, so all per-device data travels in
 * the context maps passed to each call.
 */
public class TraceOrgOSPFRoutingMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgOSPFRoutingMetricCollectorPlugin.class,
                                                                    "OSPF Routing Metric Collector");

    /**
     * Names for the route Protocol column, looked up at code minus one by getRouteMetrics; the
     * array length sets the highest code that gets translated.
     */
    private final static String[] PROTOCOLS =
            {"Other", "Local", "NetMgmt", "ICMP", "EGP", "GGP", "Hello", "RIP", "IS-IS", "ES-IS", "CiscoIGRP",
             "BbnSpfIgp", "OSPF", "BGP", "IDPR"};

    /**
     * Names for the route Type column, looked up at code minus one, so codes 1 to 4 become Other,
     * Invalid, Direct and Indirect.
     */
    private final static String[] TYPES = {"Other", "Invalid", "Direct", "Indirect"};

    /**
     * Names for the neighbor Status column, looked up at code minus one by getNeighborMetrics; for
     * example code 1 becomes Down and code 8 becomes Full.
     */
    private final static String[] STATUES = {"Down", "Attempt", "Init", "Two Way", "Exchange Start", "Exchange",
                                             "Loading", "Full"};

    /**
     * No setup is needed, because every call carries its host, port and credentials in the
     * context.
     */
    @Override
    public void init(final HashMap<String, Object> context)
            throws Exception
    {

    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    @Override
    public void destroy(final HashMap<String, Object> context)
            throws Exception
    {

    }

    /**
     * Returns a result whose short Status starts at 0, becomes 1 once the host counts as reachable
     * and becomes 4 when the ping fails. A status, result or error-code entry describes the
     * outcome. A null context, a missing plugin-context, or a missing host or port leaves Status
     * at 0 with no error-code.
     */
    @Override
    public HashMap<String, Object> discover(final HashMap<String, Object> context)
            throws Exception
    {

        var result = new HashMap<String, Object>();
        // Starts as reachable, so when ping-check-required is not yes the probe runs without any
        // ping.
        var status = true;

        result.put("Status", (short) 0);

        String host = null;
        // The standard SNMP port, but the branch that uses it requires a port entry, so the
        // configured port always replaces this value there.
        var port = 161;

        if (context != null)
        {
            var pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null)
            {
                try
                {

                    // The host is read before the host/port check, so the log lines and error
                    // messages below can name it even when the port is missing.
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    _logger.debug("discovery request:" + host);

                    if (pluginContext.get("host") != null &&
                            pluginContext.get("port") != null)
                    {

                        if (pluginContext.get("port") != null)
                        {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }

                        // Both flags are compared with equals against the string yes, so a Boolean
                        // true or a different letter case counts as not requested.
                        if (context.get("ping-check-required") != null &&
                                context.get("ping-check-required")
                                        .equals("yes"))
                        {
                            if (context.get("nmap-ping") != null &&
                                    context.get("nmap-ping").equals("yes"))
                            {

                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            }
                            else
                            {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status)
                        {

                            result.put("Status", (short) 1);

                            // An empty map means the plugin-context had no version entry. A v3
                            // entry whose security level is not 1, 2 or 3 still yields a non-empty
                            // map that holds only the version.
                            var credentials = getSNMPCredentials(pluginContext);
                            if (!credentials.isEmpty())
                            {
                                // The attempt count is copied from the outer context as a long and
                                // defaults to 2. The timeout is set only when one is supplied;
                                // otherwise any value already in the plugin-context stays.
                                if (context.get("metric-collect-attempt") != null)
                                {
                                    pluginContext.put("metric-collect-attempt",
                                                      TraceOrgSDKUtil.getLongValue(
                                                              context.get("metric-collect-attempt")));
                                }
                                else
                                {
                                    pluginContext.put("metric-collect-attempt", 2);
                                }

                                if (context.get("metric-collect-timeout") != null)
                                {
                                    pluginContext.put("metric-collect-timeout",
                                                      TraceOrgSDKUtil.getLongValue(
                                                              context.get("metric-collect-timeout")));
                                }

                                // The resolved port and credentials are written into the caller's
                                // plugin-context map, which the engine reads from the context.
                                pluginContext.put("port", port);
                                pluginContext.put("credentials", credentials);
                                // The test OID is the Route column listed in getIPRouteOIDs. Any
                                // non-null engine output counts as success, whatever it contains.
                                pluginContext.put("discovery-test-oid",
                                                  ".1.3.6.1.2.1.4.21.1.1");
                                context.put("plugin-context", pluginContext);

                                var output = TraceOrgPythonEngineUtil.discover(context);
                                List<String> nodes = new ArrayList<>();
                                if (output != null)
                                {
                                    result.put("status", "success");

                                    // Builds a single node string of the form host:name,ip:address
                                    // by resolving the configured host both ways.
                                    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + "," +
                                                      "ip:" + TraceOrgSDKUtil.resolveIp(host));

                                    result.put("result", nodes);
                                }
                                else
                                {
                                    // fall back to the IP forwarding table when the IP route table is not available
                                    pluginContext.put("discovery-test-oid",
                                                      ".1.3.6.1.2.1.4.24.4.1.1");
                                    context.put("plugin-context", pluginContext);

                                    // The second probe reuses the same context with the test OID
                                    // switched to the Route column of getIPForwardRouteOIDs, and
                                    // the plugin-context keeps that OID after the call.
                                    var routeOutput = TraceOrgPythonEngineUtil.discover(context);
                                    if (routeOutput != null)
                                    {
                                        result.put("status", "success");

                                        nodes.add("host:" +
                                                          TraceOrgSDKUtil.resolveHost(host) + "," + "ip" +
                                                          ":" + TraceOrgSDKUtil.resolveIp(host));

                                        result.put("result", nodes);
                                    }
                                    else
                                    {
                                        // Status stays 1 here: the host passed the reachability
                                        // step, but neither table answered the probe.
                                        result.put("status", "failed");
                                        result.put("error-code",
                                                   "Failed to discover " + host);
                                    }
                                }
                            }
                            else
                            {
                                // Status also stays 1 in this case, and only an Invalid
                                // Credentials error-code is added.
                                _logger.warn("no valid credentials found:" + host);
                                result.put("error-code",
                                           String.format(
                                                   "Invalid Credentials [%s]", host));
                            }
                        }
                        else
                        {
                            result.put("error-code",
                                       String.format("Ping Failed [%s]", host));
                            // Only here does Status drop to 4, and no SNMP probe is attempted.
                            result.put("Status", (short) 4);
                        }
                    }
                }
                catch (Exception exception)
                {
                    // Any exception ends up here and is reported as Invalid Credentials, including
                    // one from Version.valueOf in getSNMPCredentials for an unknown version name.
                    // Status keeps whatever value it had reached before the throw.
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code",
                               String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }

        _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));

        return result;
    }

    /**
     * Converts an engine result already stored under result in the context, without contacting the
     * device. It returns null when the host or result is absent. It returns the raw outputs
     * unchanged when they are empty or hold an error-code; otherwise it builds a new metrics map.
     * On an exception it logs the error and returns whatever metrics held at that point.
     */
    @Override
    public HashMap<String, Object> parse(final HashMap<String, Object> context)
            throws Exception
    {
        HashMap<String, Object> metrics = null;
        if (context != null)
        {
            var pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            try
            {
                if (pluginContext == null || pluginContext.get("host") == null ||
                        !context.containsKey("result") ||
                        context.get("result") == null)
                {
                    return null;
                }

                var host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                // An unchecked cast: a result that is not a map throws ClassCastException, which
                // the catch below logs, and null is returned.
                HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");
                List<HashMap<String, Object>> tableMetrics = new ArrayList<>();
                if (outputs != null && outputs.size() > 0 && !outputs.containsKey("error-code"))
                {
                    metrics = new HashMap<>();

                    // ip-route takes priority. Forwarding rows are used only when the ip-route key
                    // is absent altogether, so an ip-route key mapped to null leaves the empty
                    // list and no Routes are produced.
                    if (outputs.containsKey("ip-route") && outputs.get("ip-route") != null)
                    {
                        tableMetrics = (List<HashMap<String, Object>>) outputs.get("ip-route");
                    }
                    if (outputs.containsKey("ip-forward-route") && outputs.get("ip-forward-route") != null &&
                            !outputs.containsKey("ip-route"))
                    {
                        tableMetrics = (List<HashMap<String, Object>>) outputs.get("ip-forward-route");
                    }

                    if (tableMetrics != null && tableMetrics.size() > 0)
                    {
                        metrics.put("Routes", getRouteMetrics(tableMetrics));
                        // Routing Entries is the row count of the converted list; for example, 12
                        // route rows give 12.
                        metrics.put("Routing Entries", ((List<?>) metrics.get("Routes")).size());
                    }
                    _logger.debug("OSPF Routes" + metrics);

                    // tableMetrics is reused for the neighbor rows, and Neighbors is added only
                    // when that list is non-empty.
                    if (outputs.containsKey("neighbour-route") && outputs.get("neighbour-route") != null)
                    {
                        tableMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-route");

                        if (tableMetrics != null && tableMetrics.size() > 0)
                        {
                            metrics.put("Neighbors", getNeighborMetrics(tableMetrics));
                        }
                        _logger.debug("Neighbors" + metrics);
                    }
                }
                else
                {
                    // Null, empty or error-carrying outputs pass through unchanged, so an
                    // error-code from the engine reaches the caller as it is.
                    metrics = outputs;
                }

                if (metrics != null && metrics.size() > 0)
                {
                    _logger.debug(
                            String.format("metric details of %s : %s", host, metrics.toString()));
                }
            }
            catch (Exception exception)
            {
                _logger.error(exception);
            }
        }
        return metrics;
    }

    /**
     * Returns only the three table OID maps under table-metrics, with no host, port or
     * credentials. This is the same structure collect adds to its plugin-context. An exception
     * leaves the returned map empty.
     */
    @Override
    public HashMap<String, Object> getData()
            throws Exception
    {
        var pluginContext = new HashMap<String, Object>();

        try
        {

            var deviceMetrics = new HashMap<String, Object>();

            deviceMetrics.put("ip-route", getIPRouteOIDs());
            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
            deviceMetrics.put("neighbour-route", getNeighborOIDs());

            pluginContext.put("table-metrics", deviceMetrics);
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }

        return pluginContext;
    }

    /**
     * Runs the same credential and attempt/timeout setup as discover, without any reachability
     * check, then asks the engine for all three tables in one call. It returns null when the
     * context, plugin-context, host, port or credentials are missing, or when the engine output is
     * null or empty. An exception is logged, and the metrics built so far are returned.
     */
    @Override
    public HashMap<String, Object> collect(final HashMap<String, Object> context)
            throws Exception
    {
        HashMap<String, Object> metrics = null;
        String host = null;
        var port = 161;


        if (context != null)
        {
            var pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null)
            {
                try
                {
                    if (pluginContext.get("host") != null &&
                            pluginContext.get("port") != null)
                    {
                        // Unlike in discover, the host is read only after the host/port check, so
                        // a failure log for a context without a port names a null host.
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                        if (pluginContext.get("port") != null)
                        {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }

                        var credentials = getSNMPCredentials(pluginContext);

                        if (!credentials.isEmpty())
                        {
                            if (context.get("metric-collect-attempt") != null)
                            {
                                pluginContext.put("metric-collect-attempt",
                                                  TraceOrgSDKUtil.getLongValue(
                                                          context.get("metric-collect-attempt")));
                            }
                            else
                            {
                                pluginContext.put("metric-collect-attempt", 2);
                            }

                            if (context.get("metric-collect-timeout") != null)
                            {
                                pluginContext.put("metric-collect-timeout",
                                                  TraceOrgSDKUtil.getLongValue(
                                                          context.get("metric-collect-timeout")));
                            }

                            pluginContext.put("port", port);
                            pluginContext.put("credentials", credentials);

                            // The engine output is read back under these same three keys, so
                            // renaming a key here requires the same change in the lookups below
                            // and in parse.
                            var deviceMetrics = new HashMap<String, Object>();

                            deviceMetrics.put("ip-route", getIPRouteOIDs());
                            deviceMetrics.put("ip-forward-route", getIPForwardRouteOIDs());
                            deviceMetrics.put("neighbour-route", getNeighborOIDs());

                            pluginContext.put("table-metrics", deviceMetrics);

                            context.put("plugin-context", pluginContext);

                            HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);

                            List<HashMap<String, Object>> tableMetrics = new ArrayList<>();

                            if (outputs != null && outputs.size() > 0)
                            {
                                metrics = new HashMap<>();

                                if (outputs.containsKey("ip-route") && outputs.get("ip-route") != null)
                                {
                                    tableMetrics = (List<HashMap<String, Object>>) outputs.get("ip-route");
                                }
                                // The same priority rule as in parse applies: forwarding rows are
                                // used only when the engine returned no ip-route key at all.
                                if (outputs.containsKey("ip-forward-route") &&
                                        outputs.get("ip-forward-route") != null &&
                                        !outputs.containsKey("ip-route"))
                                {
                                    tableMetrics = (List<HashMap<String, Object>>) outputs.get("ip-forward-route");
                                }

                                if (tableMetrics != null && tableMetrics.size() > 0)
                                {
                                    metrics.put("Routes", getRouteMetrics(tableMetrics));
                                    // The count is taken from the converted list, which
                                    // getRouteMetrics returns as the same list it was given.
                                    metrics.put("Routing Entries", ((List<?>) metrics.get("Routes")).size());
                                }
                                _logger.debug("OSPF Routes" + metrics);

                                if (outputs.containsKey("neighbour-route") && outputs.get("neighbour-route") != null)
                                {
                                    tableMetrics = (List<HashMap<String, Object>>) outputs.get("neighbour-route");

                                    if (tableMetrics != null && tableMetrics.size() > 0)
                                    {
                                        metrics.put("Neighbors", getNeighborMetrics(tableMetrics));
                                    }
                                    _logger.debug("Neighbors" + metrics);
                                }
                            }
                            if (metrics != null && metrics.size() > 0)
                            {
                                _logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
                            }
                        }
                    }
                }
                catch (Exception exception)
                {
                    _logger.error(exception);
                    _logger.warn("failed to collect OSPF metric " + host);
                }
            }
        }

        return metrics;
    }

    /**
     * Maps each route-table column OID to the key used in a row. The names match those in
     * getIPForwardRouteOIDs, so getRouteMetrics handles rows from either table the same way.
     */
    private HashMap<String, String> getIPRouteOIDs()
    {
        var oids = new HashMap<String, String>();

        oids.put(".1.3.6.1.2.1.4.21.1.1", "Route");
        oids.put(".1.3.6.1.2.1.4.21.1.11", "Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.21.1.7", "Next Hop");
        oids.put(".1.3.6.1.2.1.4.21.1.2", "Interface Index");
        oids.put(".1.3.6.1.2.1.4.21.1.9", "Protocol");
        oids.put(".1.3.6.1.2.1.4.21.1.3", "Metric");
        oids.put(".1.3.6.1.2.1.4.21.1.10", "Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.21.1.8", "Type");

        return oids;
    }

    /**
     * Uses the same column names as getIPRouteOIDs, but with this table's own column OIDs; its
     * Route column is also the fallback discovery test OID.
     */
    private HashMap<String, String> getIPForwardRouteOIDs()
    {
        var oids = new HashMap<String, String>();

        oids.put(".1.3.6.1.2.1.4.24.4.1.1", "Route");
        oids.put(".1.3.6.1.2.1.4.24.4.1.2", "Subnet Mask");
        oids.put(".1.3.6.1.2.1.4.24.4.1.4", "Next Hop");
        oids.put(".1.3.6.1.2.1.4.24.4.1.5", "Interface Index");
        oids.put(".1.3.6.1.2.1.4.24.4.1.7", "Protocol");
        oids.put(".1.3.6.1.2.1.4.24.4.1.11", "Metric");
        oids.put(".1.3.6.1.2.1.4.24.4.1.8", "Last Updated (sec)");
        oids.put(".1.3.6.1.2.1.4.24.4.1.6", "Type");

        return oids;
    }

    /**
     * Changes each row in place and returns the same list. Protocol and Type codes become names, a
     * CIDR prefix length is added from Route and Subnet Mask, and Last Updated is added beside the
     * raw seconds. An exception on any row ends the loop, leaving the later rows unconverted, and
     * the list is still returned.
     */
    private List<HashMap<String, Object>> getRouteMetrics(List<HashMap<String, Object>> routes)
    {
        try
        {
            for (var routeMetrics : routes)
            {
                if (routeMetrics.containsKey("Protocol"))
                {
                    // Protocol codes are 1-based, so code 1 maps to PROTOCOLS[0] "Other" and code
                    // 13 to "OSPF". A code of 0 or above 15 keeps its raw value.
                    var protocol = TraceOrgSDKUtil.getShortValue(routeMetrics.get("Protocol"));
                    if (protocol >= 1 && protocol <= PROTOCOLS.length)
                    {
                        routeMetrics.put("Protocol", PROTOCOLS[protocol - 1]);
                    }
                }
                if (routeMetrics.containsKey("Subnet Mask") && routeMetrics.containsKey("Route"))
                {
                    if (TraceOrgSDKUtil.getStringValue(routeMetrics.get("Subnet Mask"))
                                .equalsIgnoreCase("0.0.0.0") &&
                            TraceOrgSDKUtil.getStringValue(routeMetrics.get("Route")).equalsIgnoreCase("0.0.0.0"))
                    {
                        routeMetrics.put("CIDR", 0);
                    }
                    else
                    {
                        var utils =
                                new SubnetUtils(routeMetrics.get("Route").toString(),
                                                routeMetrics.get("Subnet Mask").toString());
                        routeMetrics.put("CIDR", utils.getInfo().getCidrSignature().split("/")[1]);
                    }
                }
                if (routeMetrics.containsKey("Type"))
                {
                    // Type codes 1 to 4 map into TYPES. Any other code throws an index exception,
                    // which the catch below turns into the end of the loop.
                    routeMetrics.put("Type", TYPES[TraceOrgSDKUtil.getShortValue(routeMetrics.get("Type")) - 1]);
                }
                if (routeMetrics.containsKey("Last Updated (sec)"))
                {
                    // The raw seconds column is kept, and a separate Last Updated entry holds the
                    // value formatted by formatTime.
                    routeMetrics.put("Last Updated", TraceOrgSDKUtil.formatTime(
                            TraceOrgSDKUtil.getLongValue(routeMetrics.get("Last Updated (sec)"))));
                }
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }
        return routes;
    }

    /**
     * Changes each neighbor row in place, replacing the Status code with its STATUES name, and
     * returns the same list. A code outside 1 to 8 throws, which ends the loop and leaves the
     * later rows with their raw codes.
     */
    private List<HashMap<String, Object>> getNeighborMetrics(List<HashMap<String, Object>> neighbors)
    {
        try
        {
            for (var neighborMetrics : neighbors)
            {
                if (neighborMetrics.containsKey("Status"))
                {
                    neighborMetrics.put("Status",
                                        STATUES[TraceOrgSDKUtil.getShortValue(neighborMetrics.get("Status")) - 1]);
                }
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }
        return neighbors;
    }

    /**
     * Three neighbor-table columns, keyed as Neighbor, Remote AS and Status; getNeighborMetrics
     * later translates Status.
     */
    private HashMap<String, String> getNeighborOIDs()
    {
        var oids = new HashMap<String, String>();

        oids.put(".1.3.6.1.2.1.14.10.1.1", "Neighbor");
        oids.put(".1.3.6.1.2.1.14.10.1.3", "Remote AS");
        oids.put(".1.3.6.1.2.1.14.10.1.6", "Status");

        return oids;
    }

    /**
     * Copies into a new map only the entries that the chosen SNMP version and security level use.
     * A missing version gives an empty map, which discover and collect treat as no credentials.
     * Version.valueOf throws for any string that is not an exact constant name of the enum.
     */
    public static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext)
    {
        final var credentials = new HashMap<String, Object>();

        if ((pluginContext.containsKey("version") &&
                pluginContext.get("version") != null))
        {
            if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) ==
                    TraceOrgSDKConstants.Version.v3)
            {
                credentials.put("version", TraceOrgSDKConstants.Version.v3);

                // security level 1: no authentication, no privacy
                if ((pluginContext.containsKey("security-level") &&
                        pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) ==
                                1))
                {
                    // Level 1 carries only the user name.
                    credentials.put("security-level", 1);

                    if ((pluginContext.containsKey("user-name") &&
                            pluginContext.get("user-name") != null))
                    {
                        credentials.put("user-name",
                                        pluginContext.get("user-name"));
                    }

                }
                // security level 2: authentication, no privacy
                else if ((pluginContext.containsKey("security-level") &&
                        pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) ==
                                2))
                {
                    // Level 2 carries the user name, security name, auth protocol and auth
                    // password, but no privacy fields.
                    credentials.put("security-level", 2);

                    if ((pluginContext.containsKey("user-name") &&
                            pluginContext.get("user-name") != null))
                    {
                        credentials.put("user-name",
                                        pluginContext.get("user-name"));
                    }

                    if ((pluginContext.containsKey("security-name") &&
                            pluginContext.get("security-name") != null))
                    {
                        credentials.put("security-name",
                                        pluginContext.get("security-name"));
                    }
                    if ((pluginContext.containsKey("auth-protocol") &&
                            pluginContext.get("auth-protocol") != null))
                    {
                        credentials.put("auth-protocol",
                                        pluginContext.get("auth-protocol"));
                    }

                    if ((pluginContext.containsKey("auth-password") &&
                            pluginContext.get("auth-password") != null))
                    {
                        credentials.put("auth-password",
                                        pluginContext.get("auth-password"));
                    }
                }
                // security level 3: authentication and privacy
                else if ((pluginContext.containsKey("security-level") &&
                        pluginContext.get("security-level") != null &&
                        TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) ==
                                3))
                {
                    // Level 3 adds the private password and privacy protocol to the level 2
                    // fields.
                    credentials.put("security-level", 3);

                    if ((pluginContext.containsKey("user-name") &&
                            pluginContext.get("user-name") != null))
                    {
                        credentials.put("user-name",
                                        pluginContext.get("user-name"));

                    }

                    if ((pluginContext.containsKey("security-name") &&
                            pluginContext.get("security-name") != null))
                    {
                        credentials.put("security-name",
                                        pluginContext.get("security-name"));
                    }

                    if ((pluginContext.containsKey("auth-password") &&
                            pluginContext.get("auth-password") != null))
                    {
                        credentials.put("auth-password",
                                        pluginContext.get("auth-password"));
                    }

                    if ((pluginContext.containsKey("private-password") &&
                            pluginContext.get("private-password") != null))
                    {
                        credentials.put("private-password",
                                        pluginContext.get("private-password"));
                    }

                    if ((pluginContext.containsKey("auth-protocol") &&
                            pluginContext.get("auth-protocol") != null))
                    {
                        credentials.put("auth-protocol",
                                        pluginContext.get("auth-protocol"));

                    }

                    if ((pluginContext.containsKey("privacy-protocol") &&
                            pluginContext.get("privacy-protocol") != null))
                    {
                        credentials.put("privacy-protocol",
                                        pluginContext.get("privacy-protocol"));

                    }

                }

            }
            else
            {
                // Starts as v1 and is raised only for v2c, so any non-v3 name other than v2c is
                // sent as v1.
                credentials.put("version", TraceOrgSDKConstants.Version.v1);

                if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) ==
                        TraceOrgSDKConstants.Version.v2c)
                {
                    credentials.put("version", TraceOrgSDKConstants.Version.v2c);
                }

                // The community string is copied only for the non-v3 versions; v3 entries never
                // carry it.
                if ((pluginContext.containsKey("community") &&
                        pluginContext.get("community") != null))
                {
                    credentials.put("community", pluginContext.get("community"));
                }
            }
        }
        return credentials;
    }

}
