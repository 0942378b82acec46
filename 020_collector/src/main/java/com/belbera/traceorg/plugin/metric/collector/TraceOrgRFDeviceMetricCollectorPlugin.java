/*
 * Polls SNMP devices through a Python engine and turns the raw replies into metric maps for the
 * monitoring platform. discover checks that the host is reachable, builds credentials and asks the
 * engine for the device's system OID. It labels the device type from a YAML table and writes a
 * per-OID signature file when none exists. collect pings the host, attaches the OID tables and any
 * signature file, runs the engine, then normalises uptime, signal, MAC address and per-interface
 * traffic. parse applies the same normalisation to a result already placed in the context. Three
 * static maps hold state shared by every instance: device-type labels filled by init, uptimes
 * stored by parse, and the last interface utilisation values.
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

import org.apache.commons.lang3.StringUtils;

/**
 * Instances keep no fields of their own, so every call shares the static maps below with all other
 * instances and threads.
 */
public class TraceOrgRFDeviceMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {
	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgRFDeviceMetricCollectorPlugin.class,
			"RF Device Metric Collector");
	/**
	 * Maps a collector key, as found in snmp-devices.yml, to the display label used as "Type" in
	 * discovery output. It stays empty until init runs, and until then discover never sets a type.
	 */
	private static final ConcurrentHashMap<String, String> m_deviceTypes = new ConcurrentHashMap<>();
	/**
	 * Last uptime in seconds per monitor id. Only parse writes it; getInterfaceMetrics reads it
	 * for 32-bit counter rates and passes -1 when there is no entry.
	 */
	private static final ConcurrentHashMap<Integer, Long> monitor_uptimes = new ConcurrentHashMap<>();
	/**
	 * Last IN, OUT and total utilisation per "<monitorId>_<interfaceIndex>" key.
	 * getInterfaceMetrics creates an entry once per interface index and refreshes it on every poll
	 * that yields a utilisation.
	 */
	private static final ConcurrentHashMap<String, HashMap<String, Long>> monitor_utilization = new ConcurrentHashMap<>();

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * The separator appended to the base stops a sibling such as "device-signature-old/x.yml" from
	 * passing just because it shares the prefix "device-signature".
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Reads a YAML map from the device-signature folder under the current directory. It returns
	 * null when the file is missing, lies outside that folder or fails to parse; each failure is
	 * logged rather than thrown.
	 */
	private static HashMap<String, Object> loadConfigFile(String fileName) {
		HashMap<String, Object> deviceConf = null;
		try {
			_logger.debug("loading " + fileName);
			File deviceSignatureDir = new File(
					TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-signature");
			File deviceSignatureFile = new File(
					TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-signature"
							+ TraceOrgSDKConstants.PATH_SEPARATOR + fileName);
			// The containment check runs before exists(), so a name such as "../x.yml" is refused
			// with a "not found" warning even when that file exists.
			if (isInsideDirectory(deviceSignatureDir, deviceSignatureFile) && deviceSignatureFile.exists()) {
				YamlReader reader = new YamlReader(new FileReader(deviceSignatureFile));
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
	 * Links a MAC address to every monitor that Redis holds for the device IP, storing the joined
	 * monitor ids under the MAC. getInterfaceMetrics calls it once for each interface row that has
	 * an address, so each such row costs Redis round trips.
	 */
	private static void updateMACAddress(String macAddress, HashMap<String, Object> context) {
		StringBuilder monitorBuilder = new StringBuilder();
		try {
			String ipAddress = getDeviceIPAddress(context);
			if (ipAddress != null && ipAddress.length() > 0) {
				TraceOrgRedisClient redisClient = TraceOrgRedisClientUtil.getRedisClient();
				// A null or empty set leaves the builder empty, and the length check below then
				// skips the update entirely.
				HashSet<Integer> monitors = redisClient.getMonitors(ipAddress);
				if (monitors != null) {
					monitors.forEach(monitor -> monitorBuilder.append(monitor).append(","));
				}
				if (monitorBuilder.length() > 0) {
					HashMap<String, String> result = new HashMap<>();
					// Drops the trailing comma added after the last id. With monitors 7 and 9 the
					// stored value is "7,9" or "9,7", because HashSet iteration order is not
					// defined.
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
	 * Reads "ip" from the nested "plugin-context" map, not "host". It returns null when either map
	 * or key is absent, and also when the cast fails, since that exception is caught and logged.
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
	 * Loads the metric signature that collect sends to the engine as "device-metrics". Unlike
	 * loadConfigFile it closes the reader and logs the loaded content.
	 */
	private static HashMap<String, Object> loadDeviceSignature(String deviceSignatureFileName) {
		HashMap<String, Object> metricDetails = null;
		try {
			_logger.debug("loading " + deviceSignatureFileName);
			// Signature files are named after a system OID with a leading dot, so "1.3.6" and
			// ".1.3.6" both resolve to ".1.3.6.yml". discover writes its file under the dotted
			// form.
			if (!deviceSignatureFileName.startsWith(".")) {
				deviceSignatureFileName = "." + deviceSignatureFileName;
			}
			File deviceSignatureDir = new File(
					TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-signature");
			File deviceSignatureFile = new File(
					TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-signature"
							+ TraceOrgSDKConstants.PATH_SEPARATOR + deviceSignatureFileName);
			if (isInsideDirectory(deviceSignatureDir, deviceSignatureFile) && deviceSignatureFile.exists()) {
				// The try-with-resources closes the file before the map is used. A YAML parse
				// error is caught by the outer handler, and the method then returns null.
				try (FileReader fileReader = new FileReader(deviceSignatureFile)) {
					YamlReader reader = new YamlReader(fileReader);
					metricDetails = reader.read(HashMap.class);
				}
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
	 * Refer SDK documentation (init method)
	 */
	@Override
	public void init(HashMap<String, Object> context) throws Exception {
		// The keys must match the values in snmp-devices.yml, because discover trims that value
		// and looks it up here. A value that is not listed leaves the discovered node without a
		// "Type" field.
		m_deviceTypes.put("router-metric-collector", "Router");
		m_deviceTypes.put("firewall-metric-collector", "Firewall");
		m_deviceTypes.put("load-balancer-metric-collector", "Load Balancer");
		m_deviceTypes.put("printer-metric-collector", "Printer");
		m_deviceTypes.put("switch-metric-collector", "Switch");
		m_deviceTypes.put("ups-metric-collector", "UPS");
		m_deviceTypes.put("rf-device-metric-collector", "RF Device");
		m_deviceTypes.put("projector-metric-collector", "Projector");
		m_deviceTypes.put("epabx-metric-collector", "EPABX");
		m_deviceTypes.put("ip-phone-metric-collector", "VoIP");
		m_deviceTypes.put("wifi-ap-metric-collector", "Wi-Fi Access Point");
		m_deviceTypes.put("wifi-controller-metric-collector", "Wi-Fi Controller");
		m_deviceTypes.put("storage-device-metric-collector", "Storage Device");
		m_deviceTypes.put("hardware-sensor-metric-collector", "Hardware Sensor");
	}

	/**
	 * Refer SDK documentation (discover method)
	 */
	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
		// Returns a map whose short "Status" is 0 when no check ran, 1 when the host passed the
		// ping step, or 4 when the ping failed. Failures are reported as text under "error-code",
		// and a successful SNMP reply also sets "status" to "success" and puts the node list under
		// "result".
		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		result.put("Status", (short) 0);
		String host = null;
		// The port defaults to 161 but is replaced by the context value. Because the branch below
		// requires "port" to be present, the default only survives when that value converts to
		// 161.
		int port = 161;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					_logger.debug("discovery request:" + host);
					// Without both host and port nothing is attempted, and the caller receives
					// Status 0 with no error-code. The inner null check on port is already
					// guaranteed here.
					if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						}
						// Reachability is tested only when "ping-check-required" is exactly "yes".
						// Otherwise status stays true and SNMP discovery goes ahead without a
						// ping.
						if (context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}
						if (status) {
							result.put("Status", (short) 1);
							// An empty map means no usable SNMP version was given, which is
							// reported below as invalid credentials.
							HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
							if (!credentials.isEmpty()) {
								// Default of 2 attempts when the caller sets none. The timeout is
								// only forwarded when given, leaving the engine's own default in
								// place otherwise.
								if (context.get("metric-collect-attempt") != null) {
									pluginContext.put("metric-collect-attempt",
											TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
								} else {
									pluginContext.put("metric-collect-attempt", 2);
								}
								if (context.get("metric-collect-timeout") != null) {
									pluginContext.put("metric-collect-timeout",
											TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
								}

								// The engine reads everything from the context, so port and
								// credentials must be written into the plugin context, and that
								// map put back, before discover is called.
								pluginContext.put("port", port);
								pluginContext.put("credentials", credentials);
								context.put("plugin-context", pluginContext);
								String output = TraceOrgPythonEngineUtil.discover(context);
								if (output != null && output.length() > 0) {
									// Strips the wrapper text around the reply. For example
									// "{result=.1.2.3}\r" becomes ".1.2.3". Any other text the
									// engine adds would stay in the OID.
									String systemOID = output.trim().replaceAll("\\r", "").replace("{", "")
											.replace("}", "").replace("result", "").replace("=", "").replace("}", "");
									if (systemOID != null && systemOID.length() > 0) {
										String type = null;
										String oid = systemOID;
										// The lookup key always carries a leading dot, while the
										// node string below keeps systemOID exactly as the engine
										// returned it.
										if (!oid.startsWith(".")) {
											oid = "." + oid;
										}
										// Two steps give the label: snmp-devices.yml maps the
										// dotted OID to a collector key, and m_deviceTypes maps
										// that key to a label. For example ".1.2.3" maps to
										// "switch-metric-collector", which maps to "Switch".
										HashMap<String, Object> deviceTypes = loadConfigFile("snmp-devices.yml");
										if (deviceTypes != null && deviceTypes.get(oid) != null) {
											String oidType = TraceOrgSDKUtil.getStringValue(deviceTypes.get(oid));
											if (oidType != null) {
												type = m_deviceTypes.get(oidType.trim());
											}
										}
										result.put("status", "success");
										List<String> nodes = new ArrayList<>();
										// Builds one comma-separated node entry, for example
										// "host:<name>,ip:<address>,systemOID:.1.2.3,Type:Switch".
										// Type is left out when no label was found.
										if (type != null) {
											nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:"
													+ TraceOrgSDKUtil.resolveIp(host) + ",systemOID:" + systemOID
													+ ",Type:" + type);
										} else {
											nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:"
													+ TraceOrgSDKUtil.resolveIp(host) + ",systemOID:" + systemOID);
										}
										result.put("result", nodes);
										// Runs after the result is complete. Its own failures are
										// logged inside it and do not change what discover
										// returns, but it does change the plugin context passed to
										// the engine.
										generateDeviceSignature(oid, context, pluginContext);
									} else {
										_logger.warn(String.format("SNMP agent is not responding [%s]", host));
										result.put("error-code",
												String.format("SNMP agent is not responding [%s]", host));
									}
								} else if (TraceOrgPythonEngineUtil.getError(context) != null
										&& TraceOrgPythonEngineUtil.getError(context)
												.contains("Authentication failure")) {
									result.put("error-code", String.format("Invalid Credentials [%s]", host));
								} else if (TraceOrgPythonEngineUtil.getError(context) != null) {
									result.put("error-code",
											TraceOrgPythonEngineUtil.getError(context) + " [" + host + "]");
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
	 * Refer SDK documentation (parse method)
	 */
	@Override
	public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
		// Returns null when the context, the plugin context or "result" is missing, or when an
		// exception is caught. When the engine result carries "error-code", that result map is
		// returned as it is.
		HashMap<String, Object> metrics = null;
		HashSet<String> interfacesList = new HashSet<>();
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			try {
				if (pluginContext != null) {
					// Requires the engine output in the context under "result". Unlike collect,
					// parse never calls the engine itself.
					if (context.containsKey("result") && context.get("result") != null) {
						String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
						HashMap<String, Object> result = (HashMap<String, Object>) context.get("result");
						_logger.debug("RESULT ::" + result);
						if (!result.containsKey("error-code")) {
							if (pluginContext.containsKey("monitor-interfaces")
									&& pluginContext.get("monitor-interfaces") != null) {
								String monitorInterfaces = TraceOrgSDKUtil
										.getStringValue(pluginContext.get("monitor-interfaces")).trim();
								// Interface names are taken from "monitor-interfaces" only when
								// its first entry is not a plain index ("12") or an index pair
								// ("12_##_3"). For "eth0,eth1" both names go into the filter set,
								// while for "12,13" the set stays empty and every interface passes
								// the filter.
								if (monitorInterfaces.length() > 0
										&& !monitorInterfaces.split(",")[0].matches("^\\d+$")
										&& !monitorInterfaces.split(",")[0].matches("^\\d+_##_\\d+$")) {
									Collections.addAll(interfacesList, monitorInterfaces.split(","));
								}
							}
							// buildCommonMetricResult may return the "base_oid_result" map itself,
							// so the uptime and signal edits below also change that map inside
							// result.
							metrics = buildCommonMetricResult(result, host);
							_logger.info(TraceOrgSDKUtil.getJSON(metrics));
							if (metrics != null && metrics.size() > 0) {
								// A value under "Uptime (Seconds)" wins over "Uptime". After
								// "seconds" is removed it must be all digits, for example "3600
								// seconds" becomes 3600 plus its formatted text; any other value
								// drops the key.
								if (metrics.containsKey("Uptime (Seconds)")) {
									String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime (Seconds)"))
											.replace("seconds", "").trim();
									if (uptime.matches("^[0-9]+$")) {
										metrics.put("Uptime",
												TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
										metrics.put("Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(uptime));
									} else {
										metrics.remove("Uptime (Seconds)");
									}
								} else if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null
										&& metrics.get("Uptime").toString().length() > 0) {
									String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime"))
											.replace("seconds", "").trim();
									if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+")
											|| uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
										StringBuilder builder = new StringBuilder();
										String[] uptimeValues = uptime.split(":");
										long seconds = 0;
										// Only non-zero parts add text and seconds.
										// "2:03:04:05.67" gives the text "2 days 03 hours 04
										// minutes " and then the seconds part, with 2·86400 +
										// 3·3600 + 4·60 = 183840 seconds before that last part,
										// which goes through convertToLongValue.
										if (uptimeValues.length == 4) {
											if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
												builder.append(uptimeValues[0]).append(" days ");
												seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[0])
														* 60 * 60 * 24);
											}
											if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
												builder.append(uptimeValues[1]).append(" hours ");
												seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[1]) * 60
														* 60);
											}
											if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
												builder.append(uptimeValues[2]).append(" minutes ");
												seconds += (TraceOrgSDKUtil.convertToLongValue(uptimeValues[2]) * 60);
											}
											if (TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]) > 0) {
												builder.append(TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]))
														.append(" seconds");
												seconds += TraceOrgSDKUtil.convertToLongValue(uptimeValues[3]);
											}
										}
										if (builder.length() > 0) {
											metrics.put("Uptime", builder.toString());
											metrics.put("Uptime (Seconds)", seconds);
										}
									} else if (uptime.matches("[0-9]+")) {
										if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
											metrics.put("Uptime (Seconds)", TraceOrgSDKUtil
													.convertToLongValue((TraceOrgSDKUtil.getLongValue(uptime) / 100)));
											metrics.put("Uptime",
													TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(
															(TraceOrgSDKUtil.getLongValue(uptime) / 100))));
										}
									} else {
										metrics.remove("Uptime");
									}
								}
								// Stored only on this path. getInterfaceMetrics later passes the
								// value to the 32-bit counter rate calculation for the same
								// monitor id.
								if (metrics.containsKey("Uptime (Seconds)")) {
									monitor_uptimes.put(
											TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")),
											TraceOrgSDKUtil.getLongValue(metrics.get("Uptime (Seconds)")));
								}

								// Keeps only the text before the first "(" and hands it to
								// getLongValue. If that throws, "Signal" is stored as 0 rather
								// than removed.
								if (metrics.get("Signal") != null
										&& !TraceOrgSDKUtil.getStringValue(metrics.get("Signal")).trim().isEmpty()) {
									Long signalsValue = 0L;
									try {
										String signalStr = TraceOrgSDKUtil.getStringValue(metrics.get("Signal"));
										_logger.debug("Signal Value ::" + signalStr);
										signalsValue = TraceOrgSDKUtil.getLongValue(signalStr.split("\\(")[0]);
									} catch (Exception exception) {
										_logger.error(exception);
									}
									metrics.put("Signal", signalsValue);
								}

								// The whole text is converted, with no parenthesis handling, and
								// the value falls back to 0 on an exception.
								if (metrics.get("Signal Noise") != null && !TraceOrgSDKUtil
										.getStringValue(metrics.get("Signal Noise")).trim().isEmpty()) {
									Long signalsValue = 0L;
									try {
										String signalStr = TraceOrgSDKUtil
												.getStringValue(metrics.get("Signal Noise"));
										_logger.debug("Signal Noise Value ::" + signalStr);
										signalsValue = TraceOrgSDKUtil.getLongValue(signalStr);
									} catch (Exception exception) {
										_logger.error(exception);
									}
									metrics.put("Signal Noise", signalsValue);
								}

								// Interface rows are built only when the engine returned an
								// interface table. The metric "64 Bit Counter" is set to "yes"
								// only when the result carries a 64-bit flag equal to 1.
								if (result.containsKey("interface_oid_result")
										&& result.get("interface_oid_result") != null) {
									List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) result
											.get("interface_oid_result");
									_logger.debug(interfaces);
									short is64BitCounter = 0;
									HashMap<String, Object> monitorInterfacesSpeed = null;
									if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces-speed")) {
										monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext
												.get("monitor-interfaces-speed");
									}
									if (result.containsKey("64-bit-counter") && result.get("64-bit-counter") != null) {
										is64BitCounter = TraceOrgSDKUtil
												.getShortValue(result.get("64-bit-counter"));
									}
									metrics.put("64 Bit Counter", (is64BitCounter == 1 ? "yes" : "no"));
									// Only the exact value "no", ignoring case, hides unused
									// interfaces. Any other value shows them, while a missing key
									// hides them.
									if (pluginContext.containsKey("monitor-unused-port")
											&& pluginContext.get("monitor-unused-port") != null) {
										if (TraceOrgSDKUtil.getStringValue(pluginContext.get("monitor-unused-port"))
												.equalsIgnoreCase("no")) {
											metrics.put("Interfaces",
													getInterfaceMetrics(context, interfaces, is64BitCounter, false,
															interfacesList, monitorInterfacesSpeed));
										} else {
											metrics.put("Interfaces",
													getInterfaceMetrics(context, interfaces, is64BitCounter, true,
															interfacesList, monitorInterfacesSpeed));
										}
									} else {
										metrics.put("Interfaces",
												getInterfaceMetrics(context, interfaces, is64BitCounter, false,
														interfacesList, monitorInterfacesSpeed));
									}
								}
								// Scalar results are merged first and then tabular ones, so a
								// tabular key replaces a scalar key of the same name, and both
								// replace any base metric computed above.
								if (result.containsKey("device_scalar_result")
										&& result.get("device_scalar_result") != null) {
									metrics.putAll((Map<String, Object>) result.get("device_scalar_result"));
								}
								if (result.containsKey("device_tabular_result")
										&& result.get("device_tabular_result") != null) {
									metrics.putAll((Map<String, Object>) result.get("device_tabular_result"));
								}
								_logger.debug(String.format("metrics for (%s) host: (%s)",
										TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
							}
						} else {
							metrics = result;
						}
					}
				}
			} catch (Exception exception) {
				// The catch also covers parse errors in the uptime and interface steps, so metrics
				// may be returned half built. It stays null only when the failure came before
				// buildCommonMetricResult.
				_logger.error(exception);
				_logger.warn(
						"failed to collect RF Metric " + TraceOrgSDKUtil.getStringValue(pluginContext.get("host")));
			}
		}
		return metrics;
	}

	/**
	 * Refer SDK documentation (Command: getData)
	 */
	public HashMap<String, Object> getData() throws Exception {
		// Returns the same OID tables that collect attaches to the plugin context, under the same
		// keys, without contacting any device.
		HashMap<String, Object> deviceContext = new java.util.HashMap<>();
		deviceContext.put("base-oids", getBaseOIDs());
		deviceContext.put("interface-static", getInterface32BitsOIDs());
		deviceContext.put("interface-dynamic", getInterface64BitsOIDs());
		HashMap<String, Object> deviceMetric = new HashMap<>();
		deviceMetric.put("mac-address-index", getMacIndexOIDs());
		deviceMetric.put("mac-address", getMacAddressOIDs());
		deviceMetric.put("resolved-mac", getResolvedMacOIDs());
		deviceContext.put("table-metrics", deviceMetric);
		return deviceContext;
	}

	/**
	 * Refer SDK documentation (collect method)
	 */
	@Override
	public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
		// Returns null when the context is incomplete, the ping fails, no credentials can be built
		// or an exception is caught. Otherwise it returns the SNMP metrics with the ping metrics
		// merged in.
		HashMap<String, Object> metrics = null;
		String host = null;
		int port = 161;
		HashSet<String> interfacesList = new HashSet<>();
		HashSet<String> rediscoverInterfacesList = new HashSet<>();
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				_logger.debug("metric collection request:" + pluginContext.get("host"));
				try {
					if (pluginContext.get("host") != null && pluginContext.get("port") != null) {
						host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
						HashMap<String, Object> availabilityMetrics;
						// Availability comes from ping details, using nmap only when "nmap-ping"
						// is "yes". This map supplies the "Status" checked below.
						if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
							availabilityMetrics = TraceOrgNetworkUtil.getPingDetailsUsingNMap(host);
						} else {
							availabilityMetrics = TraceOrgNetworkUtil.getPingDetails(host);
						}
						// A failed ping skips SNMP collection entirely and leaves metrics null, so
						// the ping figures are not returned either.
						if (availabilityMetrics != null
								&& TraceOrgSDKUtil.getShortValue(availabilityMetrics.get("Status")) == 1) {
							if (pluginContext.get("port") != null) {
								port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
							}
							HashMap<String, Object> credentials = getSNMPCredentials(pluginContext);
							// No credentials means the engine is never called, and the method
							// returns null without setting an error.
							if (!credentials.isEmpty()) {
								if (context.get("metric-collect-attempt") != null) {
									pluginContext.put("metric-collect-attempt",
											TraceOrgSDKUtil.getLongValue(context.get("metric-collect-attempt")));
								} else {
									pluginContext.put("metric-collect-attempt", 2);
								}
								if (context.get("metric-collect-timeout") != null) {
									pluginContext.put("metric-collect-timeout",
											TraceOrgSDKUtil.getLongValue(context.get("metric-collect-timeout")));
								}
								pluginContext.put("credentials", credentials);
								pluginContext.put("port", port);
								// The OID tables and the signature are attached only for monitors
								// that already carry a "systemOID" from discovery. Without it the
								// engine is called with just the credentials and port.
								if (pluginContext.containsKey("systemOID")) {
									String systemOID = pluginContext.get("systemOID").toString();
									pluginContext.put("base-oids", getBaseOIDs());
									pluginContext.put("interface-static", getInterface32BitsOIDs());
									pluginContext.put("interface-dynamic", getInterface64BitsOIDs());
									HashMap<String, Object> deviceMetric = new HashMap<>();
									deviceMetric.put("mac-address-index", getMacIndexOIDs());
									deviceMetric.put("mac-address", getMacAddressOIDs());
									deviceMetric.put("resolved-mac", getResolvedMacOIDs());
									pluginContext.put("table-metrics", deviceMetric);
									if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "monitor-interfaces")) {
										String monitorInterfaces = TraceOrgSDKUtil
												.getStringValue(pluginContext.get("monitor-interfaces")).trim();
										if (monitorInterfaces.length() > 0) {
											// Both branches fill the set. Only the index form,
											// such as "12" or "12_##_3", also sends the entries to
											// the engine as "rediscover-interface-indexes", while
											// names such as "eth0" are used only for local
											// filtering.
											if (!monitorInterfaces.split(",")[0].matches("^\\d+$")
													&& !monitorInterfaces.split(",")[0].matches("^\\d+_##_\\d+$")) {
												Collections.addAll(rediscoverInterfacesList,
														monitorInterfaces.split(","));
											} else {
												Collections.addAll(rediscoverInterfacesList,
														monitorInterfaces.split(","));
												pluginContext.put("rediscover-interface-indexes",
														rediscoverInterfacesList);
											}
										}
									}
									// Keeps the part before "_##_", so "12_##_3" becomes "12" and
									// "eth0" stays "eth0". getInterfaceMetrics matches these
									// against interface names and indexes.
									if (rediscoverInterfacesList.size() > 0) {
										for (String interfaceIndexValue : rediscoverInterfacesList) {
											interfacesList.add(interfaceIndexValue.split("_##_")[0]);
										}
									}
									// loadDeviceSignature adds the leading dot when missing. A
									// missing or empty file only logs a debug message, and
									// collection goes on with the base tables.
									HashMap<String, Object> deviceMetrics = loadDeviceSignature(systemOID + ".yml");
									if (deviceMetrics != null && deviceMetrics.size() > 0) {
										pluginContext.put("device-metrics", deviceMetrics);
									} else {
										_logger.debug(String.format("device signature not found for (%s) host: (%s)",
												systemOID, host));
									}
								}
								// The updated plugin context must be back in the context before
								// the engine runs, because the engine reads every setting from it.
								context.put("plugin-context", pluginContext);
								HashMap<String, Object> result = TraceOrgPythonEngineUtil.collect(context);
								if (result != null && result.size() > 0) {
									_logger.debug("RF Device Polling Result ::" + result);
									metrics = buildCommonMetricResult(result, host);
									if (metrics != null && metrics.size() > 0) {
										// Same uptime rules as parse, with one difference: a plain
										// numeric "Uptime" only sets "Uptime (Seconds)" here and
										// leaves "Uptime" as the raw number. collect also never
										// stores the uptime in monitor_uptimes.
										if (metrics.containsKey("Uptime (Seconds)")) {
											String uptime = TraceOrgSDKUtil
													.getStringValue(metrics.get("Uptime (Seconds)")).replace("seconds",
															"")
													.trim();
											if (uptime.matches("^[0-9]+$")) {
												metrics.put("Uptime", TraceOrgSDKUtil
														.formatTime(TraceOrgSDKUtil.getLongValue(uptime)));
												metrics.put("Uptime (Seconds)",
														TraceOrgSDKUtil.convertToLongValue(uptime));
											} else {
												metrics.remove("Uptime (Seconds)");
											}
										} else if (metrics.containsKey("Uptime") && metrics.get("Uptime") != null
												&& metrics.get("Uptime").toString().length() > 0) {
											String uptime = TraceOrgSDKUtil.getStringValue(metrics.get("Uptime"))
													.replace("seconds", "").trim();
											if (uptime.matches("\\d+:\\d+\\d+\\d+.\\d+")
													|| uptime.matches("\\d+:\\d+:\\d+:\\d+.\\d+")) {
												StringBuilder builder = new StringBuilder();
												String[] uptimeValues = uptime.split(":");
												long seconds = 0;
												if (uptimeValues.length == 4) {
													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[0]) > 0) {
														builder.append(uptimeValues[0]).append(" days ");
														seconds += (TraceOrgSDKUtil
																.convertToLongValue(uptimeValues[0]) * 60 * 60 * 24);
													}
													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[1]) > 0) {
														builder.append(uptimeValues[1]).append(" hours ");
														seconds += (TraceOrgSDKUtil
																.convertToLongValue(uptimeValues[1]) * 60 * 60);
													}
													if (TraceOrgSDKUtil.getIntegerValue(uptimeValues[2]) > 0) {
														builder.append(uptimeValues[2]).append(" minutes ");
														seconds += (TraceOrgSDKUtil
																.convertToLongValue(uptimeValues[2]) * 60);
													}
													if (TraceOrgSDKUtil.convertToLongValue(
															uptimeValues[3]) > 0) {
														builder.append(TraceOrgSDKUtil
																.convertToLongValue(uptimeValues[3])).append(
																" seconds");
														seconds += TraceOrgSDKUtil
																.convertToLongValue(uptimeValues[3]);
													}
												}
												if (builder.length() > 0) {
													metrics.put("Uptime", builder.toString());
													metrics.put("Uptime (Seconds)", seconds);
												}
											} else if (uptime.matches("[0-9]+")) {
												if (TraceOrgSDKUtil.getLongValue(uptime) > 0) {
													metrics.put("Uptime (Seconds)", TraceOrgSDKUtil
															.convertToLongValue((TraceOrgSDKUtil.getLongValue(uptime)
																	/ 100)));
												}
											} else {
												metrics.remove("Uptime");
											}
										}

										// Here signal and noise are read from the top-level
										// "signal" and "signal-noise" entries of the engine
										// result, not from the base metrics as in parse. The same
										// parsing and fallback to 0 apply.
										if (result.get("signal") != null && !TraceOrgSDKUtil
												.getStringValue(result.get("signal")).trim().isEmpty()) {
											Long signalsValue = 0L;
											try {
												String signalStr = TraceOrgSDKUtil
														.getStringValue(result.get("signal"));
												_logger.debug("Signal Value ::" + signalStr);
												signalsValue = TraceOrgSDKUtil
														.getLongValue(signalStr.split("\\(")[0]);
											} catch (Exception exception) {
												_logger.error(exception);
											}
											metrics.put("Signal", signalsValue);
										}

										if (result.get("signal-noise") != null && !TraceOrgSDKUtil
												.getStringValue(result.get("signal-noise")).trim().isEmpty()) {
											Long signalsValue = 0L;
											try {
												String signalStr = TraceOrgSDKUtil
														.getStringValue(result.get("signal-noise"));
												_logger.debug("Signal Noise Value ::" + signalStr);
												signalsValue = TraceOrgSDKUtil.getLongValue(signalStr);
											} catch (Exception exception) {
												_logger.error(exception);
											}
											metrics.put("Signal Noise", signalsValue);
										}

										if (result.containsKey("interface_oid_result")
												&& result.get("interface_oid_result") != null) {
											List<HashMap<String, Object>> interfaces = (List<HashMap<String, Object>>) result
													.get("interface_oid_result");
											_logger.debug(interfaces);
											short is64BitCounter = 0;
											HashMap<String, Object> monitorInterfacesSpeed = null;
											HashMap<String, Object> interfaceBitType = null;
											if (TraceOrgSDKUtil.isMapValueNotNull(result, "interface-bits-type")) {
												interfaceBitType = (HashMap<String, Object>) result
														.get("interface-bits-type");
											}
											if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext,
													"monitor-interfaces-speed")) {
												monitorInterfacesSpeed = (HashMap<String, Object>) pluginContext
														.get("monitor-interfaces-speed");
											}
											// The counter width decides the interface speed
											// scaling and which rate functions getInterfaceMetrics
											// uses.
											if (result.containsKey("64-bit-counter")
													&& result.get("64-bit-counter") != null) {
												is64BitCounter = TraceOrgSDKUtil
														.getShortValue(result.get("64-bit-counter"));
											}
											metrics.put("64 Bit Counter", (is64BitCounter == 1 ? "yes" : "no"));
											if (pluginContext.containsKey("monitor-unused-port")
													&& pluginContext.get("monitor-unused-port") != null) {
												if (TraceOrgSDKUtil
														.getStringValue(pluginContext.get("monitor-unused-port"))
														.equalsIgnoreCase("no")) {
													metrics.put("Interfaces",
															getInterfaceMetrics(context, interfaces, is64BitCounter,
																	false, interfacesList, monitorInterfacesSpeed));
												} else {
													metrics.put("Interfaces",
															getInterfaceMetrics(context, interfaces, is64BitCounter,
																	true, interfacesList, monitorInterfacesSpeed));
												}
											} else {
												metrics.put("Interfaces",
														getInterfaceMetrics(context, interfaces, is64BitCounter, false,
																interfacesList, monitorInterfacesSpeed));
											}
										}

										if (result.containsKey("device_scalar_result")
												&& result.get("device_scalar_result") != null) {
											metrics.putAll(
													(Map<String, Object>) result.get("device_scalar_result"));
										}
										if (result.containsKey("device_tabular_result")
												&& result.get("device_tabular_result") != null) {
											metrics.putAll(
													(Map<String, Object>) result.get("device_tabular_result"));
										}
									}
								}
							}
							// Ping metrics are merged last, so keys such as "Status" replace any
							// SNMP value of the same name.
							if (metrics != null) {
								metrics.putAll(availabilityMetrics);
								_logger.debug(String.format("metrics for (%s) host: (%s)", host, metrics.toString()));
							}
						}
					}
				} catch (Exception exception) {
					// A failure after metrics was built still returns that partial map, but
					// without the availability metrics.
					_logger.error(exception);
					_logger.warn("failed to collect RF Metric " + host);
				}
			}
		}
		return metrics;
	}

	/**
	 * Starts from "base_oid_result", which is the engine's map itself and not a copy, or from a
	 * new empty map when it is absent. It then adds "Mac Address" from the interface-index tables,
	 * falling back to the ARP-style table only when no address was found.
	 */
	private HashMap<String, Object> buildCommonMetricResult(HashMap<String, Object> result, String host) {
		HashMap<String, Object> metrics = new HashMap<>();
		try {
			if (TraceOrgSDKUtil.isMapValueNotNull(result, "base_oid_result")) {
				metrics = (HashMap<String, Object>) result.get("base_oid_result");
			}
			if (metrics != null) {
				if (result.containsKey("mac-address") && result.get("mac-address") != null) {
					List<HashMap<String, Object>> macAddress = (List<HashMap<String, Object>>) result.get("mac-address");
					if (result.containsKey("mac-address-index") && result.get("mac-address-index") != null) {
						List<HashMap<String, Object>> macIndex = (List<HashMap<String, Object>>) result
								.get("mac-address-index");
						getMacAddressDetails(macAddress, macIndex, metrics, host);
					}
				}

				// The fallback runs only when the first lookup left "Mac Address" missing or
				// blank, so a match from the index tables always wins.
				if (!TraceOrgSDKUtil.isMapValueNotBlank(metrics, "Mac Address") && result.containsKey("resolved-mac")
						&& result.get("resolved-mac") != null) {
					List<HashMap<String, Object>> resolvedMac = (List<HashMap<String, Object>>) result
							.get("resolved-mac");
					getResolvedMacDetails(resolvedMac, metrics, host);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return metrics;
	}

	/**
	 * Scans rows that carry an IP and a MAC, and formats the MAC of each row whose IP equals the
	 * polled host, ignoring case. When several rows match, the last one wins.
	 */
	private void getResolvedMacDetails(List<HashMap<String, Object>> resolvedMac, HashMap<String, Object> metrics,
			String host) {
		try {
			if (resolvedMac != null && resolvedMac.size() > 0) {
				for (HashMap<String, Object> macResult : resolvedMac) {
					if (TraceOrgSDKUtil.isMapValueNotBlank(macResult, "ip-address")) {
						String ipAddress = TraceOrgSDKUtil.getStringValue(macResult.get("ip-address"));
						if (host.equalsIgnoreCase(ipAddress)) {
							if (TraceOrgSDKUtil.isMapValueNotBlank(macResult, "mac-address")) {
								String macAddress = TraceOrgSDKUtil.getStringValue(macResult.get("mac-address"));
								try {
									// Drops the first two characters, upper-cases, removes dots,
									// turns spaces into colons and then splits every two
									// characters. For example "0x001a2b3c4d5e" becomes
									// "00:1A:2B:3C:4D:5E". A value shorter than two characters
									// throws, and that row is skipped.
									macAddress = macAddress.trim().substring(2).toUpperCase();
									String[] mac = macAddress.trim().replaceAll("\\.", "").replaceAll(" ", ":")
											.replaceAll(" ", ":").split("(?<=\\G.{2})");
									macAddress = StringUtils.join(mac, ":");
									metrics.put("Mac Address", macAddress);
								} catch (Exception exception) {
									_logger.error(exception);
								}
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * First maps each interface index to its IP from the index table, then picks the MAC rows
	 * whose index maps to the polled host. It writes the formatted MAC into metrics, and a later
	 * match overwrites an earlier one.
	 */
	private void getMacAddressDetails(List<HashMap<String, Object>> macAddress, List<HashMap<String, Object>> macIndex,
			HashMap<String, Object> metrics, String host) {
		HashMap<String, Object> result = new HashMap<>();
		try {
			if (macIndex != null && macIndex.size() > 0) {
				// Rows missing either field are skipped. If two rows share an index, the later IP
				// replaces the earlier one.
				for (HashMap<String, Object> interfaceResult : macIndex) {
					if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceResult, "if-addr")) {
						String ipAddress = TraceOrgSDKUtil.getStringValue(interfaceResult.get("if-addr"));
						if (TraceOrgSDKUtil.isMapValueNotBlank(interfaceResult, "if-index")) {
							String ifIndex = TraceOrgSDKUtil.getStringValue(interfaceResult.get("if-index"));
							result.put(ifIndex, ipAddress);
						}
					}
				}
				if (result.size() > 0 && macAddress != null && macAddress.size() > 0) {
					for (HashMap<String, Object> macResult : macAddress) {
						if (TraceOrgSDKUtil.isMapValueNotBlank(macResult, "address_index")) {
							String oidResult = TraceOrgSDKUtil.getStringValue(macResult.get("address_index"));
							// The interface index is the last dotted part of "address_index", so
							// "x.y.4" yields "4". A value without a dot is skipped.
							int endIndex = oidResult.lastIndexOf(".");
							if (endIndex != -1) {
								String index = oidResult.substring(oidResult.lastIndexOf(".") + 1, oidResult.length());
								if (result.containsKey(index)) {
									if (host.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(result.get(index)))) {
										try {
											if (TraceOrgSDKUtil.isMapValueNotBlank(macResult, "mac-address")) {
												String macDetails = TraceOrgSDKUtil
														.getStringValue(macResult.get("mac-address"));
												macDetails = macDetails.trim().substring(2).toUpperCase();
												String[] mac = macDetails.trim().replaceAll("\\.", "")
														.replaceAll(" ", ":").replaceAll(" ", ":")
														.split("(?<=\\G.{2})");
												macDetails = StringUtils.join(mac, ":");
												metrics.put("Mac Address", macDetails);
											}
										} catch (Exception exception) {
											_logger.error(exception);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Table columns read when 32-bit counters are used. The values become the keys of each
	 * interface row that getInterfaceMetrics reads, so renaming one here requires the same change
	 * there.
	 */
	private HashMap<String, String> getInterface32BitsOIDs() {
		HashMap<String, String> result = new HashMap<>();
		result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
		result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
		result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
		result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
		result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
		result.put(".1.3.6.1.2.1.2.2.1.5", "interface-speed");
		result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
		result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
		result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
		result.put(".1.3.6.1.2.1.2.2.1.10", "received-octets");
		result.put(".1.3.6.1.2.1.2.2.1.11", "interface-in-packets");
		result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
		result.put(".1.3.6.1.2.1.2.2.1.16", "sent-octets");
		result.put(".1.3.6.1.2.1.2.2.1.17", "interface-out-packets");
		result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
		result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
		return result;
	}

	/**
	 * Same columns as the 32-bit table, except that speed, octet and packet columns point at the
	 * high-capacity entries. getInterfaceMetrics uses the speed from this table as it is, without
	 * dividing it.
	 */
	private HashMap<String, String> getInterface64BitsOIDs() {
		HashMap<String, String> result = new HashMap<>();
		result.put(".1.3.6.1.2.1.2.2.1.1", "interface-index");
		result.put(".1.3.6.1.2.1.31.1.1.1.1", "interface");
		result.put(".1.3.6.1.2.1.2.2.1.3", "interface-type");
		result.put(".1.3.6.1.2.1.2.2.1.2", "interface-description");
		result.put(".1.3.6.1.2.1.31.1.1.1.18", "interface-alias");
		result.put(".1.3.6.1.2.1.31.1.1.1.15", "interface-speed");
		result.put(".1.3.6.1.2.1.2.2.1.6", "interface-address");
		result.put(".1.3.6.1.2.1.2.2.1.7", "interface-admin-status");
		result.put(".1.3.6.1.2.1.2.2.1.8", "interface-operational-status");
		result.put(".1.3.6.1.2.1.31.1.1.1.6", "received-octets");
		result.put(".1.3.6.1.2.1.31.1.1.1.7", "interface-in-packets");
		result.put(".1.3.6.1.2.1.2.2.1.13", "received-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.14", "received-error-packets");
		result.put(".1.3.6.1.2.1.31.1.1.1.10", "sent-octets");
		result.put(".1.3.6.1.2.1.31.1.1.1.11", "interface-out-packets");
		result.put(".1.3.6.1.2.1.2.2.1.19", "sent-discard-packets");
		result.put(".1.3.6.1.2.1.2.2.1.20", "sent-error-packets");
		result.put(".1.3.6.1.2.1.2.2.1.9", "interface-last-change");
		return result;
	}

	/**
	 * The values become the metric names in "base_oid_result". parse and collect rely on "Uptime
	 * (Seconds)", "Uptime", "Signal" and "Signal Noise" being spelled exactly as here.
	 */
	private HashMap<String, String> getBaseOIDs() {
		HashMap<String, String> result = new HashMap<>();
		result.put(".1.3.6.1.2.1.1.1.0", "System Description");
		result.put(".1.3.6.1.2.1.1.2.0", "System OID");
		result.put(".1.3.6.1.6.3.10.2.1.3.0", "Uptime (Seconds)");
		result.put(".1.3.6.1.2.1.1.3.0", "Uptime");
		result.put(".1.3.6.1.2.1.1.5.0", "System Name");
		result.put(".1.3.6.1.2.1.1.6.0", "System Location");
		result.put(".1.3.6.1.4.1.41582.300.1.4.0", "Signal");
		result.put(".1.3.6.1.4.1.41582.300.1.6.0", "Signal Noise");
		return result;
	}

	/**
	 * Index-to-address table used by getMacAddressDetails to find the interface that carries the
	 * polled host's IP.
	 */
	private HashMap<String, String> getMacIndexOIDs() {
		HashMap<String, String> oids = new HashMap<>();
		oids.put(".1.3.6.1.2.1.4.20.1.2", "if-index");
		oids.put(".1.3.6.1.2.1.4.20.1.1", "if-addr");
		return oids;
	}

	/**
	 * Physical-address column matched by interface index in getMacAddressDetails.
	 */
	private HashMap<String, String> getMacAddressOIDs() {
		HashMap<String, String> oids = new HashMap<>();
		oids.put(".1.3.6.1.2.1.2.2.1.6", "mac-address");
		return oids;
	}

	/**
	 * Address-to-MAC table used only when the index lookup found no MAC for the host.
	 */
	private HashMap<String, String> getResolvedMacOIDs() {
		HashMap<String, String> oids = new HashMap<>();
		oids.put(".1.3.6.1.2.1.4.22.1.2", "mac-address");
		oids.put(".1.3.6.1.2.1.4.22.1.3", "ip-address");
		return oids;
	}

	/**
	 * Turns raw interface table rows into metric rows. It works out names, statuses, speed,
	 * traffic rates from counters kept in Redis, utilisation and packet loss, then keeps or drops
	 * each row by validity, usage and the interface filter. A failing row is logged and left out
	 * without stopping the others.
	 */
	public static List<HashMap<String, Object>> getInterfaceMetrics(HashMap<String, Object> context,
			List<HashMap<String, Object>> interfaces, short is64BitCounter, boolean monitorUnusedPort,
			HashSet<String> interfacesList, HashMap<String, Object> monitorInterfacesSpeed) {
		List<HashMap<String, Object>> rows = new ArrayList<>();
		try {
			// Speed rules for this host are read once per call, not once per row.
			HashMap<String, Object> interfaceSpeedContext = getInterfaceSpeedContext(context);
			// One-element arrays let the lambda reset and change these flags, since captured
			// locals must be effectively final. Both are reset at the start of every row.
			boolean[] isInterfaceValid = { true };
			boolean[] isUnusedInterface = { false };
			if (interfaces != null && interfaces.size() > 0) {
				interfaces.forEach(tableRow -> {
					try {
						isInterfaceValid[0] = true;
						isUnusedInterface[0] = false;
						HashMap<String, Object> row = new HashMap<>();
						String interfaceName = null;
						String interfaceIndex = null;
						// The name falls back from "interface" to the description to
						// "interface-index-<n>". A row with none of these is dropped.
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
							// Double quotes are stripped from names and aliases before they are
							// shown or matched against the filter set and the speed rules.
							row.put("Interface", interfaceName.replace("\"", ""));
							if (tableRow.get("interface-index") != null) {
								interfaceIndex = TraceOrgSDKUtil.getStringValue(tableRow.get("interface-index"));
								row.put("Interface Index", tableRow.get("interface-index"));
								// The entry exists before any utilisation is stored, so the later
								// get on this key finds a map. Rows without an index never get an
								// entry.
								monitor_utilization.putIfAbsent(
										TraceOrgSDKUtil.getStringValue(context.get("monitor_id")) + "_"
												+ interfaceIndex,
										new HashMap<>());
							}
							if (tableRow.get("interface-alias") != null) {
								row.put("Interface Alias",
										tableRow.get("interface-alias").toString().replace("\"", ""));
							}
							if (tableRow.get("interface-type") != null) {
								row.put("Interface Type", tableRow.get("interface-type"));
							}
							if (tableRow.get("interface-ip-address") != null) {
								row.put("Interface IP Address", tableRow.get("interface-ip-address"));
							}
							// A four-part colon value such as "0:01:59:30.00" becomes "01 hours 59
							// minutes " and then the seconds part. Any other shape, or all-zero
							// parts, keeps the raw value.
							if (tableRow.get("interface-last-change") != null) {
								StringBuilder lastChangeTime = new StringBuilder();
								String[] interfaceLastChangeValues = TraceOrgSDKUtil
										.getStringValue(tableRow.get("interface-last-change")).split(":");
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
										lastChangeTime
												.append(TraceOrgSDKUtil
														.convertToLongValue(interfaceLastChangeValues[3]))
												.append(" seconds");
									}
								}
								if (lastChangeTime.length() > 0) {
									row.put("Interface Last Change", lastChangeTime.toString());
								} else {
									row.put("Interface Last Change", tableRow.get("interface-last-change"));
								}
							}
							// Numeric codes are mapped to text, while non-numeric values, already
							// in text form, are kept after trimming.
							if (tableRow.get("interface-admin-status") != null) {
								String adminStatus = TraceOrgSDKUtil
										.getStringValue(tableRow.get("interface-admin-status")).trim();
								if (adminStatus.matches("[0-9]+")) {
									row.put("Interface Admin Status",
											getInterfaceAdminStatus(TraceOrgSDKUtil.getShortValue(adminStatus)));
								} else {
									row.put("Interface Admin Status", adminStatus);
								}
							}
							if (tableRow.get("interface-operational-status") != null) {
								String operationalStatus = TraceOrgSDKUtil
										.getStringValue(tableRow.get("interface-operational-status")).trim();
								if (operationalStatus.matches("[0-9]+")) {
									row.put("Interface Operational Status",
											getInterfaceOperationalStatus(
													TraceOrgSDKUtil.getShortValue(operationalStatus)));
								} else {
									row.put("Interface Operational Status", operationalStatus);
								}
								// An operational status of "down" marks the row unused. A later
								// non-zero octet pair clears that mark again.
								if (TraceOrgSDKUtil.getStringValue(row.get("Interface Operational Status"))
										.equalsIgnoreCase("down")) {
									isUnusedInterface[0] = true;
								}
							}
							// Each non-null address is also pushed to Redis through
							// updateMACAddress, whatever the row's status.
							if (tableRow.get("interface-address") != null) {
								row.put("Interface Address", tableRow.get("interface-address"));
								updateMACAddress(tableRow.get("interface-address").toString(), context);
							}
							// With 32-bit counters the raw speed is divided by 1,000,000, so
							// 100000000 becomes 100. The 64-bit value is used as it is. A result
							// of 0 or less leaves "Interface Speed (Mbps)" unset, which later
							// skips the utilisation figures.
							if (tableRow.get("interface-speed") != null) {
								long value;
								if (is64BitCounter == 1) {
									value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed"));
								} else {
									value = (TraceOrgSDKUtil.getLongValue(tableRow.get("interface-speed")) / 1000000);
								}
								if (value > 0) {
									row.put("Interface Speed (Mbps)", value);
									// A per-interface speed from the monitor settings, keyed by
									// interface name, wins over both the polled speed and the
									// pattern rules.
									if ((monitorInterfacesSpeed != null)
											&& monitorInterfacesSpeed.containsKey(interfaceName)
											&& (monitorInterfacesSpeed.get(interfaceName) != null)) {
										row.put("Interface Speed (Mbps)", monitorInterfacesSpeed.get(interfaceName));
									} else {
										// Pattern rules are tried against the name, then the
										// index, then the description, then the alias, and the
										// first one that changes the speed is kept. A rule that
										// yields the polled speed counts as no match, so the next
										// field is tried.
										if (interfaceSpeedContext != null && interfaceSpeedContext.size() > 0) {
											long calculatedValue = getInterfaceSpeed(interfaceName, value,
													interfaceSpeedContext);
											if (calculatedValue != value) {
												row.put("Interface Speed (Mbps)", calculatedValue);
											} else {
												calculatedValue = getInterfaceSpeed(
														TraceOrgSDKUtil.getStringValue(row.get("Interface Index")),
														value, interfaceSpeedContext);
												if (calculatedValue != value) {
													row.put("Interface Speed (Mbps)", calculatedValue);
												} else {
													if (row.containsKey("Interface Description")) {
														calculatedValue = getInterfaceSpeed(
																TraceOrgSDKUtil.getStringValue(
																		row.get("Interface Description")),
																value, interfaceSpeedContext);
														if (calculatedValue != value) {
															row.put("Interface Speed (Mbps)", calculatedValue);
														} else if (row.containsKey("Interface Alias")) {
															calculatedValue = getInterfaceSpeed(
																	TraceOrgSDKUtil.getStringValue(
																			row.get("Interface Alias")),
																	value, interfaceSpeedContext);
															if (calculatedValue != value) {
																row.put("Interface Speed (Mbps)", calculatedValue);
															}
														}
													} else if (row.containsKey("Interface Alias")) {
														calculatedValue = getInterfaceSpeed(
																TraceOrgSDKUtil.getStringValue(row.get("Interface Alias")),
																value, interfaceSpeedContext);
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

							// Rates are computed only when both octet counters are present and
							// above zero. Otherwise the row gets zeroed traffic fields and is
							// marked unused.
							if (tableRow.get("sent-octets") != null && tableRow.get("received-octets") != null) {
								if (TraceOrgSDKUtil.getLongValue(tableRow.get("sent-octets")) > 0
										&& TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets")) > 0) {
									HashMap<String, Long> interfacePreviousUtilization = new HashMap<>();
									isUnusedInterface[0] = false;
									long calculatedValue = 0;
									long uptime = -1;
									// Only parse fills monitor_uptimes, so on the collect path
									// this is -1 unless an earlier parse call stored an uptime for
									// the same monitor.
									if (monitor_uptimes
											.containsKey(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")))) {
										uptime = TraceOrgSDKUtil.getLongValue(monitor_uptimes
												.get(TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id"))));
									}
									if (tableRow.get("received-octets") != null) {
										calculatedValue = TraceOrgSDKUtil.getLongValue(tableRow.get("received-octets"));
										long value = calculatedValue;
										long calculatedByteValue;
										// Rates come from Redis-backed helpers keyed by
										// "<monitorId>_received-octets_<index>" and the matching
										// bytes key. 64-bit counters use the 64-bit variants, and
										// only the 32-bit rate is also given the uptime.
										if (is64BitCounter == 1) {
											calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(
													context.get("monitor_id") + "_received-octets_" + interfaceIndex,
													calculatedValue);
											calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(
													context.get("monitor_id") + "_received-bytes_" + interfaceIndex,
													value);
										} else {
											calculatedValue = TraceOrgRedisClientUtil.calculateRate(
													context.get("monitor_id") + "_received-octets_" + interfaceIndex,
													calculatedValue, uptime);
											calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(
													context.get("monitor_id") + "_received-bytes_" + interfaceIndex,
													value);
										}
										// The octet rate is multiplied by 8 to give bits per
										// second. The raw counter is kept as the traffic volume,
										// and both are set only when the rate is above zero.
										if (calculatedValue > 0) {
											row.put("Interface IN Traffic (bps)", (calculatedValue * 8));
											row.put("Interface IN Traffic Volume (Bytes)",
													TraceOrgSDKUtil.convertToLongValue(value));
											// Utilisation is bps·100 divided by the speed in bits.
											// For example 100 Mbps gives 100,000,000, and an IN
											// rate of 1,250,000 octets/s gives 10,000,000 bps,
											// which is 10%. Integer division drops fractions, so
											// 0.5% becomes 0.
											if (row.containsKey("Interface Speed (Mbps)")
													&& row.get("Interface Speed (Mbps)") != null) {
												value = TraceOrgSDKUtil.getLongValue(row.get("Interface Speed (Mbps)"));
												value = value * 1000000;
												row.put("Interface IN Utilization (%)",
														TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
																.convertToLongValue(
																		row.get("Interface IN Traffic (bps)"))
																* 100 / value));
												interfacePreviousUtilization.put("Interface IN Utilization (%)",
														TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
																.convertToLongValue(row.get("Interface IN Traffic (bps)"))
																* 100
																/ value));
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
											calculatedValue = TraceOrgRedisClientUtil.calculate64BitCounterRate(
													context.get("monitor_id") + "_sent-octets_" + interfaceIndex,
													calculatedValue);
											calculatedByteValue = TraceOrgRedisClientUtil.calculate64BitCounterByteRate(
													context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
										} else {
											calculatedValue = TraceOrgRedisClientUtil.calculateRate(
													context.get("monitor_id") + "_sent-octets_" + interfaceIndex,
													calculatedValue, uptime);
											calculatedByteValue = TraceOrgRedisClientUtil.calculateByteRate(
													context.get("monitor_id") + "_sent-bytes_" + interfaceIndex, value);
										}
										if (calculatedValue > 0) {
											row.put("Interface OUT Traffic (bps)", (calculatedValue * 8));
											row.put("Interface OUT Traffic Volume (Bytes)",
													TraceOrgSDKUtil.convertToLongValue(value));
											row.put("Interface Traffic Volume (Bytes)",
													(TraceOrgSDKUtil.convertToLongValue(
															row.get("Interface IN Traffic Volume (Bytes)"))
															+ TraceOrgSDKUtil.convertToLongValue(value)));
											row.put("Interface Traffic (bps)", (TraceOrgSDKUtil
													.convertToLongValue(row.get("Interface IN Traffic (bps)"))
													+ TraceOrgSDKUtil
															.convertToLongValue(row.get("Interface OUT Traffic (bps)"))));
											if (row.containsKey("Interface Speed (Mbps)")
													&& row.get("Interface Speed (Mbps)") != null) {
												value = TraceOrgSDKUtil
														.getLongValue(row.get("Interface Speed (Mbps)"));
												value = value * 1000000;
												row.put("Interface OUT Utilization (%)",
														TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
																.convertToLongValue(
																		row.get("Interface OUT Traffic (bps)"))
																* 100 / value));
												interfacePreviousUtilization.put("Interface OUT Utilization (%)",
														TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
																.convertToLongValue(row
																		.get("Interface OUT Traffic (bps)"))
																* 100 / value));

												// The total is the integer mean of IN and OUT. For
												// example 10% and 5% give 7%.
												long interfaceUtilization = (TraceOrgSDKUtil.convertToLongValue(
														TraceOrgSDKUtil.convertToLongValue(row.get("Interface IN Utilization (%)"))
																+ TraceOrgSDKUtil.convertToLongValue(row
																		.get("Interface OUT Utilization (%)")))
														/ 2);
												// A mean above 100% marks the row invalid, so it is
												// not returned. The stored values are still
												// refreshed below.
												if (interfaceUtilization > 100) {
													isInterfaceValid[0] = false;
												}
												row.put("Interface Utilization (%)", interfaceUtilization);
												interfacePreviousUtilization.put("Interface Utilization (%)",
														interfaceUtilization);
												// The same values are kept per interface under
												// "<monitorId>_<index>" in the static map, where
												// they survive across polls.
												monitor_utilization
														.get(TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))
																+ "_" + interfaceIndex)
														.putAll(interfacePreviousUtilization);
												if (interfaceUtilization > 100) {
													row.putAll(monitor_utilization.get(
															TraceOrgSDKUtil.getStringValue(context.get("monitor_id"))
																	+ "_" + interfaceIndex));
												}
												// A row whose combined IN and OUT bps exceeds the
												// link capacity in bits is also treated as invalid
												// and dropped.
												if (value < TraceOrgSDKUtil
														.convertToLongValue(row.get("Interface Traffic (bps)"))) {
													isInterfaceValid[0] = false;
												}
											}
										}
										if (calculatedByteValue > 0) {
											row.put("Interface OUT Traffic (Bytes)", calculatedByteValue);
										}
										// Total bytes is written only when an IN byte rate was set
										// above, and it is the IN plus OUT byte rates.
										if (row.containsKey("Interface IN Traffic (Bytes)")) {
											row.put("Interface Traffic (Bytes)",
													(TraceOrgSDKUtil.convertToLongValue(
															row.get("Interface IN Traffic (Bytes)")) + calculatedByteValue));
										}
									}
									// Discards and errors are counted only when all four counters
									// are present, and each is the sent plus received sum.
									if (tableRow.get("received-error-packets") != null
											&& tableRow.get("sent-discard-packets") != null
											&& tableRow.get("sent-error-packets") != null
											&& tableRow.get("received-discard-packets") != null) {
										long value = TraceOrgSDKUtil
												.getLongValue(tableRow.get("sent-discard-packets"))
												+ TraceOrgSDKUtil
														.getLongValue(tableRow.get("received-discard-packets"));
										row.put("Interface Packet Discards", value);
										calculatedValue = value;
										value = TraceOrgSDKUtil.getLongValue(tableRow.get("sent-error-packets"))
												+ TraceOrgSDKUtil
														.getLongValue(tableRow.get("received-error-packets"));
										row.put("Interface Packet Errors", value);
										calculatedValue = calculatedValue + value;
									}
									if (tableRow.get("interface-out-packets") != null
											&& tableRow.get("interface-in-packets") != null) {
										row.put("Interface OUT Packets", TraceOrgSDKUtil
												.convertToLongValue(tableRow.get("interface-out-packets")));
										row.put("Interface IN Packets", TraceOrgSDKUtil
												.convertToLongValue(tableRow.get("interface-in-packets")));
										long value = TraceOrgSDKUtil.getLongValue(tableRow.get("interface-out-packets"));
										value = value + TraceOrgSDKUtil.getLongValue(tableRow.get("interface-in-packets"));
										row.put("Interface Packets", value);
										// Loss is (discards + errors)·100 / (IN + OUT packets) in
										// integer maths. For example 5 of 250 packets gives 2%. It
										// is skipped when the packet total is 0.
										if (value > 0) {
											row.put("Interface Packet Lost (%)",
													TraceOrgSDKUtil.convertToLongValue(calculatedValue * 100 / value));
										}
									}
								} else {
									isUnusedInterface[0] = true;
									initInterfaceMetrics(row);
								}
							} else {
								isUnusedInterface[0] = true;
								initInterfaceMetrics(row);
							}
							// An invalid row is always dropped. With unused ports shown, only the
							// filter set applies. Otherwise the row must also be in use with admin
							// status "up". An empty filter set accepts every row, and a non-empty
							// one matches either the name or the index.
							if (isInterfaceValid[0]) {
								if (monitorUnusedPort) {
									if (interfacesList.size() > 0) {
										if (interfacesList.contains(interfaceName)
												|| interfacesList.contains(interfaceIndex)) {
											rows.add(row);
										}
									} else {
										rows.add(row);
									}
								} else {
									if (!isUnusedInterface[0] && row.containsKey("Interface Admin Status")
											&& row.get("Interface Admin Status") != null && TraceOrgSDKUtil
													.getStringValue(row.get("Interface Admin Status"))
													.equalsIgnoreCase("up")) {
										if (interfacesList.size() > 0) {
											if (interfacesList.contains(interfaceName)
													|| interfacesList.contains(interfaceIndex)) {
												rows.add(row);
											}
										} else {
											rows.add(row);
										}
									}
								}
							}
						}
					} catch (Exception exception) {
						_logger.error(exception);
					}
				});
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return rows;
	}

	/**
	 * Code 1 maps to "up" and 2 to "down". Every other code, including 0 and unknown values, maps
	 * to "testing".
	 */
	private static String getInterfaceAdminStatus(short status) {
		return (status == 1 ? "up" : (status == 2 ? "down" : "testing"));
	}

	/**
	 * Codes 1 to 6 map to their text names. Any other code yields "unknown", the same as code 4.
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
		}
		return result;
	}

	/**
	 * Creates the signature file for a system OID when it has no content yet. It asks the engine
	 * which metrics of the vendor template answer on this device and saves the engine's "result"
	 * map as YAML. Existing non-empty files are left untouched.
	 */
	private void generateDeviceSignature(String systemOID, HashMap<String, Object> context,
			HashMap<String, Object> pluginContext) {
		File dir = new File(
				TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-signature");
		try {
			HashMap<String, Object> metricContext = loadConfigFile(systemOID + ".yml");
			File file = new File(dir + TraceOrgSDKConstants.PATH_SEPARATOR + systemOID + ".yml");
			// The OID comes from the device reply and becomes part of a file name, so the path
			// must stay inside the signature folder before any file is created.
			if (!isInsideDirectory(dir, file)) {
				_logger.warn("invalid system oid " + systemOID);
				return;
			}
			// The file is created empty before the vendor lookup. If the later steps find nothing,
			// that empty file stays, and the next discovery tries generation again because its
			// content is still empty.
			if (!file.exists()) {
				file.createNewFile();
			}
			if (metricContext == null || metricContext.size() == 0) {
				if (systemOID.indexOf(".") != -1) {
					_logger.info("generating device signature file for " + systemOID);
					// Splitting a dotted OID yields an empty first element, so index 7 is the
					// seventh number. For example ".1.2.3.4.5.6.7.8" gives "7", which is the key
					// into the vendors map held in Redis. A shorter OID throws, and the exception
					// is logged below.
					String vendorId = systemOID.split("\\.")[7];
					HashMap<String, String> vendors = TraceOrgRedisClientUtil.getRedisClient().getVendors();
					if (vendors != null && vendors.get(vendorId) != null) {
						// The vendor name from Redis names the template file, for example
						// "<vendor>.yml" in the same folder.
						HashMap<String, Object> configContext = loadConfigFile(vendors.get(vendorId) + ".yml");
						if (configContext != null && configContext.size() > 0) {
							pluginContext.put("device-metrics", configContext);
							pluginContext.put("system-oid", systemOID);
							context.put("plugin-context", pluginContext);
							// The engine receives the vendor template as "device-metrics" together
							// with the OID. These entries stay in the caller's plugin context
							// after this method returns.
							String output = TraceOrgPythonEngineUtil.discover(context);
							if (output != null && output.length() > 0) {
								HashMap<String, Object> resultOutput = (HashMap<String, Object>) TraceOrgSDKUtil
										.deserialize(output);
								if (resultOutput != null && resultOutput.size() > 0) {
									HashMap<String, Object> metricDetails = (HashMap<String, Object>) resultOutput
											.get("result");
									if (metricDetails.size() > 0) {
										_logger.info(systemOID + " qualified metrics " + metricDetails.toString());
										// The YAML writer replaces the empty file with the metrics
										// the engine reported for this OID. collect then loads it
										// through loadDeviceSignature.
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
	 * Copies only the credential fields that fit the SNMP version and v3 security level into a new
	 * map. Without a version it returns an empty map, and an unknown version name makes the enum
	 * valueOf throw IllegalArgumentException to the caller.
	 */
	public static HashMap<String, Object> getSNMPCredentials(HashMap<String, Object> pluginContext) {
		HashMap<String, Object> credentials = new HashMap<>();
		if (pluginContext.containsKey("version") && pluginContext.get("version") != null) {
			if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString())
					== TraceOrgSDKConstants.Version.v3) {
				credentials.put("version", TraceOrgSDKConstants.Version.v3);
				// Level 1 carries only the user name. A v3 level other than 1, 2 or 3 produces a
				// map holding just the version.
				if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null
						&& TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 1) {
					credentials.put("security-level", 1);
					if (pluginContext.containsKey("user-name") && pluginContext.get("user-name") != null) {
						credentials.put("user-name", pluginContext.get("user-name"));
					}
				} else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null
						&& TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 2) {
					// Level 2 adds the security name, the authentication protocol and the
					// authentication password.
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
				} else if (pluginContext.containsKey("security-level") && pluginContext.get("security-level") != null
						&& TraceOrgSDKUtil.getIntegerValue(pluginContext.get("security-level")) == 3) {
					// Level 3 adds the private password and privacy protocol on top of the level-2
					// fields.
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
					if (pluginContext.containsKey("privacy-protocol")
							&& pluginContext.get("privacy-protocol") != null) {
						credentials.put("privacy-protocol", pluginContext.get("privacy-protocol"));
					}
				}
			} else {
				// Every non-v3 version is sent as v1 unless it is exactly v2c. The community is
				// copied when present, and a map holding only the version is still non-empty, so
				// callers go on to the engine.
				credentials.put("version", TraceOrgSDKConstants.Version.v1);
				if (TraceOrgSDKConstants.Version.valueOf(pluginContext.get("version").toString())
						== TraceOrgSDKConstants.Version.v2c) {
					credentials.put("version", TraceOrgSDKConstants.Version.v2c);
				}
				if (pluginContext.containsKey("community") && pluginContext.get("community") != null) {
					credentials.put("community", pluginContext.get("community"));
				}
			}
		}
		return credentials;
	}

	/**
	 * Refer SDK documentation (destroy method)
	 */
	@Override
	public void destroy(HashMap<String, Object> context) {
	}

	/**
	 * Gathers the speed rules for the polled host from the context's "interface-speed" list, where
	 * each entry maps a host to a list of rule maps. Later maps overwrite earlier keys. An empty
	 * map means no rules, and getInterfaceMetrics then keeps the polled speed.
	 */
	private static HashMap<String, Object> getInterfaceSpeedContext(HashMap<String, Object> context) {
		HashMap<String, Object> result = new HashMap<>();
		try {
			if (context != null) {
				HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				if (pluginContext != null) {
					String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					if (host != null && context.get("interface-speed") != null
							&& !TraceOrgSDKUtil.getStringValue(context.get("interface-speed")).equalsIgnoreCase("")) {
						List<HashMap<String, List<HashMap<String, Object>>>> deviceSpeedContexts = (List<HashMap<String, List<HashMap<String, Object>>>>) context
								.get("interface-speed");
						if (deviceSpeedContexts.size() > 0) {
							deviceSpeedContexts.forEach(speedContext -> {
								if (speedContext.containsKey(host) && speedContext.get(host) != null) {
									List<HashMap<String, Object>> speeds = speedContext.get(host);
									if (speeds != null && speeds.size() > 0) {
										// All rule maps for the host are flattened into one map,
										// so a pattern repeated in a later map replaces the
										// earlier speed.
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
	 * Matches the text against each rule key, ignoring case for the wildcard forms. "*x" matches a
	 * suffix, "x*" a prefix, "*x*" a substring, and a plain key an equal text. It returns the
	 * original speed when nothing matches.
	 */
	private static long getInterfaceSpeed(String value, long speed, HashMap<String, Object> interfaceSpeedContext) {
		long[] result = { speed };
		interfaceSpeedContext.keySet().forEach(key -> {
			// Every key is checked with no early exit, so when several keys match, the winner
			// depends on HashMap iteration order. For example "eth*" and "*0" both match "eth0".
			if (key.startsWith("*") && !key.endsWith("*")) {
				if (value.toLowerCase().endsWith(key.toLowerCase().substring(1))) {
					result[0] = (TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key)));
				}
			} else if (!key.startsWith("*") && key.endsWith("*")) {
				if (value.toLowerCase().startsWith(key.toLowerCase().substring(0, (key.length() - 1)))) {
					result[0] = (TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key)));
				}
			} else if (key.startsWith("*") && key.endsWith("*")) {
				if (value.toLowerCase().contains(key.toLowerCase().substring(1, (key.length() - 1)))) {
					result[0] = (TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key)));
				}
			} else if (!key.startsWith("*") && !key.endsWith("*")) {
				if (value.equalsIgnoreCase(key)) {
					result[0] = (TraceOrgSDKUtil.getLongValue(interfaceSpeedContext.get(key)));
				}
			}
		});
		return result[0];
	}

	/**
	 * Gives rows without traffic the same traffic, packet and utilisation keys as measured rows,
	 * all set to 0.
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
	 * Refer SDK documentation (test-discover method)
	 */
	@Override
	public HashMap<String, Object> testDiscover(HashMap<String, Object> context) {
		// Returns a fixed successful discovery for the host in the plugin context without
		// contacting it. The node string has no systemOID or Type.
		HashMap<String, Object> result = new HashMap<>();
		HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
		String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
		result.put("Status", (short) 1);
		result.put("status", "success");
		List<String> nodes = new ArrayList<>();
		nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
		result.put("result", nodes);
		return result;
	}

	/**
	 * Refer SDK documentation (test-collect method)
	 */
	@Override
	public HashMap<String, Object> testCollect(HashMap<String, Object> context) {
		// Returns demo metrics for testing. The uptime, location, name, OID and description are
		// fixed, while CPU, memory, RTT and interface figures are random on each call.
		HashMap<String, Object> metricDetails = new HashMap<>();
		Random random = new Random();
		metricDetails.put("Uptime (Seconds)", 86400);
		metricDetails.put("Uptime", "1 day 0 hour 0 minute");
		metricDetails.put("System Location", "Acme-Springfield");
		metricDetails.put("System Name", "DEMO_PTR_001");
		metricDetails.put("System OID", ".1.3.6.1.4.1.11.2.3.9.1");
		metricDetails.put("System Description", "HP ETHERNET MULTI-ENVIRONMENT");
		metricDetails.put("CPU (%)", random.nextInt(100));
		metricDetails.put("Memory (%)", random.nextInt(20) + 30);
		// A draw below 3 out of 50, about 6% of calls, produces an RTT of 100 to 199 ms. Otherwise
		// it is 0 to 24 ms.
		if ((3 > random.nextInt(50))) {
			metricDetails.put("RTT (ms)", random.nextInt(100) + 100);
		} else {
			metricDetails.put("RTT (ms)", random.nextInt(25));
		}
		// nextInt(1) always returns 0, so the demo packet loss is always 0.
		metricDetails.put("Packet Lost (%)", random.nextInt(1));
		metricDetails.put("64 Bit Counter", "no");
		metricDetails.put("Interfaces", testGetInterFaces(random));
		return metricDetails;
	}

	/**
	 * Builds three fixed demo interfaces. Every status is "up", so each one gets traffic, volume
	 * and packet figures, while discards and errors are non-zero only about 6% of the time.
	 */
	private List<HashMap<String, Object>> testGetInterFaces(Random random) {
		List<HashMap<String, Object>> interfaceDetail = new ArrayList<>();
		String[] indexs = { "1", "2", "3" };
		String[] types = { "softwareLoopback", "ethernetCsmacd", "ethernetCsmacd" };
		String[] status = { "up", "up", "up" };
		String[] interfaces = { "LOOPBACK", "NetDrvr", "uAP_drvr" };
		String[] addresses = { "f0:92:1c:64:f7:6e", "c:84:dc:82:10:eb", "" };
		String[] lastChanges = { "01 minutes 59 seconds", "01 minutes 59 seconds", "01 minutes 59 seconds" };
		String[] ips = { "127.0.0.1", "192.168.1.35", "192.168.223.1" };
		for (int i = 0; i < indexs.length; i++) {
			HashMap<String, Object> metric = new HashMap<>();
			metric.put("Interface", interfaces[i]);
			// The index is filled with the interface name rather than a number.
			metric.put("Interface Index", interfaces[i]);
			metric.put("Interface Alias", "");
			metric.put("Interface Description", "");
			metric.put("Interface Type", types[i]);
			metric.put("Interface Operational Status", status[i]);
			metric.put("Interface Address", addresses[i]);
			metric.put("Interface Admin Status", status[i]);
			metric.put("Interface Speed (Mbps)", 10);
			if (Objects.equals(status[i], "up")) {
				long inTraffic = random.nextInt(50) * 1024;
				long outTraffic = random.nextInt(50) * 1024;
				metric.put("Interface IN Traffic (bps)", inTraffic);
				metric.put("Interface OUT Traffic (bps)", outTraffic);
				metric.put("Interface Traffic (bps)", inTraffic + outTraffic);
				long value = TraceOrgSDKUtil.getLongValue(metric.get("Interface Speed (Mbps)"));
				value = value * 1000000;
				// With a 10 Mbps speed, the bit rate is at most 49·1024 = 50,176 bps. 50,176·100 /
				// 10,000,000 rounds down to 0, so the demo utilisation is always 0%.
				metric.put("Interface IN Utilization (%)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
						.convertToLongValue(metric.get("Interface IN Traffic (bps)")) * 100 / value));
				metric.put("Interface OUT Utilization (%)", TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil
						.convertToLongValue(metric.get("Interface OUT Traffic (bps)")) * 100 / value));
				long interfaceUtilization = (TraceOrgSDKUtil
						.convertToLongValue(TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Utilization (%)"))
								+ TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Utilization (%)")))
						/ 2);
				metric.put("Interface Utilization (%)", interfaceUtilization);
				long inTrafficVolume = random.nextInt(100000) * 1024;
				long outTrafficVolume = random.nextInt(100000) * 1024;
				metric.put("Interface IN Traffic Volume (Bytes)", inTrafficVolume);
				metric.put("Interface OUT Traffic Volume (Bytes)", outTrafficVolume);
				metric.put("Interface Traffic Volume (Bytes)", inTrafficVolume + outTrafficVolume);
				long inPackets = random.nextInt(10000000);
				long outPackets = random.nextInt(10000000);
				metric.put("Interface OUT Packets", outPackets);
				metric.put("Interface IN Packets", inPackets);
				metric.put("Interface Packets", inPackets + outPackets);
				inTraffic = random.nextInt(700) * 1024;
				outTraffic = random.nextInt(800) * 1024;
				metric.put("Interface IN Traffic (Bytes)", inTraffic);
				metric.put("Interface OUT Traffic (Bytes)", outTraffic);
				metric.put("Interface Traffic (Bytes)", inTraffic + outTraffic);
			}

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

			long calculatedValue = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Discards"))
					+ TraceOrgSDKUtil.convertToLongValue(metric.get("Interface Packet Errors"));
			long value = TraceOrgSDKUtil.convertToLongValue(metric.get("Interface OUT Packets"))
					+ TraceOrgSDKUtil.convertToLongValue(metric.get("Interface IN Packets"));
			// The packet total is positive for most random draws. The else branch covers the case
			// where both packet draws are 0.
			if (value > 0) {
				metric.put("Interface Packet Lost (%)",
						TraceOrgSDKUtil.convertToLongValue(calculatedValue * 100 / value));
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
