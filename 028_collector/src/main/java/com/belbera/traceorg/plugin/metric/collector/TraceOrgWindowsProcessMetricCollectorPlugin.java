/*
 * Discovers and measures Windows processes on a remote host by running a Python engine against it
 * and parsing the text the engine returns. discover checks credentials, ping and port reachability
 * before asking the engine for the process list. It then either confirms that a configured command
 * is running or turns the list into node strings through getProcesses and setProcessDiscovery.
 * collect runs the engine's collection, while parse reads an already supplied result; both find
 * the process id through getProcessId and pass it with the logical processor count to
 * setProcessDetails. All parsing splits engine output on CRLF and reads "key : value" lines, and
 * colons inside discovered command lines travel as the token _@#_ until they are restored before
 * matching.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Holds no per-instance state apart from the shared static logger; every method works only on the
 * maps and strings it is given.
 */
public class TraceOrgWindowsProcessMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgWindowsProcessMetricCollectorPlugin.class, "Windows Process Metric Collector");

	/**
	 * Returns a result map whose Status starts at 0. It becomes 1 when processes are found or the
	 * configured command is running, and 4 when the ping fails or the process is reported not
	 * running; other failures leave it at 0 and only add error-code. Exceptions raised inside the
	 * try are logged and turned into error-code and error-exception entries. A null context or a
	 * missing plugin-context returns the map holding only Status 0.
	 */
	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("Status", (short) 0);

		String host = null;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

			if (pluginContext != null) {
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					_logger.debug("discovery request:" + host);

					// Username and password are only checked for null here, so empty strings pass
					// this gate.
					if (pluginContext.get("username") != null && pluginContext.get("password") != null) {
						boolean status = false;

						// Falls back to port 5985 when the plugin context gives none; a given port
						// is converted through getIntegerValue.
						int port = 5985;
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						}

						// The ping method is chosen by a top-level context entry, not by the
						// plugin context, and only a value equal to the string yes selects the
						// NMap check.
						if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
							status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
						} else {
							status = TraceOrgNetworkUtil.isHostReachable(host);
						}

						// Each gate short-circuits: a failed ping gives Status 4, a closed port
						// gives only an error-code, and the engine runs only when both checks
						// pass.
						if (status) {
							status = TraceOrgNetworkUtil.isPortReachable(host, port);

							if (status) {
								String output = TraceOrgPythonEngineUtil.discover(context);

								// A null or blank output counts as failure, and the engine's error
								// text is examined instead.
								if (output != null && output.trim().length() > 0) {
									// Chooses one of four cases by which of process and
									// process-command are non-blank: both, name only, command
									// only, or neither, which lists everything under the name all.
									// In the first three cases, when monitor_id is present, the
									// branch only checks through checkProcessExists whether the
									// configured command is running and builds no node list.
									if (pluginContext.containsKey("process") && pluginContext.containsKey("process-command") && pluginContext.get("process").toString().trim().length() > 0 && pluginContext.get("process-command").toString().trim().length() > 0) {
										String processCommand = pluginContext.get("process-command").toString();
										// Restores colons from the _@#_ token and strips commas
										// and double quotes, so a configured "C_@#_\tools\a.exe"
										// -p,1 becomes C:\tools\a.exe -p1 before getProcesses
										// searches for it.
										processCommand = processCommand.replaceAll("_@#_", ":").replaceAll(",", "").replaceAll("\"", "");

										String process = pluginContext.get("process").toString();

										if (pluginContext.containsKey("monitor_id")) {
											checkProcessExists(pluginContext, result, output);

										} else {
											HashMap<String, HashSet<String>> processes = getProcesses(process, processCommand, output);
											setProcessDiscovery(processes, result, host, process);
										}

									} else if (pluginContext.containsKey("process") && pluginContext.get("process").toString().trim().length() > 0) {
										String process = pluginContext.get("process").toString();

										if (pluginContext.containsKey("monitor_id")) {
											checkProcessExists(pluginContext, result, output);

										} else {
											HashMap<String, HashSet<String>> processes = getProcesses(process, null, output);
											setProcessDiscovery(processes, result, host, process);
										}

									} else if (pluginContext.containsKey("process-command") && pluginContext.get("process-command").toString().trim().length() > 0) {
										String processCommand = pluginContext.get("process-command").toString().replaceAll("_@#_", ":").replaceAll(",", "").replaceAll("\"", "");

										if (pluginContext.containsKey("monitor_id")) {
											checkProcessExists(pluginContext, result, output);

										} else {
											HashMap<String, HashSet<String>> processes = getProcesses(null, processCommand, output);
											setProcessDiscovery(processes, result, host, null);
										}

									} else {
										// With neither filter set, getProcesses keeps every
										// process except those named System and System Idle
										// Process.
										HashMap<String, HashSet<String>> processes = getProcesses(null, null, output);
										setProcessDiscovery(processes, result, host, "all");
									}

								} else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).contains("InvalidCredentialsError")) {
									result.put("error-code", String.format("Invalid Credentials [%s]", host));

								} else if (TraceOrgPythonEngineUtil.getError(context) != null) {
									// An error text containing None is reported as the process not
									// running and sets Status 4; any other error text is passed
									// through with the host appended.
									if (TraceOrgPythonEngineUtil.getError(context).contains("None")) {
										result.put("error-code", String.format("Windows process on host %s is not running", host));
										_logger.warn(String.format("Windows process on host %s is not running", host));
										result.put("Status", (short) 4);

									} else {
										result.put("error-code", TraceOrgPythonEngineUtil.getError(context) + " [" + host + "]");
									}
								}
							} else {
								result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
							}
						} else {
							result.put("error-code", String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					} else {
						_logger.warn("no valid credentials found [" + host + "]");
						result.put("error-code", "No valid credentials found [" + host + "]");
					}
				} catch (Exception exception) {
					// The raw message is stored under error-exception and also matched
					// case-insensitively, so an engine exception and an engine error text yield
					// the same credentials message.
					_logger.error(exception);
					result.put("error-exception", exception.getMessage());

					// The exception message may be null, for example for a null-pointer error.
					if (exception.getMessage() != null && exception.getMessage().toLowerCase().contains("invalidcredentialserror")) {
						result.put("error-code", String.format("Invalid Credentials [%s]", host));

					} else {
						result.put("error-code", exception.getMessage() + " [" + host + "]");
					}

					_logger.warn("failed to discover " + host);
				}
			}
		}
		// Logged on every path, including when context or plugin-context was null and host is
		// still null.
		_logger.debug(String.format("discovery result %s of %s ", result.toString(), host));

		return result;
	}

	/**
	 * This method checks if the specified process is running for an ip or not
	 * 
	 * @param HashMap<String, Object> pluginContext
	 * @param HashMap<String, Object> result
	 * @param String output
	 */
	private void checkProcessExists(HashMap<String, Object> pluginContext, HashMap<String, Object> result, String output) {

		// Reads process-command, process and host straight from the plugin context. If any of them
		// is absent, toString on null throws, and the catch records a generic failure message
		// without changing Status. The command gets the same colon, comma and quote normalisation
		// as in discover. Any positive id from getProcessId counts as running and sets Status 1;
		// otherwise Status 4 is set with a not-running message.
		try {
			String processCommand = pluginContext.get("process-command").toString().replaceAll("_@#_", ":").replaceAll(",", "").replaceAll("\"", "");

			String process = pluginContext.get("process").toString();
			String host = pluginContext.get("host").toString();

			long processId = getProcessId(processCommand, output);

			if (processId > 0) {
				result.put("Status", (short) 1);

			} else {
				result.put("error-code", String.format("Windows process %s on host %s is not running", process, host));
				_logger.warn(String.format("Windows process %s on host %s is not running", process, host));
				result.put("Status", (short) 4);
			}
		} catch (Exception exception) {
			_logger.error(exception);
			result.put("error-code", String.format("Failed to check windows process on host %s", pluginContext.get("host")));
		}
	}

	/**
	 * this method set the discover result for windows process metric
	 * 
	 * @param HashMap<String, HashSet<String>> processes
	 * @param HashMap<String, Object> result
	 * @param String host
	 * @param String processName
	 */
	private void setProcessDiscovery(HashMap<String, HashSet<String>> processes, HashMap<String, Object> result, String host, String processName) {

		// A null or empty map is the failure case. Its message depends on processName: all, in any
		// case, marks an unfiltered listing, while null marks a search by command only. On success
		// both status success and Status 1 are set, and each name and command pair becomes one
		// node, so a name with three distinct command lines yields three nodes.
		try {
			if (processes != null && processes.size() > 0) {
				result.put("status", "success");
				result.put("Status", (short) 1);

				List<String> nodes = new ArrayList<String>();
				// Host and IP are resolved once, outside the loop, and reused for every node.
				String resolveHost = TraceOrgSDKUtil.resolveHost(host);
				String resolveIP = TraceOrgSDKUtil.resolveIp(host);

				for (String process : processes.keySet()) {
					HashSet<String> processCommands = processes.get(process);

					// Sets built by getProcesses always hold at least one command, because each is
					// created with its first entry.
					if (processCommands.size() > 0) {
						for (String processCommand : processCommands) {
							// Builds a node such as host:srv1,ip:(resolved ip)
							// ,process-command:C_@#_\app\a.exe,process:a.exe, including the space
							// before the comma. The command keeps its _@#_ tokens and has no
							// commas, so the node's own colon and comma separators stay distinct.
							nodes.add("host:" + resolveHost + ",ip:" + resolveIP + " ,process-command:" + processCommand + ",process:" + process);
						}
					}
				}
				result.put("result", nodes);

			} else {
				if (processName != null && processName.equalsIgnoreCase("all")) {
					result.put("error-code", String.format("Failed to discover processes [%s]", host));
					_logger.warn(String.format("Failed to discover processes [%s]", host));

				} else if (processName != null) {
					result.put("error-code", String.format("Failed to discover process %s on [%s]", processName, host));
					_logger.warn(String.format("Failed to discover process %s on [%s]", processName, host));

				} else {
					result.put("error-code", String.format("Failed to discover process on [%s]", host));
					_logger.warn(String.format("Failed to discover process on [%s]", host));
				}

				// Every empty outcome sets Status 4, unlike discover's other errors, which leave
				// Status at 0.
				result.put("Status", (short) 4);
			}
		} catch (Exception exception) {
			// Exceptions are only logged; result keeps whatever keys were set before the failure.
			_logger.error(exception);
		}
	}

	/**
	 * Returns null unless the engine output contains process_id_details, the configured command
	 * resolves to a positive process id, and the metrics output is non-empty. Username, password,
	 * host and process must be non-null, and process must be non-blank. process-command is read
	 * without a null check, so its absence throws into the catch, which logs it instead of
	 * rethrowing.
	 */
	@Override
	public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {

		HashMap<String, Object> metricDetails = null;

		String host = null;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

			if (pluginContext != null) {
				_logger.debug("metric collection request:" + pluginContext.get("host"));

				try {
					if (pluginContext.get("username") != null && pluginContext.get("password") != null && pluginContext.get("host") != null && pluginContext.get("process") != null) {
						host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

						String process = pluginContext.get("process").toString();

						if (process != null && process.trim().length() > 0) {
							String processCommand = pluginContext.get("process-command").toString();
							processCommand = processCommand.replaceAll("_@#_", ":");

							// Writes the colon-restored command back into the plugin context with
							// backslashes removed before the engine runs. The local processCommand
							// keeps its backslashes for matching and for the Process Command Line
							// value.
							pluginContext.put("process-command", processCommand.replace("\\", "").replace("\\\\", ""));
							context.put("plugin-context", pluginContext);

							HashMap<String, Object> outputs = TraceOrgPythonEngineUtil.collect(context);

							if (outputs != null && outputs.size() > 0 && outputs.containsKey("process_id_details")) {
								// Sums logical processors over every CRLF line containing
								// numberoflogicalprocessors, taking the text after the first
								// colon, so two lines reading numberoflogicalprocessors : 4 give
								// 8. The sum is cast to short and stays 0 when the output is
								// missing, which later suppresses Process CPU (%).
								String output = TraceOrgSDKUtil.getStringValue(outputs.get("logical_processor"));

								short logicalCpuCores = 0;
								if (output != null) {
									String[] counterValues = output.split("\\r\\n");

									for (String counterValue : counterValues) {
										if (counterValue.contains("numberoflogicalprocessors")) {
											logicalCpuCores = (short) (logicalCpuCores + TraceOrgSDKUtil.convertToLongValue(counterValue.split(":")[1].trim()));
										}
									}
								}

								output = TraceOrgSDKUtil.getStringValue(outputs.get("process_id_details"));

								// getProcessId returns 0 when no command line matches, and no
								// metrics are built in that case.
								long processId = getProcessId(processCommand, output);

								if (processId > 0) {
									output = TraceOrgSDKUtil.getStringValue(outputs.get("metrics"));
									metricDetails = setProcessDetails(output, processId, logicalCpuCores, outputs);

									if (metricDetails != null && metricDetails.size() > 0) {
										// Records the colon-restored command, which still has its
										// backslashes and quotes.
										metricDetails.put("Process Command Line", processCommand);
										_logger.debug(String.format("metric details of %s : %s", host, metricDetails.toString()));
									}
								}
							}
						}
					} else {
						_logger.warn("Host, Port, Process, Username and/or Password not found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					_logger.warn("failed to collect windows process metric " + host);
				}
			}
		}

		return metricDetails;
	}

	/**
	 * Mirrors collect step by step but takes the engine outputs from the context's result entry
	 * instead of running the engine, so credentials are not checked. process and process-command
	 * must still be present, or toString on null throws into the catch. The result entry must be a
	 * HashMap, since any other type fails at the cast and is caught. The plugin context is
	 * rewritten with the stripped command as in collect.
	 */
	@Override
	public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {

		HashMap<String, Object> metricDetails = null;

		String host = null;
		if (context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

			if (pluginContext != null) {
				_logger.debug("metric collection request:" + pluginContext.get("host"));

				try {
					if (context.get("result") != null) {
						host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

						String process = pluginContext.get("process").toString();

						if (process != null && process.trim().length() > 0) {
							String processCommand = pluginContext.get("process-command").toString();
							processCommand = processCommand.replaceAll("_@#_", ":");

							pluginContext.put("process-command", processCommand.replace("\\", "").replace("\\\\", ""));
							context.put("plugin-context", pluginContext);

							HashMap<String, Object> outputs = (HashMap<String, Object>) context.get("result");

							if (outputs != null && outputs.size() > 0 && outputs.containsKey("process_id_details")) {
								String output = TraceOrgSDKUtil.getStringValue(outputs.get("logical_processor"));

								short logicalCpuCores = 0;
								if (output != null) {
									String[] counterValues = output.split("\\r\\n");

									for (String counterValue : counterValues) {
										if (counterValue.contains("numberoflogicalprocessors")) {
											logicalCpuCores = (short) (logicalCpuCores + TraceOrgSDKUtil.convertToLongValue(counterValue.split(":")[1].trim()));
										}
									}
								}

								output = TraceOrgSDKUtil.getStringValue(outputs.get("process_id_details"));

								long processId = getProcessId(processCommand, output);

								if (processId > 0) {
									output = TraceOrgSDKUtil.getStringValue(outputs.get("metrics"));
									metricDetails = setProcessDetails(output, processId, logicalCpuCores, outputs);

									if (metricDetails != null && metricDetails.size() > 0) {
										metricDetails.put("Process Command Line", processCommand);
										_logger.debug(String.format("metric details of %s : %s", host, metricDetails.toString()));
									}
								}
							}
						}
					} else {
						_logger.warn("Host, Port, Process, Username and/or Password not found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					_logger.warn("failed to collect windows process metric " + host);
				}
			}
		}

		return metricDetails;
	}

	/**
	 * Always returns null; this collector supplies nothing through getData.
	 */
	@Override
	public HashMap<String, Object> getData() throws Exception {
		return null;
	}

	/**
	 * Method to set the Process UpTime in the metric details
	 * 
	 * @param HashMap<String, Object> result
	 * @param output
	 */
	private void setProcessUpTime(HashMap<String, Object> result, String output) {
		// Builds the uptime from lines containing Days, Hours, Minutes or Seconds, in the order
		// they appear, appending the text after the first colon and the unit. Days : 1, Hours : 2
		// and Minutes : 5 become 1 Days 2 Hours 5 Minutes after the final trim. A non-null output
		// with no matching line stores an empty string. A matching line without a colon throws, is
		// only logged, and leaves Uptime unset.
		try {
			if (output != null) {
				String[] values = output.split("\\r\\n");
				StringBuilder uptime = new StringBuilder();
				for (String value : values) {

					if (value.contains("Days")) {
						uptime.append(value.trim().split(":")[1]).append(" Days");

					} else if (value.contains("Hours")) {
						uptime.append(value.trim().split(":")[1]).append(" Hours");

					} else if (value.contains("Minutes")) {
						uptime.append(value.trim().split(":")[1]).append(" Minutes");

					} else if (value.contains("Seconds")) {
						uptime.append(value.trim().split(":")[1]).append(" Seconds");
					}
				}
				result.put("Uptime", uptime.toString().trim());
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Method to get the process Id of the process
	 * 
	 * @param processCommand
	 * @param output
	 * @return process Id
	 */
	private long getProcessId(String processCommand, String output) {
		// Normalises each commandline line by dropping its label, double quotes and backslashes
		// and turning commas into spaces. It then compares the result case-insensitively with the
		// configured command normalised the same way. For example, commandline : "C:\app\a.exe"
		// -x,1 and a configured C:\app\a.exe -x 1 both become C:appa.exe -x 1. On a match, the
		// method reads the processId value from the following lines.
		long processId = 0;
		try {
			if (output != null && !output.equals("")) {
				String[] values = output.split("\\r\\n");

				for (int index = 0; index < values.length; index++) {
					if (values[index].contains("commandline")) {
						String commandLine = values[index].trim().replaceAll("commandline\\s*:", "").replace("\"", "").replace("\\", "").replace(",", " ").trim();

						if (commandLine.equalsIgnoreCase(processCommand.replace("\\", "").replace("\"", "").replace(",", " "))) {
							// Looks at most eleven lines past the matching command line and stops
							// at the first processId line. The outer scan continues, so a later
							// matching command line overwrites the id. Reading past the end of the
							// output throws, and the catch returns the id found so far, or 0 if
							// none.
							for (int valueIndex = 0; valueIndex <= 10; valueIndex++) {
								if (values[index + valueIndex + 1].contains("processId")) {
									processId = TraceOrgSDKUtil.getLongValue(values[index + valueIndex + 1].replaceAll("processId\\s*:", "").trim());
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return processId;
	}

	/**
	 * Method to get the process names with their command lines
	 * 
	 * @param process
	 * @param processCommand
	 * @param output
	 * @return process details
	 */
	private HashMap<String, HashSet<String>> getProcesses(String process, String processCommand, String output) {
		// discoveryType 1 filters by command whenever a command is given, with or without a name;
		// 2 is used when only a name is given; 0 lists everything. Each commandline line is paired
		// with the name on the line just above it. A commandline on the very first line throws,
		// and the catch returns the map built so far. A null or empty output returns null.
		HashMap<String, HashSet<String>> processes = null;

		short discoveryType = 0;

		try {
			if (process != null && processCommand != null) {
				discoveryType = 1;

			} else if (process != null) {
				discoveryType = 2;

			} else if (processCommand != null) {
				discoveryType = 1;
			}

			if (output != null && !output.equals("")) {
				String[] values = output.split("\\r\\n");
				processes = new HashMap<String, HashSet<String>>();

				for (int index = 0; index < values.length; index++) {
					if (values[index].contains("commandline")) {
						// Quotes are removed before matching, but colons and commas are only
						// encoded afterwards, so the filters compare against the raw command text.
						String outputProcessCommand = values[index].trim().replaceAll("commandline\\s*:", "").replace("\"", "").trim();
						String outputProcess = values[index - 1].trim().replaceAll("name\\s*:", "").trim();

						if (discoveryType == 0) {
							// Type 0 skips entries named System or System Idle Process, compared
							// case-insensitively.
							if (!outputProcess.equalsIgnoreCase("System") && !outputProcess.equalsIgnoreCase("System Idle Process")) {
								if (processes.containsKey(outputProcess)) {
									HashSet<String> processCommands = processes.get(outputProcess);
									// Colons become _@#_ and commas become spaces only for
									// storage, after any matching, and the HashSet drops repeated
									// command lines under one name.
									outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
									outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
									processCommands.add(outputProcessCommand);
									processes.put(outputProcess, processCommands);

								} else {
									HashSet<String> processCommands = new HashSet<String>();
									outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
									outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
									processCommands.add(outputProcessCommand);
									processes.put(outputProcess, processCommands);
								}
							}

						} else if (discoveryType == 1) {
							// In command filtering, an entry whose name contains cmd or powershell
							// is considered only when the configured command mentions the same
							// shell; all other entries are matched by plain substring. A filter of
							// app.exe therefore never matches an entry named cmd.exe, even when
							// that entry's command line contains app.exe.
							if ((processCommand.contains("cmd") && outputProcess.contains("cmd")) || (processCommand.contains("powershell") && outputProcess.contains("powershell"))) {
								if (outputProcessCommand.contains(processCommand)) {
									if (processes.containsKey(outputProcess)) {
										HashSet<String> processCommands = processes.get(outputProcess);
										outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
										outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
										processCommands.add(outputProcessCommand);
										processes.put(outputProcess, processCommands);

									} else {
										HashSet<String> processCommands = new HashSet<String>();
										outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
										outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
										processCommands.add(outputProcessCommand);
										processes.put(outputProcess, processCommands);
									}
								}

							} else if (!outputProcess.contains("cmd") && !outputProcess.contains("powershell")) {
								if (outputProcessCommand.contains(processCommand)) {
									if (processes.containsKey(outputProcess)) {
										HashSet<String> processCommands = processes.get(outputProcess);
										outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
										outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
										processCommands.add(outputProcessCommand);
										processes.put(outputProcess, processCommands);

									} else {
										HashSet<String> processCommands = new HashSet<String>();
										outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
										outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
										processCommands.add(outputProcessCommand);
										processes.put(outputProcess, processCommands);
									}
								}
							}

						} else {
							if (processes.containsKey(outputProcess)) {
								HashSet<String> processCommands = processes.get(outputProcess);
								outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
								outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
								processCommands.add(outputProcessCommand);
								processes.put(outputProcess, processCommands);

							} else {
								HashSet<String> processCommands = new HashSet<String>();
								outputProcessCommand = outputProcessCommand.replaceAll(":", "_@#_");
								outputProcessCommand = outputProcessCommand.replace("\"", "").replace(",", " ");
								processCommands.add(outputProcessCommand);
								processes.put(outputProcess, processCommands);
							}
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}

		return processes;
	}

	/**
	 * Builds the metric details of the process with the given id from the performance counter output
	 */
	private HashMap<String, Object> setProcessDetails(String output, long processId, short logicalProcessors, HashMap<String, Object> outputs) {
		// Expects CRLF counter output in which each counter line carries its instance in
		// parentheses and the next line holds the value, with CookedValue : labels stripped first.
		// The current instance is whatever the last parenthesised line named. Once an id process
		// value equals processId, that instance is remembered and its later counters are recorded,
		// so counters listed before its id process line are not captured. Empty output returns
		// null.
		boolean processIdExists = false;
		HashMap<String, Object> metricDetails = null;

		if (output != null && !output.equals("")) {
			String[] counterValues = output.replace("CookedValue :", "").split("\\r\\n");
			String processName = null;
			metricDetails = new HashMap<String, Object>();

			// Uptime is added before the id is searched, so the map can hold only Uptime when no
			// instance matches.
			setProcessUpTime(metricDetails, TraceOrgSDKUtil.getStringValue(outputs.get("uptime_metrics")));
			String process = null;

			for (int index = 0; index < counterValues.length; index++) {
				if (counterValues[index].trim().contains("(") && counterValues[index].trim().contains(")")) {
					processName = counterValues[index].trim().substring(counterValues[index].trim().indexOf("(") + 1, counterValues[index].trim().indexOf(")"));

				}
				if (processName != null && processName.length() > 0) {
					if (counterValues[index].contains("id process")) {
						// The value sits on the next line. A counter label on the last line throws
						// ArrayIndexOutOfBoundsException, which this method does not catch, so the
						// exception reaches the caller's catch.
						if (TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()) == processId) {
							processIdExists = true;
							metricDetails.put("Process Id", processId);
							process = processName;
						}
					}
					if (processIdExists && process.equalsIgnoreCase(processName)) {
						if (counterValues[index].contains("processor time")) {
							metricDetails.put("Process", processName);
							if (logicalProcessors > 0) {
								// Divides processor time by the logical processor count using long
								// division, so 150 over 4 processors gives 37. The metric is
								// omitted when the count is 0, while Process CPU Time (%) always
								// holds the undivided value.
								metricDetails.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()) / logicalProcessors);
							}
							metricDetails.put("Process CPU Time (%)", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()));

						} else if (counterValues[index].contains("working set")) {
							// Working set and virtual bytes are converted from bytes to KB by
							// integer division, so 2097152 gives 2048.
							metricDetails.put("Process Memory (KB)", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()) / 1024);

						} else if (counterValues[index].contains("virtual bytes")) {
							metricDetails.put("Process Virtual Memory (KB)", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()) / 1024);

						} else if (counterValues[index].contains("thread count")) {
							metricDetails.put("Process Threads", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()));

						} else if (counterValues[index].contains("io data bytes/sec")) {
							metricDetails.put("Process I/O (Bytes/sec)", TraceOrgSDKUtil.convertToLongValue(counterValues[index + 1].trim()));
						}
					}
				}
			}
		}
		return metricDetails;
	}

	/**
	 * Nothing to set up or release, because the plugin keeps no state between calls.
	 */
	@Override
	public void init(HashMap<String, Object> context) throws Exception {
		// no implementation needed
	}

	@Override
	public void destroy(HashMap<String, Object> context) throws Exception {
		// no implementation needed
	}

	/**
	 * Returns a success result with a single host and IP node, without pinging, probing the port
	 * or running the engine. The node carries no process fields, unlike the nodes built by
	 * setProcessDiscovery.
	 */
	@Override
	public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();

		HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
		String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

		result.put("status", "success");

		List<String> nodes = new ArrayList<String>();
		nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));

		result.put("result", nodes);

		return result;
	}

	/**
	 * Fills the same keys that collect produces, using fixed names and random values, so each call
	 * differs; nextInt(1500) + 500, for example, gives a process id from 500 to 1999. The CPU
	 * percent here is not derived from CPU time the way it is in setProcessDetails.
	 */
	@Override
	public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
		HashMap<String, Object> metricDetails = new HashMap<String, Object>();
		Random random = new Random();

		metricDetails.put("Process", "certsrv");
		metricDetails.put("Uptime", "1 day 0 hour 0 minute");
		metricDetails.put("Process Command Line", "C:\\Windows\\system32\\certsrv.exe");
		metricDetails.put("Process Id", random.nextInt(1500) + 500);
		metricDetails.put("Process Virtual Memory (KB)", random.nextInt(1000000) + 200000);
		metricDetails.put("Process Threads", random.nextInt(10) + 5);
		metricDetails.put("Process CPU (%)", random.nextInt(60) + 20);
		metricDetails.put("Process CPU Time (%)", random.nextInt(40) + 10);
		metricDetails.put("Process Memory (KB)", random.nextInt(20000) + 5000);
		metricDetails.put("Process I/O (Bytes/sec)", random.nextInt(100) + 3);

		return metricDetails;
	}

}
