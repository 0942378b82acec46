/*
 * Turns Windows host data returned by a Python engine into a flat map of labelled metrics for one
 * host. discover checks that credentials are present, optionally pings the host, and runs an
 * engine discovery that yields a single host/ip node or an error code. collect runs the engine
 * itself, while parse reads an engine result already placed in the context; both then map the same
 * raw keys to display names. Both then call the private helpers to add interface, disk, per-core
 * CPU, process and service lists, and finally merge ping details. Every lookup goes through
 * isMapValueNotEmpty, so absent or blank raw values are skipped rather than stored.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance fields, only the shared static logger, so every call builds and returns its
 * own maps and calls do not depend on earlier ones.
 */
public class TraceOrgWindowsWMIMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

	/**
	 * The second argument is the label passed to the SDK logger for every message this plugin
	 * writes.
	 */
	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgWindowsWMIMetricCollectorPlugin.class, "Windows WMI Metric Collector");

	/**
	 * Needs no setup: collect and parse get everything they need from the context passed to each
	 * call.
	 */
	@Override
	public void init(HashMap<String, Object> context) {
	}

	/**
	 * Returns a map that always has a numeric Status entry. On success it also holds status
	 * "success" and a one-element result list; otherwise it holds error-code, and error-exception
	 * as well when an exception was caught. A null context or missing plugin-context returns the
	 * map with only Status set to 0.
	 */
	public HashMap<String, Object> discover(HashMap<String, Object> context) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		// Starts true so that, when no ping check is asked for, reachability is assumed and
		// discovery goes straight to the engine.
		boolean status = true;
		// Status begins at 0 and stays 0 when credentials are missing or the context is
		// incomplete; only the branches below change it.
		result.put("Status", Short.valueOf((short) 0));
		String host = null;
		try {
			if (context != null) {
				HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				if (pluginContext != null) {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					_logger.debug("discovery request:" + host);

					// Only checks that both keys are present, not that their values are non-empty;
					// host itself is not checked here.
					if ((pluginContext.get("username") != null) && (pluginContext.get("password") != null)) {
						// The ping runs only when ping-check-required equals "yes"; nmap-ping then
						// picks the NMap-based check over the plain one.
						if ((context.get("ping-check-required") != null) && (context.get("ping-check-required").equals("yes"))) {
							if ((context.get("nmap-ping") != null) && (context.get("nmap-ping").equals("yes"))) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}

						if (status) {
							// Status becomes 1 as soon as the host passes reachability, before the
							// engine call, so it stays 1 even when discovery below fails.
							result.put("Status", Short.valueOf((short) 1));
							// Discovery counts as successful when the engine returns any non-blank
							// text; the text itself is not parsed.
							String output = TraceOrgPythonEngineUtil.discover(context);
							if ((output != null) && (output.trim().length() > 0)) {
								result.put("status", "success");

								List<String> nodes = new ArrayList<String>();
								// The node is one string built from the resolved host name and IP,
								// in the form host:<name>,ip:<address>.
								nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));
								result.put("result", nodes);

							} else {
								// When the engine's error text contains ErrorReturnCode_1 the
								// result reports invalid credentials; any other error, including a
								// null one, is passed through with the host appended in brackets.
								if ((TraceOrgPythonEngineUtil.getError(context) != null) && (TraceOrgPythonEngineUtil.getError(context).contains("ErrorReturnCode_1"))) {
									result.put("error-code", String.format("Invalid Credentials [%s]", host));
								} else {
									result.put("error-code", TraceOrgPythonEngineUtil.getError(context) + " [" + host + "]");
								}
							}
						} else {
							// An unreachable host gets Status 4, the only value set that differs
							// from the success path.
							result.put("error-code", String.format("Ping Failed [%s]", host));
							result.put("Status", Short.valueOf((short) 4));
						}
					} else {
						_logger.info("no valid credentials found");
						result.put("error-code", "no valid credentials found");
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
			result.put("error-exception", exception.getMessage());
			result.put("error-code", exception.getMessage() + " [" + host + "]");
			_logger.warn("failed to discover " + host);
		}
		_logger.debug(String.format("discovery result %s of %s ", new Object[] { result.toString(), host }));

		return result;
	}

	/**
	 * Returns null when the context, plugin-context, credentials or host are missing or the engine
	 * output is empty. If an exception is thrown after the map is created, the partly filled map
	 * is returned instead.
	 */
	public HashMap<String, Object> collect(HashMap<String, Object> context) {
		HashMap<String, Object> metricDetails = null;
		String host = null;
		try {
			if (context != null) {
				HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				if (pluginContext != null) {
					_logger.debug("metric collection request:" + pluginContext.get("host"));

					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

					// Unlike discover, host must also be present here, since it is needed for the
					// ping details at the end.
					if ((pluginContext.get("username") != null) && (pluginContext.get("password") != null) && (pluginContext.get("host") != null)) {

						HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);
						// The result map is created only after the engine output is non-empty,
						// which is what keeps the null return for empty output.
						if ((outputs != null) && (outputs.size() > 0)) {
							metricDetails = new HashMap<String, Object>();
							// The metrics section is a flat map of raw counter names; each raw
							// name is copied under a display name only when its value is
							// non-blank.
							if (isMapValueNotEmpty(outputs, "metrics")) {
								HashMap<String, Object> output = (HashMap<String, Object>) outputs.get("metrics");

								if (isMapValueNotEmpty(output, "PercentProcessorTime")) {
									metricDetails.put("CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentProcessorTime"))));
								}

								if (isMapValueNotEmpty(output, "InterruptsPersec")) {
									metricDetails.put("Interrupts/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("InterruptsPersec"))));
								}

								if (isMapValueNotEmpty(output, "PercentUserTime")) {
									metricDetails.put("User CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentUserTime"))));
								}

								if (isMapValueNotEmpty(output, "PercentInterruptTime")) {
									metricDetails.put("Interrupt CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentInterruptTime"))));
								}

								if (isMapValueNotEmpty(output, "PercentIdleTime")) {
									metricDetails.put("Idle CPU(%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentIdleTime"))));
								}

								// The formatted Uptime is derived from the seconds value just
								// stored, read back as a string and then as a long, so both
								// entries always come from the same raw value.
								if (isMapValueNotEmpty(output, "SystemUpTime")) {
									metricDetails.put("Uptime (Seconds)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("SystemUpTime"))));
									metricDetails.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(TraceOrgSDKUtil.getStringValue(metricDetails.get("Uptime (Seconds)")))));

								}

								if (isMapValueNotEmpty(output, "Processes")) {
									metricDetails.put("Running Processes", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("Processes"))));
								}

								if (isMapValueNotEmpty(output, "ProcessorQueueLength")) {
									metricDetails.put("Processor Queue Length", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("ProcessorQueueLength"))));
								}

								if (isMapValueNotEmpty(output, "Threads")) {
									metricDetails.put("Threads", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("Threads"))));
								}

								// This must stay ahead of the free-memory and installed-memory
								// blocks below, which read Available Memory (MB) back from the
								// result map.
								if (isMapValueNotEmpty(output, "AvailableMBytes")) {
									metricDetails.put("Available Memory (MB)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("AvailableMBytes"))));
								}

								// Dividing by 1048576 (1024 × 1024) turns bytes into whole
								// megabytes with integer truncation, so 4294967296 bytes gives
								// 4096 MB and anything below 1 MB gives 0.
								if (isMapValueNotEmpty(output, "CommittedBytes")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("CommittedBytes")) / 1048576L;
									metricDetails.put("Committed Memory (MB)", Long.valueOf(value));
								}

								if (isMapValueNotEmpty(output, "CommitLimit")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("CommitLimit")) / 1048576L;
									metricDetails.put("Committed Memory Limit (MB)", Long.valueOf(value));
								}

								if (isMapValueNotEmpty(output, "FreeAndZeroPageListBytes")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("FreeAndZeroPageListBytes")) / 1048576L;
									metricDetails.put("Free Memory (MB)", Long.valueOf(value));
									// Cache memory is available memory minus free memory, for
									// example 3000 MB available and 1200 MB free gives 1800 MB.
									metricDetails.put("Cache Memory (MB)", Long.valueOf(TraceOrgSDKUtil.getLongValue(TraceOrgSDKUtil.getStringValue(metricDetails.get("Available Memory (MB)"))) - value));
								}

								if (isMapValueNotEmpty(output, "PoolPagedBytes")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("PoolPagedBytes")) / 1048576L;
									metricDetails.put("Paged Memory (MB)", Long.valueOf(value));
								}

								if (isMapValueNotEmpty(output, "PoolNonpagedBytes")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("PoolNonpagedBytes")) / 1048576L;
									metricDetails.put("Non Paged Memory (MB)", Long.valueOf(value));
								}

								if (isMapValueNotEmpty(output, "PagesPersec")) {
									metricDetails.put("Pages/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PagesPersec"))));
								}

								if (isMapValueNotEmpty(output, "PageFaultsPersec")) {
									metricDetails.put("Page Faults/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PageFaultsPersec"))));
								}

								if (isMapValueNotEmpty(output, "ContextSwitchesPersec")) {
									metricDetails.put("Context Switches/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("ContextSwitchesPersec"))));
								}

								if (isMapValueNotEmpty(output, "Name")) {
									metricDetails.put("System Name", TraceOrgSDKUtil.getStringValue(output.get("Name")));
								}

								if (isMapValueNotEmpty(output, "NumberOfProcessors")) {
									metricDetails.put("Physical Processors", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("NumberOfProcessors"))));
								}

								if (isMapValueNotEmpty(output, "Manufacturer")) {
									metricDetails.put("Vendor", TraceOrgSDKUtil.getStringValue(output.get("Manufacturer")));
								}

								if (isMapValueNotEmpty(output, "Model")) {
									metricDetails.put("Model", TraceOrgSDKUtil.getStringValue(output.get("Model")));
								}

								if (isMapValueNotEmpty(output, "SystemType")) {
									metricDetails.put("CPU Type", TraceOrgSDKUtil.getStringValue(output.get("SystemType")));
								}

								// Used memory is installed minus available and Memory (%) is used
								// × 100 / installed with long division, for example 8192 MB
								// installed and 2048 MB available gives 6144 MB used and 75 %.
								if (isMapValueNotEmpty(output, "TotalPhysicalMemory")) {
									long value = TraceOrgSDKUtil.convertToLongValue(output.get("TotalPhysicalMemory")) / 1048576L;
									metricDetails.put("Installed Memory (MB)", Long.valueOf(value));

									if (isMapValueNotEmpty(metricDetails, "Available Memory (MB)")) {
										metricDetails.put("Used Memory (MB)", Long.valueOf(TraceOrgSDKUtil.getLongValue(metricDetails.get("Installed Memory (MB)")) - TraceOrgSDKUtil.getLongValue(metricDetails.get("Available Memory (MB)"))));
										metricDetails.put("Memory (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Used Memory (MB)")) * 100L / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Installed Memory (MB)"))));
									}
								}

								if (isMapValueNotEmpty(output, "Caption")) {
									metricDetails.put("OS Name", TraceOrgSDKUtil.getStringValue(output.get("Caption")));
								}

								if (isMapValueNotEmpty(output, "Version")) {
									metricDetails.put("OS Version", TraceOrgSDKUtil.getStringValue(output.get("Version")));
								}

								// Both parts must be present; the values are joined with a dot
								// before conversion, so major 2 and minor 0 become "2.0".
								if ((isMapValueNotEmpty(output, "ServicePackMajorVersion")) && (isMapValueNotEmpty(output, "ServicePackMinorVersion"))) {
									metricDetails.put("OS Service Pack", TraceOrgSDKUtil.getStringValue(output.get("ServicePackMajorVersion") + "." + TraceOrgSDKUtil.getStringValue(output.get("ServicePackMinorVersion"))));
								}

								if (isMapValueNotEmpty(output, "SerialNumber")) {
									metricDetails.put("Serial Number", TraceOrgSDKUtil.getStringValue(output.get("SerialNumber")));
								}
							}

							// Core and logical-processor counts are summed over every processor
							// entry, so two sockets of 4 cores and 8 logical processors each give
							// 8 cores and 16 logical processors.
							if (isMapValueNotEmpty(outputs, "win32_processor")) {
								List<HashMap<String, Object>> processorResult = (List<HashMap<String, Object>>) outputs.get("win32_processor");
								long cpuCores = 0L, logicalCpuCores = 0L;
								for (HashMap<String, Object> processor : processorResult) {

									if (isMapValueNotEmpty(processor, "NumberOfCores")) {
										cpuCores += TraceOrgSDKUtil.convertToLongValue(processor.get("NumberOfCores"));
									}

									if (isMapValueNotEmpty(processor, "Caption")) {
										// Each processor overwrites the description, so the last
										// entry in the list decides it.
										metricDetails.put("CPU Description", TraceOrgSDKUtil.getStringValue(processor.get("Caption")));
									}

									if (isMapValueNotEmpty(processor, "NumberOfLogicalProcessors")) {
										logicalCpuCores += TraceOrgSDKUtil.convertToLongValue(processor.get("NumberOfLogicalProcessors"));
									}
								}

								// A total of zero, or a list with no usable counts, leaves both
								// entries out instead of storing 0.
								if (cpuCores > 0L) {
									metricDetails.put("CPU Cores", Long.valueOf(cpuCores));
								}

								if (logicalCpuCores > 0L) {
									metricDetails.put("Logical Processors", Long.valueOf(logicalCpuCores));
								}
							}

							// The helpers each catch their own exceptions, so a failure in one
							// section does not stop the later sections or the ping step.
							setInterfaceDetails(outputs, metricDetails);

							setLogicalDisk(outputs, metricDetails);

							// When per-core data is present this replaces the numeric CPU Cores
							// total set above with a list under the same key.
							setCpuData(outputs, metricDetails);

							// Must run after the processor block, because per-process CPU %
							// divides by the Logical Processors value stored there.
							setProcessData(outputs, metricDetails);

							setServiceData(outputs, metricDetails);

							// Ping details are merged last with putAll, so any ping key that
							// matches an existing metric name replaces it.
							if ((context.get("nmap-ping") != null) && (context.get("nmap-ping").equals("yes"))) {
								metricDetails.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
							} else {
								metricDetails.putAll(TraceOrgNetworkUtil.getPingDetails(host));
							}
						}
					}

					if (metricDetails != null) {
						_logger.debug(String.format("metric details of %s : %s", new Object[] { host, metricDetails.toString() }));
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
			_logger.warn("failed to collect windows metric " + host);
		}
		return metricDetails;
	}

	/**
	 * Builds the same metric map as collect from an engine result already stored under the
	 * context's result key, without calling the engine. Unlike collect it never returns null: with
	 * no usable result it returns an empty map.
	 */
	public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
		HashMap<String, Object> metricDetails = new HashMap<String, Object>();
		try {
			if (context != null) {
				HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				// Without a non-null result entry nothing is read and the empty map is returned.
				if (context.containsKey("result") && context.get("result") != null) {
					// When plugin-context is absent this lookup throws; the exception is caught
					// below and the empty map is returned.
					String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");
					// This block mirrors collect step by step, so a change to a metric name or
					// formula there needs the same change here.
					if ((outputs != null) && (outputs.size() > 0)) {
						metricDetails = new HashMap<String, Object>();
							// Unlike collect, this reads the metrics section without first
							// checking that it exists. Each lookup below goes through
							// isMapValueNotEmpty, which returns false on a null map.
							HashMap<String, Object> output = (HashMap<String, Object>) outputs.get("metrics");

							if (isMapValueNotEmpty(output, "PercentProcessorTime")) {
								metricDetails.put("CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentProcessorTime"))));
							}

							if (isMapValueNotEmpty(output, "InterruptsPersec")) {
								metricDetails.put("Interrupts/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("InterruptsPersec"))));
							}

							if (isMapValueNotEmpty(output, "PercentUserTime")) {
								metricDetails.put("User CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentUserTime"))));
							}

							if (isMapValueNotEmpty(output, "PercentInterruptTime")) {
								metricDetails.put("Interrupt CPU (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentInterruptTime"))));
							}

							if (isMapValueNotEmpty(output, "PercentIdleTime")) {
								metricDetails.put("Idle CPU(%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PercentIdleTime"))));
							}

							if (isMapValueNotEmpty(output, "SystemUpTime")) {
								metricDetails.put("Uptime (Seconds)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("SystemUpTime"))));
								metricDetails.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.getLongValue(TraceOrgSDKUtil.getStringValue(metricDetails.get("Uptime (Seconds)")))));
							}

							if (isMapValueNotEmpty(output, "Processes")) {
								metricDetails.put("Running Processes", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("Processes"))));
							}

							if (isMapValueNotEmpty(output, "ProcessorQueueLength")) {
								metricDetails.put("Processor Queue Length", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("ProcessorQueueLength"))));
							}

							if (isMapValueNotEmpty(output, "Threads")) {
								metricDetails.put("Threads", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("Threads"))));
							}

							if (isMapValueNotEmpty(output, "AvailableMBytes")) {
								metricDetails.put("Available Memory (MB)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("AvailableMBytes"))));
							}

							if (isMapValueNotEmpty(output, "CommittedBytes")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("CommittedBytes")) / 1048576L;
								metricDetails.put("Committed Memory (MB)", Long.valueOf(value));
							}

							if (isMapValueNotEmpty(output, "CommitLimit")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("CommitLimit")) / 1048576L;
								metricDetails.put("Committed Memory Limit (MB)", Long.valueOf(value));
							}

							if (isMapValueNotEmpty(output, "FreeAndZeroPageListBytes")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("FreeAndZeroPageListBytes")) / 1048576L;
								metricDetails.put("Free Memory (MB)", Long.valueOf(value));
								metricDetails.put("Cache Memory (MB)", Long.valueOf(TraceOrgSDKUtil.getLongValue(TraceOrgSDKUtil.getStringValue(metricDetails.get("Available Memory (MB)"))) - value));
							}

							if (isMapValueNotEmpty(output, "PoolPagedBytes")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("PoolPagedBytes")) / 1048576L;
								metricDetails.put("Paged Memory (MB)", Long.valueOf(value));
							}

							if (isMapValueNotEmpty(output, "PoolNonpagedBytes")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("PoolNonpagedBytes")) / 1048576L;
								metricDetails.put("Non Paged Memory (MB)", Long.valueOf(value));
							}

							if (isMapValueNotEmpty(output, "PagesPersec")) {
								metricDetails.put("Pages/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PagesPersec"))));
							}

							if (isMapValueNotEmpty(output, "PageFaultsPersec")) {
								metricDetails.put("Page Faults/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("PageFaultsPersec"))));
							}

							if (isMapValueNotEmpty(output, "ContextSwitchesPersec")) {
								metricDetails.put("Context Switches/sec", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("ContextSwitchesPersec"))));
							}

							if (isMapValueNotEmpty(output, "Name")) {
								metricDetails.put("System Name", TraceOrgSDKUtil.getStringValue(output.get("Name")));
							}

							if (isMapValueNotEmpty(output, "NumberOfProcessors")) {
								metricDetails.put("Physical Processors", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(output.get("NumberOfProcessors"))));
							}

							if (isMapValueNotEmpty(output, "Manufacturer")) {
								metricDetails.put("Vendor", TraceOrgSDKUtil.getStringValue(output.get("Manufacturer")));
							}

							if (isMapValueNotEmpty(output, "Model")) {
								metricDetails.put("Model", TraceOrgSDKUtil.getStringValue(output.get("Model")));
							}

							if (isMapValueNotEmpty(output, "SystemType")) {
								metricDetails.put("CPU Type", TraceOrgSDKUtil.getStringValue(output.get("SystemType")));
							}

							if (isMapValueNotEmpty(output, "TotalPhysicalMemory")) {
								long value = TraceOrgSDKUtil.convertToLongValue(output.get("TotalPhysicalMemory")) / 1048576L;
								metricDetails.put("Installed Memory (MB)", Long.valueOf(value));

								if (isMapValueNotEmpty(metricDetails, "Available Memory (MB)")) {
									metricDetails.put("Used Memory (MB)", Long.valueOf(TraceOrgSDKUtil.getLongValue(metricDetails.get("Installed Memory (MB)")) - TraceOrgSDKUtil.getLongValue(metricDetails.get("Available Memory (MB)"))));
									metricDetails.put("Memory (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Used Memory (MB)")) * 100L / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Installed Memory (MB)"))));
								}
							}

							if (isMapValueNotEmpty(output, "Caption")) {
								metricDetails.put("OS Name", TraceOrgSDKUtil.getStringValue(output.get("Caption")));
							}

							if (isMapValueNotEmpty(output, "Version")) {
								metricDetails.put("OS Version", TraceOrgSDKUtil.getStringValue(output.get("Version")));
							}

							if ((isMapValueNotEmpty(output, "ServicePackMajorVersion")) && (isMapValueNotEmpty(output, "ServicePackMinorVersion"))) {
								metricDetails.put("OS Service Pack", TraceOrgSDKUtil.getStringValue(output.get("ServicePackMajorVersion") + "." + TraceOrgSDKUtil.getStringValue(output.get("ServicePackMinorVersion"))));
							}

							if (isMapValueNotEmpty(output, "SerialNumber")) {
								metricDetails.put("Serial Number", TraceOrgSDKUtil.getStringValue(output.get("SerialNumber")));
							}
						

						// The processor totals are summed the same way as in collect and must
						// likewise come before setProcessData.
						if (isMapValueNotEmpty(outputs, "win32_processor")) {
							List<HashMap<String, Object>> processorResult = (List<HashMap<String, Object>>) outputs.get("win32_processor");
							long cpuCores = 0L, logicalCpuCores = 0L;
							for (HashMap<String, Object> processor : processorResult) {

								if (isMapValueNotEmpty(processor, "NumberOfCores")) {
									cpuCores += TraceOrgSDKUtil.convertToLongValue(processor.get("NumberOfCores"));
								}

								if (isMapValueNotEmpty(processor, "Caption")) {
									metricDetails.put("CPU Description", TraceOrgSDKUtil.getStringValue(processor.get("Caption")));
								}

								if (isMapValueNotEmpty(processor, "NumberOfLogicalProcessors")) {
									logicalCpuCores += TraceOrgSDKUtil.convertToLongValue(processor.get("NumberOfLogicalProcessors"));
								}
							}

							if (cpuCores > 0L) {
								metricDetails.put("CPU Cores", Long.valueOf(cpuCores));
							}

							if (logicalCpuCores > 0L) {
								metricDetails.put("Logical Processors", Long.valueOf(logicalCpuCores));
							}
						}

						// The helper order matches collect: setCpuData can replace the CPU Cores
						// count with a list, and setProcessData reads Logical Processors.
						setInterfaceDetails(outputs, metricDetails);

						setLogicalDisk(outputs, metricDetails);

						setCpuData(outputs, metricDetails);

						setProcessData(outputs, metricDetails);

						setServiceData(outputs, metricDetails);

						// Ping details come from the host in plugin-context, not from the stored
						// result, so this step still contacts the host.
						if ((context.get("nmap-ping") != null) && (context.get("nmap-ping").equals("yes"))) {
							metricDetails.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
						} else {
							metricDetails.putAll(TraceOrgNetworkUtil.getPingDetails(host));
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return metricDetails;
	}

	/**
	 * Adds a Disk Volumes list with per-volume space figures plus summed disk totals, and a
	 * separate Disks list with per-disk I/O rates. Each section is skipped when its raw key is
	 * blank.
	 */
	private void setLogicalDisk(HashMap<String, Object> outputs, HashMap<String, Object> metricDetails) {
		try {
			if (isMapValueNotEmpty(outputs, "logical_disk")) {
				List<HashMap<String, Object>> logicalDiskList = new ArrayList<>();
				// These three accumulators span the whole volume loop; totalSpace and totalFree
				// feed the summary entries after the loop.
				float totalSpace = 0, totalFree = 0, totalCapacity = 0;
				List<HashMap<String, Object>> logicalDiskResult = (List<HashMap<String, Object>>) outputs.get("logical_disk");
				for (HashMap<String, Object> logicalDisk : logicalDiskResult) {
					HashMap<String, Object> logicalDiskMap = new HashMap<>();
					// Free space and utilization start at zero for each volume.
					float freeMB = 0.0f, diskUtilization = 0.0f;

					if (isMapValueNotEmpty(logicalDisk, "Name")) {
						logicalDiskMap.put("Disk Volume", TraceOrgSDKUtil.getStringValue(logicalDisk.get("Name")));
					}

					if (isMapValueNotEmpty(logicalDisk, "Size")) {
						// Capacity is computed as a float in MB, then stored through
						// convertToLongValue.
						totalCapacity = (TraceOrgSDKUtil.getFloatValue(logicalDisk.get("Size")) / 1048576f);
						logicalDiskMap.put("Disk Volume Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(totalCapacity));
					}

					if (isMapValueNotEmpty(logicalDisk, "FreeSpace")) {
						// Free space uses long division before widening to float, so 1572864 bytes
						// becomes exactly 1 MB and fractions are lost.
						freeMB = TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("FreeSpace")) / 1048576L;
						logicalDiskMap.put("Disk Volume Free (MB)", TraceOrgSDKUtil.convertToLongValue(freeMB));
					}

					// A volume counts toward the totals only when its capacity is non-zero and its
					// free space was reported. Otherwise its used and utilization figures are written
					// as Integer 0, not Long, and the volume adds nothing to the disk totals.
					if ((totalCapacity != 0) && isMapValueNotEmpty(logicalDisk, "FreeSpace")) {
						float usedMB = totalCapacity - freeMB;
						logicalDiskMap.put("Disk Volume Used (MB)", TraceOrgSDKUtil.convertToLongValue(usedMB));
						diskUtilization = usedMB * 100f / totalCapacity;
						logicalDiskMap.put("Disk Volume Utilization (%)", TraceOrgSDKUtil.convertToLongValue(diskUtilization));

						totalSpace += totalCapacity;
						totalFree += freeMB;
					} else {
						logicalDiskMap.put("Disk Volume Used (MB)", Integer.valueOf(0));
						logicalDiskMap.put("Disk Volume Utilization (%)", Integer.valueOf(0));
					}

					// Only volumes whose stored capacity converts to more than zero are listed, so
					// entries with zero capacity never appear in Disk Volumes.
					if ((!logicalDiskMap.isEmpty()) && (TraceOrgSDKUtil.convertToLongValue(logicalDiskMap.get("Disk Volume Capacity (MB)")) > 0L)) {
						logicalDiskList.add(logicalDiskMap);
					}
				}

				// Totals are written only when at least one volume was listed.
				if (!logicalDiskList.isEmpty()) {
					metricDetails.put("Disk Capacity (MB)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(totalSpace)));
					metricDetails.put("Free Disk (MB)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(totalFree)));
					metricDetails.put("Used Disk (MB)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(totalSpace - totalFree)));
					// Forcing the divisor to 1 avoids dividing by zero when no volume added to the
					// totals; used space is then 0 as well, so Disk (%) comes out as 0.
					if (totalSpace == 0) {
						totalSpace = 1;
					}
					// Used disk × 100 is divided by the float total, for example 1000 MB used of
					// 1500 MB gives about 66.7 before convertToLongValue turns it into a long.
					metricDetails.put("Disk (%)", Long.valueOf(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(metricDetails.get("Used Disk (MB)")) * 100L / totalSpace)));

					metricDetails.put("Disk Volumes", logicalDiskList);
				}
			}

			// I/O entries are gathered independently of the space figures, so a disk can appear in
			// Disks without appearing in Disk Volumes.
			if (isMapValueNotEmpty(outputs, "logical_disk_io")) {
				List<HashMap<String, Object>> logicalDiskIOList = new ArrayList<>();
				List<HashMap<String, Object>> logicalDiskResult = (List<HashMap<String, Object>>) outputs.get("logical_disk_io");
				for (HashMap<String, Object> logicalDisk : logicalDiskResult) {
					HashMap<String, Object> logicalDiskIOMap = new HashMap<>();
					if (isMapValueNotEmpty(logicalDisk, "Name")) {
						logicalDiskIOMap.put("Disk", TraceOrgSDKUtil.getStringValue(logicalDisk.get("Name")));
					}

					if (isMapValueNotEmpty(logicalDisk, "DiskWriteBytesPersec")) {
						logicalDiskIOMap.put("Disk Byte Writes/sec", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("DiskWriteBytesPersec")));
					}

					if (isMapValueNotEmpty(logicalDisk, "DiskReadBytesPersec")) {
						logicalDiskIOMap.put("Disk Byte Reads/sec", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("DiskReadBytesPersec")));
						// The combined rate is written only when reads are present, and it adds
						// the write figure stored just above, so the writes check has to come
						// first.
						logicalDiskIOMap.put("Disk Bytes/sec", TraceOrgSDKUtil.convertToLongValue(logicalDiskIOMap.get("Disk Byte Reads/sec")) + TraceOrgSDKUtil.convertToLongValue(logicalDiskIOMap.get("Disk Byte Writes/sec")));
					}

					if (isMapValueNotEmpty(logicalDisk, "DiskWritesPersec")) {
						logicalDiskIOMap.put("Disk Writes/sec", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("DiskWritesPersec")));
					}

					if (isMapValueNotEmpty(logicalDisk, "DiskReadsPersec")) {
						logicalDiskIOMap.put("Disk Reads/sec", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("DiskReadsPersec")));
					}

					if (isMapValueNotEmpty(logicalDisk, "PercentDiskReadTime")) {
						logicalDiskIOMap.put("Disk Read Time (%)", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("PercentDiskReadTime")));
					}

					if (isMapValueNotEmpty(logicalDisk, "PercentDiskWriteTime")) {
						logicalDiskIOMap.put("Disk Write Time (%)", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("PercentDiskWriteTime")));
					}

					if (isMapValueNotEmpty(logicalDisk, "PercentDiskTime")) {
						logicalDiskIOMap.put("Disk I/O Time (%)", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("PercentDiskTime")));
					}

					// I/O operations per second is written only when both the write and read rates
					// were stored, for example 30 writes and 20 reads give 50.
					if ((isMapValueNotEmpty(logicalDiskIOMap, "Disk Writes/sec")) && (isMapValueNotEmpty(logicalDiskIOMap, "Disk Reads/sec"))) {
						logicalDiskIOMap.put("Disk I/O Ops/sec", TraceOrgSDKUtil.convertToLongValue(logicalDiskIOMap.get("Disk Writes/sec")) + TraceOrgSDKUtil.convertToLongValue(logicalDiskIOMap.get("Disk Reads/sec")));
					}

					if (isMapValueNotEmpty(logicalDisk, "AvgDiskQueueLength")) {
						logicalDiskIOMap.put("Disk Queue Length", TraceOrgSDKUtil.convertToLongValue(logicalDisk.get("AvgDiskQueueLength")));
					}

					// An entry with no recognised fields is dropped, so a disk that only has
					// unrecognised keys does not appear in the list.
					if (!logicalDiskIOMap.isEmpty()) {
						logicalDiskIOList.add(logicalDiskIOMap);
					}
				}

				if (!logicalDiskIOList.isEmpty()) {
					metricDetails.put("Disks", logicalDiskIOList);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Adds an Interfaces list and summed network totals from the raw interfaces section.
	 */
	private void setInterfaceDetails(HashMap<String, Object> outputs, HashMap<String, Object> metricDetails) {
		try {
			if (isMapValueNotEmpty(outputs, "interfaces")) {
				List<HashMap<String, Object>> interfacesList = new ArrayList<>();
				List<HashMap<String, Object>> interfaceResult = (List<HashMap<String, Object>>) outputs.get("interfaces");
				// These totals run over every interface entry, including ones later left out of
				// the list.
				long totalInterfaceInTraffic = 0, totalInterfaceOutTraffic = 0, interfaceQueueLength = 0;
				for (HashMap<String, Object> interfaces : interfaceResult) {
					HashMap<String, Object> interfaceMap = new HashMap<>();
					long inBytes = 0, outBytes = 0;
					if (isMapValueNotEmpty(interfaces, "Name")) {
						interfaceMap.put("Interface", TraceOrgSDKUtil.getStringValue(interfaces.get("Name")));
					}
					if (isMapValueNotEmpty(interfaces, "BytesReceivedPersec")) {
						inBytes = TraceOrgSDKUtil.convertToLongValue(interfaces.get("BytesReceivedPersec"));
						interfaceMap.put("Interface IN Traffic (bps)", inBytes);
						totalInterfaceInTraffic += inBytes;
					}
					if (isMapValueNotEmpty(interfaces, "BytesSentPersec")) {
						outBytes = TraceOrgSDKUtil.convertToLongValue(interfaces.get("BytesSentPersec"));
						interfaceMap.put("Interface OUT Traffic (bps)", outBytes);
						totalInterfaceOutTraffic += outBytes;
					}
					if (isMapValueNotEmpty(interfaces, "BytesTotalPersec")) {
						interfaceMap.put("Interface Traffic (bps)", TraceOrgSDKUtil.convertToLongValue(interfaces.get("BytesTotalPersec")));
					}
					if (isMapValueNotEmpty(interfaces, "OutputQueueLength")) {
						// Queue length is summed across interfaces rather than kept per interface.
						interfaceQueueLength += TraceOrgSDKUtil.convertToLongValue(interfaces.get("OutputQueueLength"));
					}

					// An interface is listed only when both directions are above zero, but its
					// traffic was already added to the totals, so with A at 100 in and 50 out and
					// B at 0 in and 20 out, only A is listed while the totals are 100 in, 70 out
					// and 170 combined.
					if (inBytes > 0L && outBytes > 0L) {
						interfacesList.add(interfaceMap);
					}

				}

				// No totals are written when no interface has traffic in both directions.
				if (!interfacesList.isEmpty()) {
					metricDetails.put("Network IN Traffic (bps)", totalInterfaceInTraffic);
					metricDetails.put("Network OUT Traffic (bps)", totalInterfaceOutTraffic);
					metricDetails.put("Network Traffic (bps)", totalInterfaceInTraffic + totalInterfaceOutTraffic);
					metricDetails.put("Network Output Queue Length", interfaceQueueLength);

					metricDetails.put("Interfaces", interfacesList);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Adds a list of per-core utilization figures under CPU Cores, the same key collect and parse
	 * use for the summed core count.
	 */
	private void setCpuData(HashMap<String, Object> outputs, HashMap<String, Object> metricDetails) {
		try {
			if (isMapValueNotEmpty(outputs, "cpu_cores")) {
				List<HashMap<String, Object>> cpuCoreList = new ArrayList<>();
				List<HashMap<String, Object>> cpuCoreResult = (List<HashMap<String, Object>>) outputs.get("cpu_cores");
				for (HashMap<String, Object> cpuCore : cpuCoreResult) {
					HashMap<String, Object> cpuCoreMap = new HashMap<>();
					if (isMapValueNotEmpty(cpuCore, "Name")) {
						cpuCoreMap.put("CPU Core", TraceOrgSDKUtil.getStringValue(cpuCore.get("Name")));
					}

					if (isMapValueNotEmpty(cpuCore, "PercentProcessorTime")) {
						cpuCoreMap.put("CPU Core Utilization (%)", TraceOrgSDKUtil.convertToLongValue(cpuCore.get("PercentProcessorTime")));
					}

					if (isMapValueNotEmpty(cpuCore, "PercentUserTime")) {
						cpuCoreMap.put("CPU Core User (%)", TraceOrgSDKUtil.convertToLongValue(cpuCore.get("PercentUserTime")));
					}

					if (isMapValueNotEmpty(cpuCore, "PercentInterruptTime")) {
						cpuCoreMap.put("CPU Core Interrupt (%)", TraceOrgSDKUtil.convertToLongValue(cpuCore.get("PercentInterruptTime")));
					}

					if (isMapValueNotEmpty(cpuCore, "PercentIdleTime")) {
						cpuCoreMap.put("CPU Core Idle (%)", TraceOrgSDKUtil.convertToLongValue(cpuCore.get("PercentIdleTime")));
					}

					// Cores with no recognised fields are left out.
					if (!cpuCoreMap.isEmpty()) {
						cpuCoreList.add(cpuCoreMap);
					}
				}

				// An empty list leaves any numeric CPU Cores count already in metricDetails in
				// place.
				if (!cpuCoreList.isEmpty()) {
					metricDetails.put("CPU Cores", cpuCoreList);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Adds a Processes list with per-process CPU, memory, handle, thread, id and I/O figures read
	 * from the raw processes section.
	 */
	private void setProcessData(HashMap<String, Object> services, HashMap<String, Object> metricDetails) {
		try {
			if (isMapValueNotEmpty(services, "processes")) {
				List<HashMap<String, Object>> processList = new ArrayList<>();

				List<HashMap<String, Object>> processResult = (List<HashMap<String, Object>>) services.get("processes");
				for (HashMap<String, Object> process : processResult) {
					HashMap<String, Object> processMap = new HashMap<>();

					if (isMapValueNotEmpty(process, "Name")) {
						processMap.put("Process", TraceOrgSDKUtil.getStringValue(process.get("Name")));
					}

					if (isMapValueNotEmpty(process, "PercentProcessorTime")) {
						long value = TraceOrgSDKUtil.convertToLongValue(process.get("PercentProcessorTime"));
						processMap.put("Process CPU Time (%)", value);
						// The per-process share divides the CPU time by the logical processor
						// count using long division, for example 400 across 8 logical processors
						// gives 50; without that count only the raw CPU time is stored.
						if (isMapValueNotEmpty(metricDetails, "Logical Processors")) {
							processMap.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(value / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("Logical Processors"))));
						}
					}

					if (isMapValueNotEmpty(process, "HandleCount")) {
						processMap.put("Process Handles", TraceOrgSDKUtil.convertToLongValue(process.get("HandleCount")));
					}

					if (isMapValueNotEmpty(process, "WorkingSet")) {
						// Dividing by 1024 turns bytes into whole kilobytes, for example 2097152
						// bytes becomes 2048 KB.
						long value = (TraceOrgSDKUtil.convertToLongValue(process.get("WorkingSet")) / 1024L);
						processMap.put("Process Memory (KB)", value);
					}

					if (isMapValueNotEmpty(process, "VirtualBytes")) {
						long value = (TraceOrgSDKUtil.convertToLongValue(process.get("VirtualBytes")) / 1024L);
						processMap.put("Process Virtual Memory (KB)", value);
					}

					if (isMapValueNotEmpty(process, "ThreadCount")) {
						processMap.put("Process Threads", TraceOrgSDKUtil.convertToLongValue(process.get("ThreadCount")));
					}

					if (isMapValueNotEmpty(process, "IDProcess")) {
						processMap.put("Process Id", TraceOrgSDKUtil.convertToLongValue(process.get("IDProcess")));
					}

					if (isMapValueNotEmpty(process, "IODataBytesPersec")) {
						processMap.put("Process I/O (Bytes/sec)", TraceOrgSDKUtil.convertToLongValue(process.get("IODataBytesPersec")));
					}

					// Processes with no recognised fields are dropped, and an empty list adds no
					// Processes entry.
					if (!processMap.isEmpty()) {
						processList.add(processMap);
					}
				}

				if (!processList.isEmpty()) {
					metricDetails.put("Processes", processList);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Adds a Services list with each service's name, display name, state and start mode, stored as
	 * strings.
	 */
	private void setServiceData(HashMap<String, Object> services, HashMap<String, Object> metricDetails) {
		try {
			if (isMapValueNotEmpty(services, "services")) {
				List<HashMap<String, Object>> serviceList = new ArrayList<>();

				List<HashMap<String, Object>> serviceResult = (List<HashMap<String, Object>>) services.get("services");
				for (HashMap<String, Object> service : serviceResult) {
					HashMap<String, Object> serviceMap = new HashMap<>();

					if (isMapValueNotEmpty(service, "Name")) {
						serviceMap.put("Service", TraceOrgSDKUtil.getStringValue(service.get("Name")));
					}

					if (isMapValueNotEmpty(service, "DisplayName")) {
						serviceMap.put("Service Name", TraceOrgSDKUtil.getStringValue(service.get("DisplayName")));
					}

					if (isMapValueNotEmpty(service, "State")) {
						serviceMap.put("Service Status", TraceOrgSDKUtil.getStringValue(service.get("State")));
					}

					if (isMapValueNotEmpty(service, "StartMode")) {
						serviceMap.put("Service Start Mode", TraceOrgSDKUtil.getStringValue(service.get("StartMode")));
					}

					// Services with none of the four fields are left out of the list.
					if (!serviceMap.isEmpty()) {
						serviceList.add(serviceMap);
					}
				}

				if (!serviceList.isEmpty()) {
					metricDetails.put("Services", serviceList);
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Returns true only when the map is non-null, the key exists and its value converts to a
	 * non-empty string. Callers use it both on raw engine maps and on metricDetails itself, to
	 * test values computed earlier.
	 */
	private boolean isMapValueNotEmpty(HashMap<String, Object> metric, String key) {
		boolean result = Boolean.FALSE;
		try {
			// The null-map check comes first, which is why parse can pass a metrics section that
			// is missing.
			if (metric != null && metric.containsKey(key) && (!TraceOrgSDKUtil.getStringValue(metric.get(key)).isEmpty())) {
				result = Boolean.TRUE;
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}

		return result;
	}

	/**
	 * Returns null: this plugin hands its data back through collect and parse.
	 */
	public HashMap<String, Object> getData() throws Exception {
		return null;
	}

	/**
	 * Nothing to release, since init creates nothing and each call uses only local maps.
	 */
	public void destroy(HashMap<String, Object> context) {
	}
}
