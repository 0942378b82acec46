/*
 * Discovers and polls an SNMP-managed gateway through an external Python engine, turning its raw
 * output into named metrics. discover checks reachability, builds SNMP credentials and asks the
 * engine to read one test OID. collect attaches the scalar, queue, storage and interface OID maps,
 * runs the engine and post-processes the output. parse applies the same post-processing to a
 * result already placed in the context. It also stores the device uptime in the static
 * monitor_uptimes map, which getInterfaceMetrics later reads for 32-bit rate calculations. Rates
 * come from TraceOrgRedisClientUtil keyed by monitor id, direction and interface index, and
 * monitor_utilization keeps per-interface utilization between calls.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class has no instance fields; all state lives in static maps, so every instance and every
 * thread polling any monitor shares the same uptime and utilization records.
 */
public class TraceOrgSymantecEmailGatewayMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSymantecEmailGatewayMetricCollectorPlugin.class, "Symantec Email Gateway Metric Collector");

	/**
	 * Maps the integer monitor id from the context key "monitor_id" to the last "Uptime (Seconds)"
	 * value. Only parse writes it, and getInterfaceMetrics reads it as the uptime argument for
	 * 32-bit counter rates. A concurrent map is used because the map is static and collections for
	 * different monitors can run at once.
	 */
	private static final ConcurrentHashMap<Integer, Long> monitor_uptimes = new ConcurrentHashMap<>();
	/**
	 * Keyed by "<monitor_id>_<interface index>" as strings, each value holds the last IN, OUT and
	 * overall utilization percentages for that interface. getInterfaceMetrics creates an empty
	 * entry the first time it sees an index and overwrites its values whenever utilization is
	 * computed; nothing in this class removes entries.
	 */
	private static final ConcurrentHashMap<String, HashMap<String, Long>> monitor_utilization = new ConcurrentHashMap<>();

	/**
	 * No setup is performed, so discover, collect and parse don't depend on init having been
	 * called first.
	 */
	@Override
	public void init(HashMap<String, Object> context) throws Exception {

		// Nothing To implement
	}

	/**
	 * Returns a map in which "Status" (a short) is 0 by default, 1 once reachability passes and 4
	 * when the ping fails. A separate lowercase "status" key of "success" or "failed" is set only
	 * when the engine was actually called. When host or port is missing from the plugin context,
	 * the map holds only Status 0 and no error code.
	 */
	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {

		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		result.put("Status", (short) 0);
		String host = null;
		// SNMP's default port; in practice it is always replaced, because the block that uses it
		// only runs when a port is supplied.
		int port = 161;
		if (context != null) {
			// The SDK's plugin settings (host, port, SNMP version and secrets) live in a nested
			// map under "plugin-context"; when it is absent, nothing is attempted and Status stays
			// 0.
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					_logger.debug("discovery request:" + host);
					// Both host and port must be present; otherwise the request is skipped
					// silently without an error code.
					if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						}

						// The reachability test only runs when "ping-check-required" is exactly
						// "yes"; otherwise status stays true and an unreachable host still goes on
						// to the SNMP attempt.
						if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
							if ((context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}

						if (status) {

							// Status becomes 1 before credentials are checked, so a reachable host
							// with unusable credentials still reports Status 1 together with an
							// error code.
							result.put("Status", (short) 1);
							// The map is empty only when no SNMP version is configured; a
							// configured version always yields at least a "version" entry, so this
							// check catches just a missing version.
							HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
							if (!credentials.isEmpty()) {
								// Retry count and timeout default to 2 and 2000 when the caller
								// gives none. Defaults are stored as Integer, while values copied
								// from the context pass through getLongValue.
								if (context.get("metric-collect-attempt") != null) {
									pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
								} else {
									pluginContext.put("metric-collect-attempt", 2);
								}

								if (context.get("metric-collect-timeout") != null) {
									pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
								} else {
									pluginContext.put("metric-collect-timeout", 2000);
								}

								// The resolved port is written back so the engine sees the same
								// value, even when the context held it as a string.
								pluginContext.put("port", port);
								pluginContext.put("credentials", credentials);


								// This is the same OID that queuedOids maps to the "Queue" column,
								// so a successful discovery means the engine could read that queue
								// table column.
								pluginContext.put("discovery-test-oid", ".1.3.6.1.4.1.393.200.130.2.2.1.1.2");

								// The augmented plugin context is put back into the outer context
								// so the engine receives every key added above, whether or not
								// getMapValue returned the original map instance.
								context.put("plugin-context", pluginContext);

								// Only whether the returned string is null matters; its contents
								// are not inspected, and the reported node is built from the host
								// alone.
								String output = TraceOrgPythonEngineUtil.discover(context);
								if (output != null) {
									result.put("status", "success");
									List<String> nodes = new ArrayList<>();

									// A single node is reported, formatted as "host:<resolved
									// name>,ip:<resolved address>".
									nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));

									result.put("result", nodes);

								} else {
									result.put("status", "failed");
									result.put("error-code", "Failed to discover " + host);
								}

							} else {
								_logger.warn("no valid credentials found:" + host);
								result.put("error-code", String.format("Invalid Credentials [%s]", host));
							}
						} else {
							result.put("error-code", String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					}
				} catch (Exception exception) {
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
	 * Returns null when the plugin context, host, port or version is missing, or when the engine
	 * returns nothing. Otherwise it returns the engine's scalar metrics map, modified in place, or
	 * a new map when scalars are absent. Exceptions are logged and whatever metrics map exists at
	 * that point is returned, so a partly filled map is possible.
	 */
	@Override
	public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
		HashMap<String, Object> metrics = null;
		int port = 161;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				try {
					if (pluginContext.get("host") != null && pluginContext.get("port") != null) {

						String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						}
						HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
						if (!credentials.isEmpty()) {
							// Same retry and timeout defaults as discover, so the engine always
							// receives both keys.
							if (context.get("metric-collect-attempt") != null) {
								pluginContext.put("metric-collect-attempt", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
							} else {
								pluginContext.put("metric-collect-attempt", 2);
							}

							if (context.get("metric-collect-timeout") != null) {
								pluginContext.put("metric-collect-timeout", TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
							} else {
								pluginContext.put("metric-collect-timeout", 2000);
							}
							pluginContext.put("port", port);
							pluginContext.put("credentials", credentials);

							// The scalar OID-to-name map; the engine output uses these names,
							// which the uptime and CPU handling below depends on.
							pluginContext.put("metrics", getOIDDetails());


							// Queue and storage table column maps are sent under "queue-oids" and
							// "storage-oids", the same keys this method later reads from the
							// engine output.
							HashMap<String, Object> deviceMetrics = new HashMap<>();

							deviceMetrics.put("queue-oids", queuedOids());

							deviceMetrics.put("storage-oids", storageOids());

							pluginContext.put("table-metrics", deviceMetrics);

							// Both interface maps are always sent; the engine reports in
							// "64-bit-counter" which one applied, and that flag then controls
							// speed scaling and rate functions in getInterfaceMetrics.
							pluginContext.put("interface-static", getInterface32BitsOIDs());

							pluginContext.put("interface-dynamic", getInterface64BitsOIDs());

							// This is the same OID the 64-bit interface map uses for
							// "received-octets".
							pluginContext.put("test-64-bit-oid", ".1.3.6.1.2.1.31.1.1.1.6");

							context.put("plugin-context", pluginContext);
							HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);
							if (outputs != null && outputs.size() > 0) {

								if (outputs.containsKey("scalar_metrics")) {
									// The engine's scalar map becomes the result map itself, so
									// the derived keys below are added to the engine's own object.
									metrics = (HashMap<String, Object>) outputs.get("scalar_metrics");
								}

								if (metrics != null && metrics.size() > 0) {
									// Example: "86400 seconds" becomes "86400" after stripping,
									// matches the all-digit pattern, and yields "Uptime" =
									// formatTime(86400) and "Uptime (Seconds)" = 86400. Any
									// non-numeric remainder removes the key instead of leaving
									// text in a numeric metric.
									if (metrics.containsKey("Uptime (Seconds)")) {
										String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
										if (uptime.matches("^[0-9]+$")) {
											metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
											metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(uptime));
										} else {
											metrics.remove("Uptime (Seconds)");
										}
									} else if (metrics.containsKey("Uptime")) {
										if (metrics.get("Uptime") != null && metrics.get("Uptime").toString().length() > 0) {
											String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
											// Colon-separated values are split into days, hours,
											// minutes and seconds; only a four-part split is
											// converted. Example: "2:03:04:05.00" gives 2*86400 +
											// 3*3600 + 4*60 = 183840 seconds, plus the converted
											// last field, with text "2 days 03 hours 04 minutes
											// ..." followed by the seconds part. Zero fields are
											// left out of both the text and the sum.
											if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
												StringBuilder builder = new StringBuilder();
												String[] uptimeValues = uptime.split(":");
												long seconds = 0L;
												if (uptimeValues.length == 4) {
													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
														builder.append(uptimeValues[0]).append(" days ");
														seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0]) * 24 * 3600);
													}

													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
														builder.append(uptimeValues[1]).append(" hours ");
														seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1]) * 3600);
													}
													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
														builder.append(uptimeValues[2]).append(" minutes ");
														seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2]) * 60);
													}

													if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) > 0) {
														builder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
														seconds += TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]);
													}
												}

												// When every field is zero or the split was not four
												// parts, the builder stays empty and the engine's
												// original "Uptime" is kept without adding "Uptime
												// (Seconds)".
												if (builder.length() > 0) {
													metrics.put("Uptime", builder.toString());

													metrics.put("Uptime (Seconds)", seconds);
												}
											} else if (uptime.matches("[0-9]+")) {

												if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
													metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
													metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100)));

												}
											} else {
												// An uptime in any other format is dropped rather
												// than passed on unparsed.
												metrics.remove("Uptime");
											}
										}
									}

									// Overall CPU is derived from the idle share: an idle value of
									// 93 gives "CPU (%)" = 7.
									if (metrics.containsKey("Idle CPU (%)")) {
										metrics.put("CPU (%)", (100 - TraceOrgSDKUtil.getLongValue(metrics.get("Idle CPU (%)"))));
									}
								}

								// Guarantees a map for the interface, queue, storage and ping
								// results when the engine returned no scalar section.
								if (metrics == null) {
									metrics = new HashMap<>();
								}

								if (outputs.containsKey("interface_oid_result")) {

									if (outputs.get("interface_oid_result") != null) {
										List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) outputs.get("interface_oid_result");
										_logger.debug(interfaces);
										short is64BitCounter = 0;
										HashMap<String, Object> monitorInterfacesSpeed = null;
										// Optional per-monitor speed overrides, keyed by interface
										// name, which take precedence over both measured and
										// pattern-based speeds.
										if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
											monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
										}
										// Only the value 1 selects 64-bit handling; a missing flag
										// or any other value means 32-bit counters.
										if (outputs.containsKey("64-bit-counter") && outputs.get("64-bit-counter") != null) {
											is64BitCounter = TraceOrgSDKUtil.getShortValue(outputs.get("64-bit-counter"));
										}
										metrics.put("64 Bit Counter", is64BitCounter == 1 ? "yes" : "no");
										// Unused ports are excluded unless "monitor-unused-port"
										// is present and has a value other than "no"
										// (case-insensitive).
										if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
											if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")) {
												metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, monitorInterfacesSpeed));
											} else {
												metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, true, monitorInterfacesSpeed));
											}
										} else {
											metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, monitorInterfacesSpeed));
										}
									}
								}

								if (outputs.containsKey("queue-oids")) {
									// Queue rows are passed through exactly as the engine returned
									// them.
									metrics.put("Queues", outputs.get("queue-oids"));
								}

								if (outputs.containsKey("storage-oids")) {
									if (outputs.get("storage-oids") != null) {
										List<HashMap<String, Object>> diskVolumeMetrics = (List<HashMap<String, Object>>) outputs.get("storage-oids");
										setDiskVolumeMetrics(diskVolumeMetrics, metrics);
									}
								}

								// Ping details are merged last, so any key they share with SNMP
								// metrics replaces the SNMP value; this runs only when the engine
								// returned output.
								if ((context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))) {
									metrics.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
								} else {
									metrics.putAll(TraceOrgNetworkUtil.getPingDetails(host));
								}
							}

							if (metrics != null && metrics.size() > 0) {
								_logger.debug(String.format("metric details of %s : %s", host, metrics.toString()));
							}
						}
					}
				} catch (Exception exception) {
					_logger.error(exception);
				}
			}
		}
		return metrics;
	}

	/**
	 * Maps each scalar OID to the metric name used in the returned map. The names "Uptime
	 * (Seconds)" and "Idle CPU (%)" are the ones collect and parse post-process, so renaming them
	 * disables uptime formatting and the derived "CPU (%)".
	 */
	private HashMap<String, String> getOIDDetails() {
		HashMap<String, String> result = new HashMap<>();

		result.put(".1.3.6.1.2.1.1.1.0", "System Description");
		result.put(".1.3.6.1.6.3.10.2.1.3.0", "Uptime (Seconds)");
		result.put(".1.3.6.1.2.1.1.5.0", "System Name");
		result.put(".1.3.6.1.2.1.1.6.0", "System Location");
		result.put(".1.3.6.1.4.1.2021.11.10.0", "System CPU (%)");
		result.put(".1.3.6.1.4.1.2021.11.11.0", "Idle CPU (%)");
		result.put(".1.3.6.1.4.1.2021.11.9.0", "User CPU (%)");
		result.put(".1.3.6.1.2.1.25.1.5.0", "Connected Users");
		result.put(".1.3.6.1.2.1.25.1.6.0", "Running Processes");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.1.1.0", "Blower Fan Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.1.2.0", "Memory Fan Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.1.3.0", "PCI Fan Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.1.4.0", "Temperature Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.1.5.0", "CPU Temperature Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.2.1.0", "Power Supply Redundancy Status");
		result.put(".1.3.6.1.4.1.393.200.130.2.1.2.2.0", "Fan Redundancy Status");
		result.put(".1.3.6.1.4.1.3582.4.1.4.1.6.2.1.16.1.0", "MegaRaid Temperature Status");

		return result;
	}

	/**
	 * Columns of the queue table; the "Queue" column's OID doubles as the discovery test OID.
	 */
	private HashMap<String, String> queuedOids() {
		HashMap<String, String> result = new HashMap<>();

		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.8", "Queue Queued Messages");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.7", "Queue Size (MB)");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.3", "Queue Connections");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.5", "Queue Deferred Messages");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.6", "Queue Messages/Sec");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.4", "Queue Data (Kbps)");
		result.put(".1.3.6.1.4.1.393.200.130.2.2.1.1.2", "Queue");

		return result;

	}

	/**
	 * Columns of the storage table; setDiskVolumeMetrics reads these exact names from each
	 * returned row.
	 */
	private HashMap<String, String> storageOids() {
		HashMap<String, String> result = new HashMap<>();

		result.put(".1.3.6.1.2.1.25.2.3.1.3", "Storage");//string
		result.put(".1.3.6.1.2.1.25.2.3.1.4", "Storage Allocation");//numeric
		result.put(".1.3.6.1.2.1.25.2.3.1.5", "Storage Size");//numeric
		result.put(".1.3.6.1.2.1.25.2.3.1.6", "Storage Used");//numeric

		return result;
	}

	/**
	 * Splits storage rows into memory entries and disk volumes, converting sizes to MB as units *
	 * allocation / 1048576. Example: size 2,000,000 with allocation 4096 gives 8,192,000,000 /
	 * 1,048,576 = 7812 MB after integer division. Memory results become flat keys in metrics,
	 * while disks become a "Disk Volumes" list plus totals.
	 */
	private void setDiskVolumeMetrics(List<HashMap<String, Object>> diskVolumeMetrics, HashMap<String, Object> metrics) {
		List<HashMap<String, Object>> diskDetails = new ArrayList<>();

		long usedDisk = 0;
		long freeDisk = 0;
		long diskCapacity = 0;

		long diskUtilization = 0;
		try {
			// Every row must have a non-null "Storage" value; a null ends the loop through the
			// catch below, and the disk totals are then never written.
			for (HashMap<String, Object> diskMemoryDetail : diskVolumeMetrics) {
				// The match is case-sensitive: lowercase "memory" or capitalised "Swap" route a
				// row to the memory branch.
				if (diskMemoryDetail.get("Storage").toString().contains("memory") || diskMemoryDetail.get("Storage").toString().contains("Swap")) {
					String memory = TraceOrgSDKUtil.getStringValue(diskMemoryDetail.get("Storage")).split(" ")[0].trim();
					// Only these four leading words produce keys, such as "Physical Memory (MB)"
					// or "Used Swap Memory (MB)"; other memory rows are ignored.
					if ((memory.equalsIgnoreCase("Physical") || memory.equalsIgnoreCase("Virtual") || memory.equalsIgnoreCase("Cached") || memory.equalsIgnoreCase("Swap"))) {

						long totalSize = (TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Size")) * TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Allocation")) / (1024 * 1024));
						long totalUsage = (TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Used")) * TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Allocation")) / (1024 * 1024));
						long totalUsagePer = 0;
						if (totalSize > 0) {
							// Integer percentage: 3000 used of 8000 MB gives 37.
							totalUsagePer = (totalUsage * 100) / totalSize;
						}
						if (totalSize == 0 && totalUsage == 0) {
							totalUsagePer = 0;
						}
						metrics.put(memory + " Memory (MB)", totalSize);
						metrics.put("Used " + memory + " Memory (MB)", totalUsage);
						metrics.put("Free " + memory + " Memory (MB)", (totalSize - totalUsage));
						metrics.put(memory + " Memory (%)", totalUsagePer);
					}
				} else {
					String disk = TraceOrgSDKUtil.getStringValue(diskMemoryDetail.get("Storage")).trim();
					// The root volume "/" and any name containing capitalised "Memory" are
					// skipped, so they add nothing to the disk totals.
					if (!disk.equalsIgnoreCase("/") && !disk.contains("Memory")) {
						HashMap<String, Object> diskInfoDetails = new HashMap<>();

						long totalSize = TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Size")) * TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Allocation")) / (1024 * 1024);
						long totalUsage = TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Used")) * TraceOrgSDKUtil.getLongValue(diskMemoryDetail.get("Storage Allocation")) / (1024 * 1024);

						long utilization = 0;
						if (totalSize > 0) {
							utilization = totalUsage * 100 / totalSize;
						}
						if (totalSize == 0 && totalUsage == 0) {
							utilization = 0;
						}
						diskInfoDetails.put("Disk Volume", disk);
						diskInfoDetails.put("Disk Volume Capacity (MB)", totalSize);
						diskInfoDetails.put("Disk Volume Used (MB)", totalUsage);
						diskInfoDetails.put("Disk Volume Free (MB)", totalSize - totalUsage);
						diskInfoDetails.put("Disk Volume Utilization (%)", utilization);

						// Totals accumulate across all kept volumes; the running sum of per-volume
						// percentages is replaced below by a percentage of the totals.
						diskCapacity += totalSize;
						usedDisk += totalUsage;
						freeDisk += (totalSize - totalUsage);
						diskUtilization += utilization;

						diskDetails.add(diskInfoDetails);
					}
				}
			}

			// Aggregates are written only when at least one volume was kept and some space is
			// used. Example: volumes of 1000 MB (250 used) and 3000 MB (1250 used) give capacity
			// 4000, used 1500 and "Disk (%)" 37.
			if (diskCapacity > 0 && usedDisk != 0 && diskDetails.size() > 0) {
				diskUtilization = usedDisk * 100 / diskCapacity;
				metrics.put("Disk Capacity (MB)", diskCapacity);
				metrics.put("Used Disk (MB)", usedDisk);
				metrics.put("Free Disk (MB)", freeDisk);
				metrics.put("Disk (%)", diskUtilization);
				metrics.put("Disk Volumes", diskDetails);
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Holds no resources, so nothing needs releasing.
	 */
	@Override
	public void destroy(HashMap<String, Object> context) throws Exception {

		// Nothing to implement
	}

	/**
	 * Interface columns for 32-bit devices. The names match the 64-bit map, so getInterfaceMetrics
	 * reads one row shape either way. Here "interface-speed" comes from an OID whose value
	 * getInterfaceMetrics divides by 1,000,000 to get Mbps.
	 */
	private HashMap<String, String> getInterface32BitsOIDs() {
		HashMap<String, String> result = new HashMap<>();

		result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");//integer
		result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");//string
		result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");//int
		result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
		result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
		result.put(".1.3.6.1.2.1.2.2.1.5", "interface-speed");
		result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
		result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status"); //up,down,testing
		result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
		result.put(".1.3.6.1.2.1.2.2.1.10", "received-octets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.11", "interface-in-packets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
		result.put(".1.3.6.1.2.1.2.2.1.16", "sent-octets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.17", "interface-out-packets");
		result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");//static data
		return result;
	}

	/**
	 * The 64-bit variant swaps in other OIDs for speed, octets and packet counts. Discard and
	 * error counters stay the same as in the 32-bit map. Speeds from this map are used as Mbps
	 * without scaling.
	 */
	private HashMap<String, String> getInterface64BitsOIDs() {
		HashMap<String, String> result = new HashMap<>();

		result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");//integer
		result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");//string
		result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");//int
		result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
		result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
		result.put(".1.3.6.1.2.1.31.1.1.1.15", "interface-speed");//static data
		result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
		result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status"); //up,down,testing
		result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
		result.put(".1.3.6.1.2.1.31.1.1.1.6", "received-octets");//64 bit counter
		result.put(".1.3.6.1.2.1.31.1.1.1.7", "interface-in-packets");//64 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
		result.put(".1.3.6.1.2.1.31.1.1.1.10", "sent-octets");//64 bit counter
		result.put(".1.3.6.1.2.1.31.1.1.1.11", "interface-out-packets");//64 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");//32 bit counter
		result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");//static data
		return result;
	}

	/**
	 * Copies only non-null SNMP fields into a new map, so absent settings are missing keys rather
	 * than null values. For v3, security level 1 adds user-name; level 2 adds security-name,
	 * auth-protocol and auth-password; level 3 also adds private-password and privacy-protocol.
	 * Any other level yields just the version. Without a version, the map is empty.
	 */
	private static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
		HashMap<String, Object> credentials = new HashMap<>();

		if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
			// The version string must name a Version constant; Version.valueOf throws for anything
			// else, and both callers report that throw as invalid credentials.
			if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v3) {
				credentials.put("version",TraceOrgSDKConstants.Version.v3);
				if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {

					credentials.put("security-level", 1);
					if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
						credentials.put("user-name", pluginContext.get("user-name"));
					}

				} else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
					credentials.put("security-level", 2);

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
				} else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null && TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 3) {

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
			} else {//version 1 or 2
				// Starts as v1 and is replaced with v2c when that is the configured version; only
				// the community string is carried for these versions.
				credentials.put("version",TraceOrgSDKConstants.Version.v1);

				if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString()) == TraceOrgSDKConstants.Version.v2c) {
					credentials.put("version",TraceOrgSDKConstants.Version.v2c);
				}

				if (pluginContext.containsKey("community") && pluginContext.get("community") != null) {
					credentials.put("community", pluginContext.get("community"));
				}
			}
		}
		return credentials;
	}

	/**
	 * Gathers speed patterns for this host from the context's "interface-speed" list. Each list
	 * element maps host names to lists of pattern-to-speed maps, and all maps for the host are
	 * merged. On a duplicate pattern, the later map wins. It returns an empty map, never null,
	 * when nothing applies or the cast fails.
	 */
	private static HashMap<String, Object> getInterfaceSpeedContext(HashMap<String, Object> context) {

		HashMap<String, Object> result = new HashMap<>();
		try {
			if (context != null) {
				HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				if (pluginContext != null) {
					String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					// The empty-string comparison lets callers pass "" to mean no speed
					// configuration without triggering the list cast.
					if (host != null && context.get("interface-speed") != null && !TraceOrgSDKUtil.getStringValue(context.get("interface-speed")).equalsIgnoreCase("")) {
						List<HashMap<String, List<HashMap<String, Object>>>> deviceSpeedContexts = (List<HashMap<String, List<HashMap<String, Object>>>>) context.get("interface-speed");

						if (deviceSpeedContexts.size() > 0) {
							deviceSpeedContexts.forEach(speedContext -> {
								if (speedContext.containsKey(host) && speedContext.get(host) != null) {
									List<HashMap<String, Object>> speeds = speedContext.get(host);
									if (speeds != null && speeds.size() > 0) {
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
	 * Matches value case-insensitively against each pattern: "*X" matches a suffix, "X*" a prefix,
	 * "*X*" a substring and a key without stars the whole value. It returns the speed of the last
	 * matching key visited, or the passed speed when none match. HashMap key order is unspecified,
	 * so overlapping patterns have no fixed priority. Example: key "eth*" with value 1000 turns
	 * "Eth0" into 1000.
	 */
	private static long getInterfaceSpeed(String value, long speed, HashMap<String, Object> interfaceSpeedContext) {
		// A one-element array lets the lambda update the result, which a plain local variable
		// would not allow.
		long[] result = new long[]{speed};

		interfaceSpeedContext.keySet().forEach(key -> {
			if (key.startsWith("*") && !key.endsWith("*")) { // *X
				if (value.toLowerCase().endsWith(key.toLowerCase().substring(1))) {
					result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
				}
			} else if (!key.startsWith("*") && key.endsWith("*")) {// X*
				if (value.toLowerCase().startsWith(key.toLowerCase().substring(0, key.length() - 1))) {
					result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
				}
			} else if (key.startsWith("*") && key.endsWith("*")) {// *X*
				if (value.toLowerCase().contains(key.toLowerCase().substring(1, key.length() - 1))) {
					result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
				}
			} else if (!key.startsWith("*") && !key.endsWith("*")) {// star(*) not available
				if (value.equalsIgnoreCase(key)) {
					result[0] = TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key));
				}
			}
		});
		return result[0];
	}

	/**
	 * Builds one output row per interface table row, then keeps it or drops it by validity and
	 * usage. Each row runs in its own try, so one malformed row is logged and skipped without
	 * losing the others. The flag arrays are reset per row and exist only so the lambda can assign
	 * them.
	 */
	private static List<HashMap<String, Object>> getInterfaceMetrics(HashMap<String, Object> context, List<HashMap<String, Object>> interfaces, short is64BitCounter, boolean monitorUnusedPort, HashMap<String, Object> monitorInterfacesSpeed) {

		List<HashMap<String, Object>> rows = new ArrayList<>();
		try {
			HashMap<String, Object> interfaceSpeedContext = getInterfaceSpeedContext(context);
			boolean[] isInterfaceValid = new boolean[]{true};
			boolean[] isUnusedInterface = new boolean[]{false};
			if (interfaces != null && interfaces.size() > 0) {

				interfaces.forEach(tableRow -> {
					try {
						isInterfaceValid[0] = Boolean.TRUE;
						isUnusedInterface[0] = Boolean.FALSE;
						HashMap<String, Object> row = new HashMap<>();

						// The name comes from "interface", falling back to "interface-description"
						// and then to "interface-index-<index>"; a row with none of these produces
						// no output.
						String interfaceName = null;
						String interfaceIndex = null;
						if (tableRow.get("interface") != null) {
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
							row.put("Interface", interfaceName.replace("\"", ""));


							if (tableRow.get("interface-index") != null) {
								interfaceIndex = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-index"));
								row.put("Interface Index", tableRow.get("interface-index"));

								// Seeds the utilization record for this monitor and index; the
								// utilization step later reads this entry and relies on it already
								// existing.
								monitor_utilization.putIfAbsent(TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_" + interfaceIndex, new HashMap<>());
							}

							if (tableRow.get("interface-alias") != null) {
								row.put("Interface Alias", tableRow.get("interface-alias").toString().replace("\"", ""));
							}

							if (tableRow.get("interface-type") != null) {
								row.put("Interface Type", tableRow.get("interface-type"));
							}

							if (tableRow.get("interface-ip-address") != null) {
								row.put("Interface IP Address", tableRow.get("interface-ip-address"));
							}

							// Formats the last-change time like uptime. Example: parts "0", "01",
							// "30", "00.00" give "01 hours 30 minutes ", with a seconds part only
							// when the last field converts above 0. Other shapes, or all-zero
							// fields, keep the raw value.
							if (tableRow.get("interface-last-change") != null) {
								StringBuilder lastChangeTime = new StringBuilder();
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


							// Numeric admin states are translated by getInterfaceAdminStatus,
							// while textual states are kept as given.
							if (tableRow.get("interface-admin-status") != null) {
								String adminStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-admin-status")).trim();
								if (adminStatus.matches("[0-9]+")) {
									row.put("Interface Admin Status", getInterfaceAdminStatus(TraceOrgSDKUtil.getShortValue(adminStatus)));
								} else {
									row.put("Interface Admin Status", adminStatus);
								}
							}

							if (tableRow.get("interface-operational-status") != null) {

								String operationalStatus = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-operational-status")).trim();
								if (operationalStatus.matches("[0-9]+")) {
									row.put("Interface Operational Status", getInterfaceOperationalStatus(TraceOrgSDKUtil.getShortValue(operationalStatus)));
								} else {
									row.put("Interface Operational Status", operationalStatus);
								}

								// An operationally down interface starts out marked unused, but
								// the flag is cleared again below if both octet counters are
								// positive.
								if (TraceOrgSDKUtil.getStringValue(row.get("Interface Operational Status")).equalsIgnoreCase("down")) {
									isUnusedInterface[0] = Boolean.TRUE;
								}
							}

							if (tableRow.get("interface-address") != null) {
								row.put("Interface Address", tableRow.get("interface-address"));
								// Each reported hardware address is also recorded against this
								// device's monitors.
								updateMACAddress(tableRow.get("interface-address").toString(), context);
							}

							if (tableRow.get("interface-speed") != null) {
								long value = 0;
								// 64-bit speeds are already in Mbps, while 32-bit speeds are
								// divided: 100,000,000 gives 100. A 32-bit speed below 1,000,000
								// becomes 0, which adds no speed key, so no utilization is
								// computed for that row.
								if (is64BitCounter == 1) {
									value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed"));
								} else {
									value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed")) / (1000000L);
								}

								if (value > 0) {
									row.put("Interface Speed (Mbps)", value);

									// Precedence is the per-monitor override first, then speed
									// patterns tried against name, index, description and alias in
									// that order. A pattern counts as matching only if it changes
									// the value, so a pattern equal to the measured speed falls
									// through to the next field.
									if (monitorInterfacesSpeed != null && monitorInterfacesSpeed.containsKey(interfaceName) && monitorInterfacesSpeed.get(interfaceName) != null) {
										row.put("Interface Speed (Mbps)", monitorInterfacesSpeed.get(interfaceName));
									} else if (interfaceSpeedContext != null && interfaceSpeedContext.size() > 0) {
										long calculatedValue = getInterfaceSpeed(interfaceName, value, interfaceSpeedContext);
										if (calculatedValue != value) {
											row.put("Interface Speed (Mbps)", calculatedValue);
										} else {
											calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Index")), value, interfaceSpeedContext);
											if (calculatedValue != value) {
												row.put("Interface Speed (Mbps)", calculatedValue);
											} else if (row.containsKey("Interface Description")) {
												calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Description")), value, interfaceSpeedContext);
												if (calculatedValue != value) {
													row.put("Interface Speed (Mbps)", calculatedValue);
												} else if (row.containsKey("Interface Alias")) {
													calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
													if (calculatedValue != value) {
														row.put("Interface Speed (Mbps)", calculatedValue);
													}
												}
											} else if (row.containsKey("Interface Alias")) {
												calculatedValue = getInterfaceSpeed(TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")), value, interfaceSpeedContext);
												if (calculatedValue != value) {
													row.put("Interface Speed (Mbps)", calculatedValue);
												}
											}
										}
									}
								}
							}

							if (tableRow.get("sent-octets") != null && tableRow.get("received-octets") != null) {
								HashMap<String, Long> interfacePreviousUtilization = new HashMap<>();
								// Both counters must be positive; otherwise the row gets zero
								// placeholders and is treated as unused.
								if (TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets")) > 0 && TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets")) > 0) {
									isUnusedInterface[0] = Boolean.FALSE;
									long calculatedValue = 0;
									// -1 is passed when parse has not yet stored an uptime for
									// this monitor; collect never stores one itself.
									long uptime = -1;
									if (monitor_uptimes.containsKey(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")))) {
										uptime = TraceOrgSDKUtil.getLongValue(monitor_uptimes.get(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id"))));
									}
									if (tableRow.get("received-octets") != null) {
										calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets"));
										long value = calculatedValue;
										long calculatedByteValue;
										if (is64BitCounter == 1) {
											// Rate history is kept per key of the form
											// "<monitor_id>_received-octets_<index>". Separate
											// byte keys and the sent keys below give each monitor,
											// interface and direction its own series. Only the
											// 32-bit functions take the uptime.
											calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue);

											calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
										} else {
											calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_received-octets_" + interfaceIndex, calculatedValue, uptime);
											calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_received-bytes_" + interfaceIndex, value);
										}
										if (calculatedValue > 0) {
											// The octet rate is multiplied by 8, so 125,000
											// becomes 1,000,000 bps. Utilization divides bps*100
											// by the speed in bits: 1,000,000 on a 100 Mbps link
											// gives 100,000,000 / 100,000,000 = 1%.
											row.put("Interface IN Traffic (bps)", calculatedValue * 8);
											row.put("Interface IN Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
											if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {

												value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
												value *= (1000000);

												row.put("Interface IN Utilization (%)", (TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) * 100) / value)));
												interfacePreviousUtilization.put("Interface IN Utilization (%)", (TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) * 100) / value)));
											}
										}
										if (calculatedByteValue > 0) {
											row.put("Interface IN Traffic (Bytes)", calculatedByteValue);
										}
									}
									if (tableRow.get("sent-octets") != null) {
										calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets"));

										long value = calculatedValue;

										long calculatedByteValue;
										if (is64BitCounter == 1) {
											calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue);
											calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
										} else {
											calculatedValue = TraceOrgRedisClientUtil.calculateRate(context.get("monitor_id") + "_sent-octets_" + interfaceIndex, calculatedValue, uptime);
											calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);

										}
										if (calculatedValue > 0) {
											row.put("Interface OUT Traffic (bps)", calculatedValue * 8);
											row.put("Interface OUT Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(value));
											// Totals combine the IN values computed above with
											// these OUT values, so IN must be processed before
											// OUT.
											row.put("Interface Traffic Volume (Bytes)", TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic Volume (Bytes)")) + TraceOrgSDKUtil.convertToLongValue(value));
											row.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (bps)")) + TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")));

											if (row.containsKey("Interface Speed (Mbps)") && row.get("Interface Speed (Mbps)") != null) {
												value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
												value *= (1000000);
												row.put("Interface OUT Utilization (%)", (TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")) * 100) / value)));

												interfacePreviousUtilization.put("Interface OUT Utilization (%)", (TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Traffic (bps)")) * 100) / value)));


												// Overall utilization is the integer mean of IN and
												// OUT: 30% and 50% give 40%. A mean above 100 marks
												// the row invalid, which keeps it out of the result.
												long interfaceUtilization = TraceOrgSDKUtil.convertToLongValue((TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Utilization (%)")) + TraceOrgSDKUtil.convertToLongValue(row.get("Interface OUT Utilization (%)"))) / 2);
												if (interfaceUtilization > 100) {
													isInterfaceValid[0] = false;
												}
												row.put("Interface Utilization (%)", interfaceUtilization);
												interfacePreviousUtilization.put("Interface Utilization (%)", interfaceUtilization);

												// The current percentages are saved in the shared
												// record before that record is copied back into the
												// row for over-100 readings.
												monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_" + interfaceIndex).putAll(interfacePreviousUtilization);

												if (interfaceUtilization > 100) {
													row.putAll(monitor_utilization.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_" + interfaceIndex));
												}

												// The row is dropped when combined traffic exceeds
												// link speed: 110,000,000 bps on a 100 Mbps link
												// fails.
												if (value < TraceOrgSDKUtil.convertToLongValue(row.get("Interface Traffic (bps)"))) {
													isInterfaceValid[0] = false;
												}

											}
										}
										if (calculatedByteValue > 0) {
											row.put("Interface OUT Traffic (Bytes)", calculatedByteValue);
										}

										if (row.containsKey("Interface IN Traffic (Bytes)")) {
											row.put("Interface Traffic (Bytes)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Traffic (Bytes)")) + calculatedByteValue));
										}
									}
									if (tableRow.get("received-error-packets") != null && tableRow.get("sent-discard-packets") != null && tableRow.get("sent-error-packets") != null && tableRow.get("received-discard-packets") != null) {

										// Loss percentage uses discards plus errors over all
										// packets: discards 3+2 and errors 1+4 with 400+600
										// packets give 10*100/1000 = 1%.
										long value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-discard-packets")) + TraceOrgSDKUtil.getLongValue(tableRow.get("received-discard-packets"));
										row.put("Interface Packet Discards", value);
										calculatedValue = value;

										value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-error-packets")) + TraceOrgSDKUtil.getLongValue(tableRow.get("received-error-packets"));
										row.put("Interface Packet Errors", value);
										calculatedValue += value;
									}
									if (tableRow.get("interface-out-packets") != null && tableRow.get("interface-in-packets") != null) {

										row.put("Interface OUT Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-out-packets")));
										row.put("Interface IN Packets", TraceOrgSDKUtil.convertToLongValue(tableRow.get("interface-in-packets")));

										long value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-out-packets"));
										value += TraceOrgSDKUtil.getLongValue(tableRow.get("interface-in-packets"));
										row.put("Interface Packets", value);

										if (value > 0) {
											row.put("Interface Packet Lost (%)", TraceOrgSDKUtil.convertToLongValue(calculatedValue * 100 / value));
										}
									}
								} else {

									// Zero placeholders keep every traffic and packet key present
									// for rows without counter activity.
									isUnusedInterface[0] = Boolean.TRUE;
									initInterfaceMetrics(row);
								}
							} else {

								isUnusedInterface[0] = Boolean.TRUE;
								initInterfaceMetrics(row);
							}

							// Invalid rows are never kept. With monitorUnusedPort set, every valid
							// row is kept; otherwise a row must be in use and have admin status
							// "up", so rows lacking an admin status are dropped.
							if (isInterfaceValid[0]) {
								if (monitorUnusedPort) {
									rows.add(row);
								} else {
									if (!isUnusedInterface[0]) {

										if (row.containsKey("Interface Admin Status") && row.get("Interface Admin Status") != null) {

											if (TraceOrgSDKUtil.getStringValue(row.get("Interface Admin Status")).equalsIgnoreCase("up")) {
												rows.add(row);
											}
										}
									}
								}
							}
						}
					} catch (Exception exception1) {
						_logger.error(exception1);
					}
				});
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return rows;
	}

	/**
	 * 1 maps to "up", 2 to "down" and every other number to "testing".
	 */
	private static String getInterfaceAdminStatus(short status) {
		return status == 1 ? "up" : status == 2 ? "down" : "testing";
	}

	/**
	 * Codes 1 to 6 map to named states; any other code yields "unknown".
	 */
	private static String getInterfaceOperationalStatus(short status) {
		String result = "unknown";
		switch (status) {
			case 1:
				result = "up";
				break;
			case 2:
				result = "down";
				break;
			case 3:
				result = "testing";
				break;
			case 4:
				result = "unknown";
				break;
			case 5:
				result = "dormant";
				break;
			case 6:
				result = "notPresent";
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Reads the device address from the plugin context's "ip" key; a missing key or failed cast
	 * yields null, which makes updateMACAddress do nothing.
	 */
	private static String getDeviceIPAddress(HashMap<String, Object> context) {
		String result = null;
		try {
			if (context != null && context.size() > 0) {
				if (context.containsKey("plugin-context")) {
					HashMap<String, Object> pluginContext = (HashMap<String, Object>) context.get("plugin-context");
					if (pluginContext != null && pluginContext.containsKey("ip")) {
						result = TraceOrgSDKUtil.getStringValue(pluginContext.get("ip"));
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return result;
	}

	/**
	 * Associates the MAC address with every monitor registered for this device's IP through the
	 * Redis client. Example: monitors {12, 40} produce "12,40" after the trailing comma is
	 * removed, though HashSet order is unspecified. Nothing is written when the IP is unknown or
	 * has no monitors.
	 */
	private static void updateMACAddress(String macAddress, HashMap<String, Object> context) {
		StringBuilder monitorBuilder = new StringBuilder();
		try {
			String ipAddress = getDeviceIPAddress(context);
			if (ipAddress != null && ipAddress.length() > 0) {
				TraceOrgRedisClient redisClient = TraceOrgRedisClientUtil.getRedisClient();
				HashSet<Integer> monitors = redisClient.getMonitors(ipAddress);
				if (monitors != null) {
					monitors.forEach(monitor -> monitorBuilder.append(monitor).append(","));
				}

				if (monitorBuilder.length() > 0) {
					HashMap<String, String> result = new HashMap<>();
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
	 * Uses Integer zeros, whereas computed rows carry Long values, so consumers must accept either
	 * numeric type.
	 */
	private static void initInterfaceMetrics(HashMap<String, Object> interfaceMetrics) {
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
	 * Post-processes an engine result stored under the context's "result" key, using the same
	 * uptime, CPU, storage and interface handling as collect. No port check is applied and no ping
	 * is done. All processing sits inside the scalar-metrics check, so a result without scalar
	 * metrics returns null. An empty result, or one containing "error-code", is returned
	 * unchanged.
	 */
	@Override
	public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {

		HashMap<String, Object> metrics = null;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

			try {
				if (pluginContext != null) {
					if (pluginContext.get("host") != null && context.containsKey("result") && context.get("result") != null) {

						HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");
						if (outputs != null && outputs.size() > 0 && !outputs.containsKey("error-code")) {
							if (outputs.containsKey("scalar_metrics")) {
								metrics = (HashMap<String, Object>) outputs.get("scalar_metrics");
							}

							if (metrics != null && metrics.size() > 0) {
								if (metrics.containsKey("Uptime (Seconds)")) {
									String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds", "").trim();
									if (uptime.matches("^[0-9]+$")) {
										metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
										metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(uptime));
									} else {
										metrics.remove("Uptime (Seconds)");
									}
								} else if (metrics.containsKey("Uptime")) {
									if (metrics.get("Uptime") != null && metrics.get("Uptime").toString().length() > 0) {
										String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime")).replace("seconds", "").trim();
										if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+") || uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
											StringBuilder builder = new StringBuilder();
											String[] uptimeValues = uptime.split(":");
											long seconds = 0L;
											if (uptimeValues.length == 4) {
												if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
													builder.append(uptimeValues[0]).append(" days ");
													seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0]) * 24 * 3600);
												}

												if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
													builder.append(uptimeValues[1]).append(" hours ");
													seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1]) * 3600);
												}
												if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
													builder.append(uptimeValues[2]).append(" minutes ");
													seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2]) * 60);
												}

												if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) > 0) {
													builder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3])).append(" seconds");
													seconds += TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]);
												}
											}

											if (builder.length() > 0) {
												metrics.put("Uptime", builder.toString());

												metrics.put("Uptime (Seconds)", seconds);
											}
										} else if (uptime.matches("[0-9]+")) {
											if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
												metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100));
												metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(uptime) / 100)));

											}
										} else {
											metrics.remove("Uptime");
										}
									}
								}

								if (metrics.containsKey("Idle CPU (%)")) {
									metrics.put("CPU (%)", (100 - TraceOrgSDKUtil.getLongValue(metrics.get("Idle CPU (%)"))));
								}

								// Recording uptime here, before interfaces are processed, lets
								// 32-bit rate calculations in this same call use the fresh value.
								// It also gives later collect calls for this monitor an uptime to
								// use.
								if (metrics.containsKey("Uptime (Seconds)")) {
									monitor_uptimes.put(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")), TraceOrgSDKUtil.getLongValue(metrics.get("Uptime (Seconds)")));
								}

								if (outputs.containsKey("queue-oids")) {
									metrics.put("Queues", outputs.get("queue-oids"));
								}

								if (outputs.containsKey("storage-oids")) {
									if (outputs.get("storage-oids") != null) {
										List<HashMap<String, Object>> diskVolumeMetrics = (List<HashMap<String, Object>>) outputs.get("storage-oids");
										setDiskVolumeMetrics(diskVolumeMetrics, metrics);
									}
								}

								// Interfaces are handled after queues and storage here, the
								// reverse of collect's order, but the keys written do not overlap.
								if (outputs.containsKey("interface_oid_result")) {
									if (outputs.get("interface_oid_result") != null) {
										List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) outputs.get("interface_oid_result");
										_logger.debug(interfaces);
										short is64BitCounter = 0;
										HashMap<String, Object> monitorInterfacesSpeed = null;

										if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
											monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext.get("monitor-interfaces-speed");
										}
										if (outputs.containsKey("64-bit-counter") && outputs.get("64-bit-counter") != null) {
											is64BitCounter = TraceOrgSDKUtil.getShortValue(outputs.get("64-bit-counter"));
										}
										metrics.put("64 Bit Counter", is64BitCounter == 1 ? "yes" : "no");
										if (pluginContext.containsKey("monitor-unused-port") && pluginContext.get("monitor-unused-port") != null) {
											if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port")).equalsIgnoreCase("no")) {
												metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, monitorInterfacesSpeed));
											} else {
												metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, true, monitorInterfacesSpeed));
											}
										} else {
											metrics.put("Interfaces", getInterfaceMetrics(context, interfaces, is64BitCounter, false, monitorInterfacesSpeed));
										}
									}
								}
							}

							if (metrics != null && metrics.size() > 0) {
								_logger.debug(String.format("metrics for (%s) host: (%s)", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
							}
						} else {
							// Error or empty results are returned as-is so the caller still sees
							// the engine's error code.
							metrics = outputs;
						}
					}
				}
			} catch (Exception exception) {
				_logger.error(exception);
			}
		}
		return metrics;
	}

	/**
	 * Exposes the same OID maps that collect sends, under the same keys, without credentials or
	 * any engine call, so external callers can build an engine request themselves.
	 */
	@Override
	public HashMap<String, Object> getData() throws Exception {
		HashMap<String, Object> deviceContext = new HashMap<>();
		try {
			deviceContext.put("metrics", getOIDDetails());
			deviceContext.put("interface-static", getInterface32BitsOIDs());
			deviceContext.put("interface-dynamic", getInterface64BitsOIDs());

			HashMap<String, Object> deviceMetric = new HashMap<>();

			deviceMetric.put("queue-oids", queuedOids());

			deviceMetric.put("storage-oids", storageOids());

			deviceContext.put("table-metrics", deviceMetric);

		} catch (Exception exception) {
			_logger.error(exception);
		}
		return deviceContext;
	}
	
}
