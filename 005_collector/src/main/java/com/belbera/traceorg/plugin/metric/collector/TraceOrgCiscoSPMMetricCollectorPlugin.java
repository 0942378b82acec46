/*
 * Implements the metric collector plugin contract for a network switch, reached over SNMP through
 * TraceOrgPythonEngineUtil. discover checks that a host answers: it runs an optional ping, then
 * probes one fixed OID, and reports a short "Status" code. collect asks the engine for six OID
 * tables and normalises the MAC addresses in the rows it gets back. It then joins MAC, port-index,
 * interface and VLAN rows into one list stored under "Switch Port Mapper". Both entry points copy
 * SNMP credentials and retry/timeout settings into the "plugin-context" request and put it back
 * into the context before calling the engine. The MAC formatting must run before the MAC-to-IP map
 * is built, and the VLAN rows must be rewritten before they are joined.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state and init and destroy do nothing, so each call works only from the
 * context map it is given and the two static lookup arrays.
 */
public class TraceOrgCiscoSPMMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgCiscoSPMMetricCollectorPlugin.class, "Cisco SPM Metric Collector");

    /**
     * The result carries a short "Status": 0 for an empty context or request, a missing host or
     * port, or an exception before the reachability step. It is 1 once the host counts as
     * reachable, and 4 when the ping fails. A separate lowercase "status" key holds "success" or
     * "failed" for the engine probe, so "Status" stays 1 even when credentials are missing or the
     * probe returns null.
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception
    {
        var result     = new HashMap<String, Object>();
        // status starts true so that, when no ping check is requested, the host is treated as
        // reachable and discovery goes on to the SNMP probe.
        var routerIp   = (String) null;
        var portNumber = 161;
        var output     = (String) null;
        var status     = true;

        // Set before any checks so that every early-exit path still reports code 0.
        result.put("Status", (short) 0);

        if (context != null && context.size() > 0)
        {
            var request = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

            if (request != null && request.size() > 0)
            {
                try
                {
                    routerIp = TraceOrgSDKUtil.getStringValue(request.get("host"));
                    _logger.debug("discovery request:" + routerIp);

                    // Both host and port must be present, otherwise nothing below runs and the
                    // result holds only Status 0, with no error-code.
                    if (request.get("host") != null && request.get("port") != null)
                    {
                        if (request.get("port") != null)
                        {
                            portNumber = TraceOrgSDKUtil.getIntegerValue(request.get("port"));
                        }
                        // The flags are compared with equals against the String "yes", so only
                        // that exact string enables the ping. The "nmap-ping" flag chooses the
                        // NMap-based reachability check over the plain one.
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes"))
                        {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))
                            {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(routerIp);
                            } else
                            {
                                status = TraceOrgNetworkUtil.isHostReachable(routerIp);
                            }
                        }
                        if (status)
                        {
                            result.put("Status", (short) 1);
                            // An empty map means the request had no "version". That is reported as
                            // invalid credentials and no engine call is made.
                            var credentials = getSNMPCredentials(request);
                            if (!credentials.isEmpty())
                            {
                                // The retry count defaults to 2 when the context gives none. The
                                // timeout is copied only when present, otherwise the request keeps
                                // whatever value it already held.
                                if (context.get("metric-collect-attempt") != null)
                                {
                                    request.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                                } else
                                {
                                    request.put("metric-collect-attempt", 2);
                                }

                                if (context.get("metric-collect-timeout") != null)
                                {
                                    request.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                                }

                                // Writes the parsed integer back, so the engine sees a number even
                                // if the request carried the port as a string.
                                request.put("port", portNumber);
                                request.put("credentials", credentials);

                                var ipAddresses = new ArrayList<String>();

                                // The single OID the engine is asked to probe; discovery does not
                                // read any value from the reply.
                                request.put("discovery-test-oid", ".1.3.6.1.4.1.9.9.401");

                                // The engine receives the whole context rather than the request,
                                // so the updated request must be stored back under
                                // "plugin-context" before the call.
                                context.put("plugin-context", request);
                                output = TraceOrgPythonEngineUtil.discover(context);

                                // Any non-null output counts as success; its content is not
                                // inspected.
                                if (output != null)
                                {
                                    result.put("status", "success");

                                    // Produces one entry such as "host:<resolved
                                    // name>,ip:<resolved address>", built from the same host
                                    // string given in the request.
                                    ipAddresses.add("host:" + TraceOrgSDKUtil.resolveHost(routerIp) + ",ip:" + TraceOrgSDKUtil.resolveIp(routerIp));

                                    result.put("result", ipAddresses);
                                } else
                                {
                                    result.put("status", "failed");
                                    result.put("error-code", "Failed to discover " + routerIp);
                                }
                            } else
                            {
                                _logger.warn("no valid credentials found:" + routerIp);
                                result.put("error-code", String.format("Invalid Credentials [%s]", routerIp));
                            }
                        } else
                        {
                            result.put("error-code", String.format("Ping Failed [%s]", routerIp));
                            result.put("Status", (short) 4);
                        }
                    }
                } catch (Exception exception)
                {
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]", routerIp));
                    _logger.warn("failed to discover " + routerIp);
                }
            }
        }
        // Logged on every path, including the early exits where result holds only Status 0.
        _logger.debug(String.format("discovery result %s of %s ", result.toString(), routerIp));

        return result;
    }


    /**
     * Returns an empty map when the context or request is empty, host or port is missing,
     * credentials are empty, or the engine returns nothing. It is also empty when there are no
     * "mac-entries" rows or when an exception occurs. Otherwise the map's only key is "Switch Port
     * Mapper". Exceptions are logged and never thrown.
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context)
    {
        var result                                                  = new HashMap<String, Object>();
        // The tables start as empty lists so the helpers below can take them even when the engine
        // omits a table.
        List<HashMap<String, Object>> macAddressResult              = new ArrayList<>();
        List<HashMap<String, Object>> resolvedMacAddressResult      = new ArrayList<>();
        List<HashMap<String, Object>> interfaceResult               = new ArrayList<>();
        List<HashMap<String, Object>> portIndicesResult             = new ArrayList<>();
        var resolvedMacAddressHashMap                               = new HashMap<String, String>();
        var nodeName                                                = (String) null;
        var outputs                                                 = (HashMap<String, Object>) null;
        var portNumber                                              = 161;

        if (context != null && context.size() > 0)
        {
            var request = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (request != null && request.size() > 0)
            {
                try
                {
                    // Same host and port precondition as discover; without both, collect returns
                    // an empty map.
                    if (request.get("host") != null && request.get("port") != null)
                    {
                        nodeName = TraceOrgSDKUtil.getStringValue(request.get("host"));

                        if (request.get("port") != null)
                        {
                            portNumber = TraceOrgSDKUtil.getIntegerValue(request.get("port"));
                        }
                        var credentials = getSNMPCredentials(request);
                        if (!credentials.isEmpty())
                        {
                            // Same retry and timeout defaults as discover: 2 attempts unless the
                            // context says otherwise, and the timeout is only overridden when
                            // given.
                            if (context.get("metric-collect-attempt") != null)
                            {
                                request.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
                            } else
                            {
                                request.put("metric-collect-attempt", 2);
                            }

                            if (context.get("metric-collect-timeout") != null)
                            {
                                request.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
                            }

                            request.put("port", portNumber);
                            request.put("credentials", credentials);

                            // Each key names a table whose value maps OIDs to column names. The
                            // code below reads rows back from outputs under these same keys and
                            // column names, so renaming either side breaks the join.
                            var tableMetrics                            = new HashMap<String, Object>();
                            List<HashMap<String, Object>> vlan_oid      = new ArrayList<>();
                            List<HashMap<String, Object>> vlan_name_oid = new ArrayList<>();

                            tableMetrics.put("mac-entries", getMACEntries());
                            tableMetrics.put("resolved-mac-entries", getResolveMACEntries());
                            tableMetrics.put("port-indices", getPortIndicesOIDs());
                            tableMetrics.put("interface-indices", getInterfaceOIDs());
                            tableMetrics.put("vlan_oid", getVLANOIDs());
                            tableMetrics.put("vlan_name_oid", getVLANNameOIDs());

                            request.put("table-metrics", tableMetrics);

                            context.put("plugin-context", request);
                            outputs = TraceOrgPythonEngineUtil.collect(context);

                            var vlanMap = new HashMap<String, Object>();

                            if (outputs != null && outputs.size() > 0)
                            {
                                if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "mac-entries"))
                                {
                                    // An unchecked cast: a value that is not a list of maps fails
                                    // here or in the helpers, and the exception is caught at the
                                    // end of collect.
                                    macAddressResult = (List<HashMap<String, Object>>) outputs.get("mac-entries");
                                    // Rewrites each "mac-address" in place, so both MAC tables end
                                    // up in the same colon-separated upper-case form. Without
                                    // this, keys in resolvedMacAddressHashMap would not match the
                                    // lookups in getSPMMetrics.
                                    getCommonMacAddressResult(macAddressResult);
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "resolved-mac-entries"))
                                {
                                    resolvedMacAddressResult = (List<HashMap<String, Object>>) outputs.get("resolved-mac-entries");
                                    getCommonMacAddressResult(resolvedMacAddressResult);
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "port-indices"))
                                {
                                    portIndicesResult = (List<HashMap<String, Object>>) outputs.get("port-indices");
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "interface-indices"))
                                {
                                    interfaceResult = (List<HashMap<String, Object>>) outputs.get("interface-indices");
                                }

                                // Builds a map from MAC to IP. HashMap.put replaces, so when a MAC
                                // appears in several rows the last row's IP wins.
                                if (resolvedMacAddressResult != null && resolvedMacAddressResult.size() > 0)
                                {
                                    resolvedMacAddressResult.forEach(resolveEntry ->
                                    {
                                        var oldValue = resolvedMacAddressHashMap.put(TraceOrgSDKUtil.getStringValue(resolveEntry.get("mac-address")), TraceOrgSDKUtil.getStringValue(resolveEntry.get("ip-address")));
                                    });
                                }

                                // VLAN parsing and the final join only happen when the MAC table
                                // has rows; otherwise result stays empty.
                                if (macAddressResult != null && macAddressResult.size() > 0)
                                {
                                    if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "vlan_oid"))
                                    {
                                        vlan_oid = (List<HashMap<String, Object>>) outputs.get("vlan_oid");
                                    }

                                    if (TraceOrgSDKUtil.isMapValueNotBlank(outputs, "vlan_name_oid"))
                                    {
                                        vlan_name_oid = (List<HashMap<String, Object>>) outputs.get("vlan_name_oid");
                                        if (vlan_name_oid != null && vlan_name_oid.size() > 0)
                                        {
                                            // vlanMap maps the string form of
                                            // "interface-vlan-index" to the VLAN name. Rows
                                            // missing either key are skipped, and a repeated index
                                            // keeps the last name.
                                            for (HashMap<String, Object> vlanNameRow : vlan_name_oid)
                                            {
                                                if (vlanNameRow.containsKey("interface-vlan-index") && vlanNameRow.containsKey("VLAN Name"))
                                                {
                                                    vlanMap.put(TraceOrgSDKUtil.getStringValue(vlanNameRow.get("interface-vlan-index")), vlanNameRow.get("VLAN Name"));
                                                }
                                            }
                                        }
                                    }

                                    // getVLANMetrics rewrites the vlan_oid rows in place and
                                    // returns the same list, which then serves as the VLAN lookup
                                    // for each MAC row.
                                    var vlanResult = getVLANMetrics(interfaceResult, vlan_oid, vlanMap);

                                    result.put("Switch Port Mapper", getSPMMetrics(resolvedMacAddressHashMap, macAddressResult, portIndicesResult, interfaceResult, vlanResult));
                                }
                            }

                            if (result.size() > 0)
                            {
                                _logger.debug(String.format("metric details of %s : %s", nodeName, result.toString()));
                            }
                        }
                    }
                } catch (Exception exception)
                {
                    _logger.error(exception);
                    _logger.warn("failed to collect SNMP metric " + nodeName);
                }
            }
        }

        return result;
    }

    /**
     * A numeric "VLAN Type" code n is replaced by TYPES[n - 1]; for example 2 becomes "Dynamic". A
     * code outside 1 to 3 throws an index exception, which getVLANMetrics catches.
     */
    private static final String[] TYPES  = {"Static", "Dynamic", "Multi VLAN"};

    /**
     * Same 1-based lookup for "VLAN Status"; for example 1 becomes "Inactive".
     */
    private static final String[] STATUS = {"Inactive", "Active", "Shutdown"};

    /**
     * Mutates each VLAN row in place and always returns the list it was given. Each row gets a
     * "VLAN Name" from vlanMap, loses "interface-vlan-index" and gets a "VLAN Port" taken from the
     * matching interface's name. Its "VLAN" value is replaced by an interface name when it equals
     * that interface's index, and its type and status codes become text. interfaceResult must not
     * be null; collect always passes a list. An exception stops the loop, leaving earlier rows
     * converted and later ones untouched.
     */
    private static List<HashMap<String, Object>> getVLANMetrics(List<HashMap<String, Object>> interfaceResult, List<HashMap<String, Object>> vlan_oid, HashMap<String, Object> vlanMap)
    {
        try
        {
            if (vlanMap != null && vlan_oid != null && vlan_oid.size() > 0)
            {
                if (interfaceResult.size() > 0)
                {
                    for (HashMap<String, Object> vlanRow : vlan_oid)
                    {
                        var vlan = TraceOrgSDKUtil.getStringValue(vlanRow.get("VLAN"));

                        if (vlan != null)
                        {
                            // For example, VLAN "10" with vlanMap {"10": "users"} gives the row
                            // "VLAN Name" = "users".
                            if (TraceOrgSDKUtil.isMapValueNotBlank(vlanMap, vlan))
                            {
                                if (TraceOrgSDKUtil.getStringValue(vlanRow.get("VLAN")).equalsIgnoreCase(vlan))
                                {
                                    vlanRow.put("VLAN Name", vlanMap.get(vlan));
                                }
                            }

                            // Removed before the interface scan, so every row with a VLAN value
                            // loses this key even when no interface matches, and it never appears
                            // in the output.
                            var interfaceVlanIndex = TraceOrgSDKUtil.getStringValue(vlanRow.remove("interface-vlan-index"));

                            // For example, interfaceVlanIndex "5" and an interface row
                            // {interface-index "5", interface-name "port-5"} set "VLAN Port" to
                            // "port-5".
                            for (HashMap<String, Object> interfaceRow : interfaceResult)
                            {
                                var vlanInterfaceIndex = TraceOrgSDKUtil.getStringValue(interfaceRow.get("interface-index"));
                                if (interfaceVlanIndex != null && vlanInterfaceIndex != null)
                                {
                                    if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceRow, "interface-index"))
                                    {
                                        // Compares the VLAN value captured before the scan, not
                                        // the possibly overwritten row field. Later interfaces are
                                        // therefore still matched against the original value.
                                        if (vlan.equalsIgnoreCase(vlanInterfaceIndex))
                                        {
                                            vlanRow.put("VLAN", interfaceRow.get("interface-name"));
                                        }
                                    }
                                    if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceRow, "interface-index"))
                                    {
                                        if (interfaceVlanIndex.equalsIgnoreCase(vlanInterfaceIndex))
                                        {
                                            vlanRow.put("VLAN Port", interfaceRow.get("interface-name"));
                                        }
                                    }
                                }
                            }
                        }
                        // These conversions sit outside the vlan != null block, so they also apply
                        // to rows that have no VLAN value.
                        if (TraceOrgSDKUtil.isMapValueNotBlank(vlanRow, "VLAN Type"))
                        {
                            vlanRow.put("VLAN Type", TYPES[TraceOrgSDKUtil.getShortValue(vlanRow.get("VLAN Type")) - 1]);
                        }
                        if (TraceOrgSDKUtil.isMapValueNotBlank(vlanRow, "VLAN Status"))
                        {
                            vlanRow.put("VLAN Status", STATUS[TraceOrgSDKUtil.getShortValue(vlanRow.get("VLAN Status")) - 1]);
                        }
                    }
                }
            }
        } catch (Exception exception)
        {
            _logger.error(exception);
        }
        return vlan_oid;
    }

    /**
     * Emits one row per MAC entry whose port maps through portIndicesResult to an interface and
     * whose MAC has a resolved IP. MACs without an IP are dropped entirely. An exception inside
     * the lambda ends the forEach, keeping the rows already added.
     */
    private static List<HashMap<String, Object>> getSPMMetrics(HashMap<String, String> resolvedMacAddressHashMap,
                                                               List<HashMap<String, Object>> macAddressResult, List<HashMap<String, Object>> portIndicesResult,
                                                               List<HashMap<String, Object>> interfaceResult, List<HashMap<String, Object>> vlanResult)
    {
        var result = new ArrayList<HashMap<String, Object>>();
        try
        {
            macAddressResult.forEach(macEntry ->
            {
                var output         = new HashMap<String, Object>();
                var macEntryPort   = macEntry.get("port");
                // The port is turned into a Long so getInterfaceResult can compare it numerically
                // with each "interface-port" value.
                var convertedValue = TraceOrgSDKUtil.convertToLongValue(macEntryPort);

                if (portIndicesResult != null && portIndicesResult.size() > 0)
                {
                    if (interfaceResult != null && interfaceResult.size() > 0)
                    {
                        var interfaceMetricValue = getInterfaceResult(interfaceResult, portIndicesResult, convertedValue);

                        if (interfaceMetricValue != null && interfaceMetricValue.size() > 0)
                        {
                            var macAddress = TraceOrgSDKUtil.getStringValue(macEntry.get("mac-address"));
                            // This check on the MAC-to-IP map is the filter that decides whether
                            // the MAC entry produces a row at all.
                            if (TraceOrgSDKUtil.isMapValueNotBlank(resolvedMacAddressHashMap, macAddress))
                            {
                                var ipAddress = resolvedMacAddressHashMap.get(macAddress);
                                if (ipAddress != null)
                                {
                                    output.put("IP Address", TraceOrgSDKUtil.getStringValue(ipAddress));
                                }
                                if (macAddress != null)
                                {
                                    output.put("Mac Address", TraceOrgSDKUtil.getStringValue(macAddress));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceMetricValue, "Interface Name"))
                                {
                                    output.put("Interface", TraceOrgSDKUtil.getStringValue(interfaceMetricValue.get("Interface Name")));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceMetricValue, "Interface Index"))
                                {
                                    output.put("Interface Index", TraceOrgSDKUtil.convertToLongValue(interfaceMetricValue.get("Interface Index")));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceMetricValue, "Interface Port"))
                                {
                                    output.put("Interface Port", TraceOrgSDKUtil.convertToLongValue(interfaceMetricValue.get("Interface Port")));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceMetricValue, "Interface Description"))
                                {
                                    output.put("Interface Description", TraceOrgSDKUtil.getStringValue(interfaceMetricValue.get("Interface Description")));
                                }
                                if (vlanResult != null && vlanResult.size() > 0)
                                {
                                    // Scans every VLAN row. A row matches when its "VLAN Port"
                                    // equals this row's "Interface", ignoring case, and it needs
                                    // both a VLAN name and a VLAN value. When several rows match,
                                    // the last one sets the VLAN fields.
                                    vlanResult.forEach(vlanMetrics ->
                                    {
                                        if (TraceOrgSDKUtil.isMapValueNotBlank(vlanMetrics, "VLAN Name"))
                                        {
                                            if (TraceOrgSDKUtil.isMapValueNotBlank(vlanMetrics, "VLAN"))
                                            {
                                                if (TraceOrgSDKUtil.isMapValueNotBlank(output, "Interface"))
                                                {
                                                    if (TraceOrgSDKUtil.getStringValue(output.get("Interface")).equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(vlanMetrics.get("VLAN Port"))))
                                                    {
                                                        output.put("VLAN Name", TraceOrgSDKUtil.getStringValue(vlanMetrics.get("VLAN Name")));
                                                        output.put("VLAN", TraceOrgSDKUtil.getStringValue(vlanMetrics.get("VLAN")));
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                // Keeps empty rows out of the result.
                                if (output.size() > 0)
                                {
                                    result.add(output);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception exception)
        {
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Normalises every "mac-address" value in place: trim it, drop dots, drop the first two
     * characters, upper-case it and group it in pairs joined by colons. For example
     * "0x001a2b3c4d5e" becomes "001A2B3C4D5E" and then "00:1A:2B:3C:4D:5E". Replacing the value of
     * an existing key during HashMap.forEach does not change the map's structure, so no
     * ConcurrentModificationException occurs. A value shorter than two characters throws in
     * substring; the exception is caught here and ends the loop over the remaining rows.
     */
    private void getCommonMacAddressResult(List<HashMap<String, Object>> macAddressResult)
    {
        try
        {
            if (macAddressResult != null && macAddressResult.size() > 0)
            {
                macAddressResult.forEach(macAddress ->
                {
                    macAddress.forEach((key, value) ->
                    {
                        if (key.equals("mac-address"))
                        {
                            var macValue = TraceOrgSDKUtil.getStringValue(value);
                            macValue = macValue.trim().replaceAll("\\.", "");
                            macValue = macValue.substring(2);
                            macValue = macValue.toUpperCase();
                            // split into two-character groups and pad single digits
                            var splitMac = macValue.split("(?<=\\G.{2})");
                            // \G anchors each match at the end of the previous one, so every group
                            // has two characters except possibly the last. For example "ABC"
                            // splits into "AB" and "C", and the padding turns it into "AB:0C".
                            for (int i = 0; i < splitMac.length; i++)
                            {
                                if (splitMac[i].length() == 1)
                                {
                                    splitMac[i] = "0" + splitMac[i];
                                }
                            }
                            macAddress.put(key, StringUtils.join(splitMac, ":").toUpperCase());
                        }
                    });
                });
            }
        } catch (Exception exception)
        {
            _logger.error(exception);
        }
    }

    /**
     * Finds the port-index rows whose "interface-port" equals convertedValue, then the interface
     * rows whose "interface-index" equals that row's index as a case-insensitive string. It
     * returns their name, description, index and port, or an empty map when nothing matches. For
     * example, port 3, a port row {interface-port 3, interface-index 10003} and an interface row
     * {interface-index 10003, interface-name "port-3"} give Interface Name "port-3", Interface
     * Index 10003 and Interface Port 3. When several rows match, the later ones overwrite the
     * earlier ones.
     */
    private static HashMap<String, Object> getInterfaceResult(List<HashMap<String, Object>> interfaceResult, List<HashMap<String, Object>> portIndicesResult, Long convertedValue)
    {
        var outputMetrics = new HashMap<String, Object>();
        try
        {
            portIndicesResult.forEach(portIndice ->
            {
                if (TraceOrgSDKUtil.isMapValueNotBlank(portIndice, "interface-port"))
                {
                    if (TraceOrgSDKUtil.isMapValueNotBlank(portIndice, "interface-index"))
                    {
                        // Both sides are compared as long values, so a port given as the string
                        // "3" matches the number 3.
                        var matchedValue = convertedValue.longValue() == TraceOrgSDKUtil.convertToLongValue(portIndice.get("interface-port"));
                        if (matchedValue)
                        {
                            var interfaceIndex = TraceOrgSDKUtil.getStringValue(portIndice.get("interface-index"));
                            if (interfaceIndex != null)
                            {
                                interfaceResult.forEach(interfaceContext ->
                                {
                                    var index = TraceOrgSDKUtil.getStringValue(interfaceContext.get("interface-index"));
                                    if (interfaceIndex.equalsIgnoreCase(index))
                                    {
                                        if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceContext, "interface-name"))
                                        {
                                            outputMetrics.put("Interface Name", TraceOrgSDKUtil.getStringValue(interfaceContext.get("interface-name")));
                                        }

                                        if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceContext, "interface-description"))
                                        {
                                            outputMetrics.put("Interface Description", TraceOrgSDKUtil.getStringValue(interfaceContext.get("interface-description")));
                                        }

                                        outputMetrics.put("Interface Index", TraceOrgSDKUtil.convertToLongValue(interfaceIndex));
                                        outputMetrics.put("Interface Port", TraceOrgSDKUtil.convertToLongValue(convertedValue));
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } catch (Exception exception)
        {
            _logger.error(exception);
        }
        return outputMetrics;
    }

    /**
     * Columns of the "resolved-mac-entries" table; collect reads "mac-address" and "ip-address"
     * from its rows to build the MAC-to-IP map.
     */
    private HashMap<String, String> getResolveMACEntries()
    {
        var result = new HashMap<String, String>();
        result.put(".1.3.6.1.2.1.4.22.1.2", "mac-address");
        result.put(".1.3.6.1.2.1.4.22.1.3", "ip-address");

        return result;
    }

    /**
     * Columns of the "port-indices" table; getInterfaceResult uses "interface-port" to match a MAC
     * entry's port and "interface-index" to reach the interface row.
     */
    private HashMap<String, String> getPortIndicesOIDs()
    {
        var result = new HashMap<String, String>();

        result.put(".1.3.6.1.2.1.17.1.4.1.1", "interface-port");
        result.put(".1.3.6.1.2.1.17.1.4.1.2", "interface-index");

        return result;
    }

    /**
     * Columns of the "vlan_oid" table; getVLANMetrics turns the "VLAN Type" and "VLAN Status"
     * codes into text through TYPES and STATUS.
     */
    private HashMap<String, String> getVLANOIDs()
    {
        var result = new HashMap<String, String>();

        result.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.1", "VLAN Type");
        result.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.2", "VLAN");
        result.put(".1.3.6.1.4.1.9.9.68.1.2.2.1.3", "VLAN Status");

        return result;
    }

    /**
     * Column of the "vlan_name_oid" table; collect reads "VLAN Name" together with
     * "interface-vlan-index" from its rows to build vlanMap.
     */
    private HashMap<String, String> getVLANNameOIDs()
    {
        var result = new HashMap<String, String>();

        result.put(".1.3.6.1.4.1.9.9.46.1.3.1.1.4", "VLAN Name");

        return result;
    }

    /**
     * Columns of the "interface-indices" table; "interface-index" is matched as a string both in
     * getInterfaceResult and in getVLANMetrics.
     */
    private HashMap<String, String> getInterfaceOIDs()
    {
        var result = new HashMap<String, String>();

        result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
        result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface-name");
        result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");

        return result;
    }

    /**
     * Columns of the "mac-entries" table; each row's "port" is what getSPMMetrics follows through
     * the port-index table.
     */
    private HashMap<String, String> getMACEntries()
    {
        HashMap<String, String> result = new HashMap<>();

        result.put(".1.3.6.1.2.1.17.4.3.1.1", "mac-address");
        result.put(".1.3.6.1.2.1.17.4.3.1.2", "port");

        return result;
    }

    /**
     * Nothing is set up, since the plugin keeps no per-instance resources.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception
    {

    }

    /**
     * Nothing to release; each call's state lives only in its own local maps.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception
    {

    }

    /**
     * Builds the credentials map passed to the engine, copying each field only when it is present
     * and non-null. With no "version" it returns an empty map, which both callers treat as invalid
     * credentials. For example {version "v2c", community "public"} gives {version v2c, community
     * "public"}.
     */
    private static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> request)
    {
        var result = new HashMap<String, Object>();

        if (request.containsKey("version") && request.get("version") != null)
        {
            // Enum.valueOf needs the exact constant name, so a version string that matches no
            // constant throws IllegalArgumentException, which the caller's try block catches.
            if (TraceOrgSDKConstants.Version.valueOf(request.get("version").toString()) == TraceOrgSDKConstants.Version.v3)
            {
                result.put("version", TraceOrgSDKConstants.Version.v3);

                // For v3, security level 1 copies only the user name. A level other than 1, 2 or 3
                // leaves just the version in the map, which is still non-empty and counts as
                // valid.
                if (request.containsKey("security-level") && request.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(request.get("security-level")) == 1)
                {
                    result.put("security-level", 1);

                    if (request.containsKey("user-name") && request.get("user-name") != null)
                    {
                        result.put("user-name", request.get("user-name"));
                    }
                } else if (request.containsKey("security-level") && request.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(request.get("security-level")) == 2)
                {
                    // Level 2 adds the security name, authentication protocol and authentication
                    // password to the user name.
                    result.put("security-level", 2);

                    if (request.containsKey("user-name") && request.get("user-name") != null)
                    {
                        result.put("user-name", request.get("user-name"));
                    }

                    if (request.containsKey("security-name") && request.get("security-name") != null)
                    {
                        result.put("security-name", request.get("security-name"));
                    }

                    if (request.containsKey("auth-protocol") && request.get("auth-protocol") != null)
                    {
                        result.put("auth-protocol", request.get("auth-protocol"));
                    }

                    if (request.containsKey("auth-password") && request.get("auth-password") != null)
                    {
                        result.put("auth-password", request.get("auth-password"));
                    }
                } else if (request.containsKey("security-level") && request.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(request.get("security-level")) == 3)
                {
                    // Level 3 copies everything level 2 does, plus the private password and
                    // privacy protocol.
                    result.put("security-level", 3);

                    if (request.containsKey("user-name") && request.get("user-name") != null)
                    {
                        result.put("user-name", request.get("user-name"));
                    }
                    if (request.containsKey("security-name") && request.get("security-name") != null)
                    {
                        result.put("security-name", request.get("security-name"));
                    }
                    if (request.containsKey("auth-password") && request.get("auth-password") != null)
                    {
                        result.put("auth-password", request.get("auth-password"));
                    }

                    if (request.containsKey("private-password") && request.get("private-password") != null)
                    {
                        result.put("private-password", request.get("private-password"));
                    }
                    if (request.containsKey("auth-protocol") && request.get("auth-protocol") != null)
                    {
                        result.put("auth-protocol", request.get("auth-protocol"));
                    }
                    if (request.containsKey("privacy-protocol") && request.get("privacy-protocol") != null)
                    {
                        result.put("privacy-protocol", request.get("privacy-protocol"));
                    }
                }
            } else
            {
                // Any version other than v3 starts as v1 and is raised only when the request says
                // v2c. In both cases the community string is the only secret copied.
                result.put("version", TraceOrgSDKConstants.Version.v1);
                if (TraceOrgSDKConstants.Version.valueOf(request.get("version").toString()) == TraceOrgSDKConstants.Version.v2c)
                {
                    result.put("version", TraceOrgSDKConstants.Version.v2c);
                }
                if (request.containsKey("community") && request.get("community") != null)
                {
                    result.put("community", request.get("community"));
                }
            }
        }
        return result;
    }
}
