/*
 * Implements a Telnet configuration-management collector plugin that backs up, restores and runs
 * commands on network devices described by a context map. Each public operation reads login data
 * from the nested "plugin-context" map and flags such as ping checks and device id from the outer
 * map, then checks credentials and reachability and fills a TraceOrgPluginRequestModel that
 * TraceOrgOperationUtil acts on. Command sets come from numbered vendor files under "device-conf"
 * (vendor_0.yml, vendor_1.yml, ...), with "Generic.yml" as the fallback. Configuration text moves
 * through temporary files in "ncm-configuration-files". When backup or restore settles on a
 * different command file, the updated context is sent through the static producer, which init must
 * create and start first and destroy shuts down.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.belbera.traceorg.messaging.client.TraceOrgNSQClient;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.sdk.plugin.ncm.TraceOrgNCMCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * All instances share one static message producer, so init or destroy on one instance affects
 * queueMessage on every other instance.
 */
public class TraceOrgTelNetNCMCollectorPlugin implements TraceOrgNCMCollectorPlugin {

	/**
	 * The logger is created per instance, but it tags every message with the same plugin label.
	 */
	private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgTelNetNCMCollectorPlugin.class,
			"TelNet NCM Collector Plugin");
	/**
	 * Stays null until init runs, and each init call replaces it. queueMessage and destroy both
	 * use it, and queueMessage does not check it for null.
	 */
	private static TraceOrgNSQClient m_nsqProducer = null;

	/**
	 * These prefixes start the temporary file names: "B_" for files a backup writes and this class
	 * reads back, "R_" for the configuration text written before a restore.
	 */
	private static final String BACKUP_FILE_PREFIX = "B_";
	private static final String RESTORE_FILE_PREFIX = "R_";

	@Override
	public void init(HashMap<String, Object> context) {
		try {
			_logger.debug("initializing nsq producer client...");
			// Builds the shared producer with the names "ui_requests" and "ui_requests_execution".
			// It is started only when init() reports success.
			m_nsqProducer = new TraceOrgNSQClient("ui_requests", "ui_requests_execution", null, true, false, null);
			if (m_nsqProducer.init()) {
				_logger.debug("nsq producer client initialized...");
				m_nsqProducer.start();
			} else {
				// On failure the field still holds the unstarted client, so a later queueMessage
				// call goes through that same object.
				_logger.fatal("failed to initialize nsq producer client...");
			}
		} catch (Exception exception) {
			// Exceptions are logged and not rethrown, so the caller cannot tell whether the
			// producer is ready.
			_logger.error(exception);
		}
	}

	/**
	 * Finds a command file that can read configuration from the device. Vendor files are tried in
	 * index order, then Generic.yml. Success returns Status 1, "Device Type" and "backup-file".
	 * Failures return an "error-code", or Status 4 when ping or the port check fails. The fetched
	 * configuration itself is not put in the result.
	 */
	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) {
		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		String host = null;
		// The port check below runs before the "timeout" key is read, so it always uses this 60000
		// ms default. The configured value only reaches the request model.
		int port, timeout = 60000;
		// Used only when plugin-context has no non-null "protocol" entry.
		String protocol = "tftp";
		if (context != null) {
			// If either map is missing, the method returns an empty result with no Status and no
			// error-code.
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil
					.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					pluginRequestModel.setHost(host);
					// Only null is rejected, so an empty username, password or login prompt still
					// passes this check.
					if (pluginContext.containsKey("username")
							&& pluginContext.get("username") != null
							&& pluginContext.get("password") != null
							&& pluginContext.containsKey("password")
							&& pluginContext.get("login-prompt") != null
							&& pluginContext.containsKey("login-prompt")) {
						_logger.debug("discover request received for " + host);
						// Telnet's standard port 23 applies unless plugin-context gives a non-null
						// "port".
						port = 23;
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil
									.getIntegerValue(pluginContext.get("port"));
						}
						pluginRequestModel.setPort(port);
						// The ping runs only when the flag is exactly "yes" (case-sensitive). For
						// any other value status stays true and only the port check gates the
						// request.
						if (context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if (context.get("nmap-ping") != null
									&& context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}
						if (status) {
							status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
							if (status) {
								String vendor = null;
								String deviceType = "other";
								pluginRequestModel.setUserName(TraceOrgSDKUtil
										.getStringValue(pluginContext.get("username")));
								pluginRequestModel.setPassword(TraceOrgSDKUtil
										.getStringValue(pluginContext.get("password")));
								// This second user name and password come from the outer context,
								// not from plugin-context.
								pluginRequestModel
										.setBelberaUserName(TraceOrgSDKUtil.getStringValue(
												context.get("belbera-username")));
								pluginRequestModel
										.setBelberaPassword(TraceOrgSDKUtil.getStringValue(
												context.get("belbera-password")));
								pluginRequestModel.setLoginPrompt(TraceOrgSDKUtil.getStringValue(
										pluginContext.get("login-prompt")));
								// The enable fields are set only when isMapValueNotBlank accepts
								// the key. Otherwise their setters are not called at all.
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
									String enableUserName = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-username"));
									pluginRequestModel.setEnableUserName(enableUserName);
								}
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
									String enablePassword = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-password"));
									pluginRequestModel.setEnablePassword(enablePassword);
								}
								// Unlike the optional fields, the prompt is always set, even when
								// the key is absent.
								String prompt = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("prompt"));
								pluginRequestModel.setPrompt(prompt);
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
									String enablePrompt = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-prompt"));
									pluginRequestModel.setEnablePrompt(enablePrompt);
								}
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "vendor")) {
									vendor = TraceOrgSDKUtil
											.getStringValue(pluginContext.get("vendor"));
								}
								// A missing config password becomes an empty string rather than
								// being left unset.
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
									String configPassword = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("config-password"));
									pluginRequestModel.setConfigPassword(configPassword);
								} else {
									pluginRequestModel.setConfigPassword("");
								}
								// The target stays unset when absent. The Generic loop below then
								// tries every config type, but the vendor loop tries all types
								// whether or not a target is given.
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "target")) {
									String target = TraceOrgSDKUtil
											.getStringValue(pluginContext.get("target"));
									pluginRequestModel.setTarget(target);
								}
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "type")) {
									deviceType = TraceOrgSDKUtil
											.getStringValue(pluginContext.get("type"));
								}
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
									timeout = TraceOrgSDKUtil
											.getIntegerValue(pluginContext.get("timeout"));
								}

								pluginRequestModel.setTimeOut(timeout);
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "protocol")) {
									protocol = TraceOrgSDKUtil
											.getStringValue(pluginContext.get("protocol"));
								}
								// A missing VRF name also becomes an empty string.
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
									pluginRequestModel.setVrfName(TraceOrgSDKUtil
											.getStringValue(pluginContext.get("vrf-name")));
								} else {
									pluginRequestModel.setVrfName("");
								}
								pluginRequestModel.setProtocol(protocol);
								boolean isCommandFileFound = false;
								int fileIndex = 0;
								HashMap<String, String> commands;
								// One mutable flag is passed to every backupConfig call in this
								// request. It is cleared only here, so a value that one call sets
								// carries into the later calls.
								MutableBoolean isBreakRequired = new MutableBoolean();
								isBreakRequired.setFalse();
								// When no device id is given, -1 appears in the output file names,
								// e.g. "B_<type>_vx_-1_<millis>.cfg".
								int deviceId = -1;
								if (TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
									deviceId = TraceOrgSDKUtil
											.getIntegerValue(context.get("device-id"));
								}
								if (vendor != null && vendor.length() > 0) {
									// The count comes from file names that contain the vendor
									// text, and the loop loads vx_0.yml up to vx_(count-1).yml.
									// For example, three matching files give the attempts
									// vx_0.yml, vx_1.yml and vx_2.yml.
									fileIndex = getTotalConfigFiles(vendor);
									_logger.debug("Total files found is " + fileIndex);
									for (int index = 0; index < fileIndex; index++) {
										commands = TraceOrgConfigUtil
												.loadDeviceConfigFile(vendor + "_" + index + ".yml");
										_logger.debug("command for backup : " + commands);
										// A file that fails to load leaves the result untouched,
										// and the checks below then decide whether to move to the
										// next index.
										if (commands != null) {
											pluginRequestModel.setCommands(commands);
											// Every config type is tried in enum order, and the
											// target is not consulted in this loop.
											for (TraceOrgTelnetNCMPluginConstants.ConfigType configType : TraceOrgTelnetNCMPluginConstants.ConfigType
													.values()) {
												// The millisecond timestamp gives each attempt its
												// own output file name, even within the same command
												// file.
												String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_"
														+ vendor + "_" + deviceId + "_" + System.currentTimeMillis() + ".cfg";
												pluginRequestModel.setConfigType(configType);
												pluginRequestModel.setOutputFile(outputFile);
												String configStatus = TraceOrgOperationUtil
														.backupConfig(pluginRequestModel, isBreakRequired);
												_logger.trace("Output of backup " + configStatus);
												// A connection failure clears the result and marks
												// the file as found. That ends both loops and skips
												// Generic.yml, leaving only error-code and Device
												// Type.
												if (configStatus.contains("Failed to connect [###]"
														.replace("###", host))) {
													result.clear();
													isCommandFileFound = Boolean.TRUE;
													result.put("error-code",
															configStatus.replaceAll("###", host));
													break;
												} else if (configStatus.contains(
														"[###] : Command not found".replaceAll("###",
																pluginRequestModel.getProtocol()))) {
													result.put("error-code", configStatus);
												} else if (configStatus.contains("Command not found")) {
													result.put("error-code", configStatus);
												}

												else if (!configStatus.contains("Failed to execute command.")) {
													isCommandFileFound = Boolean.TRUE;
													String content;
													// If the status equals the success constant, the
													// configuration was written to the output file,
													// which is read and then deleted. Any other status
													// text is itself taken as the content.
													if (!configStatus
															.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS))) {
														content = configStatus;
													} else {
														content = readDownloadedFile(outputFile);
														deleteDownloadedFile(outputFile);
													}
													// Non-empty content replaces any earlier errors with
													// Status 1 and stops trying further config types.
													if (content.length() > 0) {
														result.clear();
														result.put("Status", (short) 1);
														break;
													}
												} else {
													// The fixed failure text is recorded, overwriting
													// earlier error codes, and the loop goes on to the
													// next config type.
													result.put("error-code", "Failed to execute command.");
												}

											}
										}
										// If this file produced only errors, the next index is
										// tried. Its error-code stays in the map unless a later
										// file clears it.
										if (result.containsKey("error-code")
												&& !isCommandFileFound) {
											continue;
										}
										// Once a file works, or the map holds anything without an
										// error, scanning stops. backup-file is added only when no
										// error-code is present.
										if (result.size() > 0 || isCommandFileFound) {
											result.put("Device Type", deviceType);
											if (!result.containsKey("error-code")) {
												result.put("backup-file", vendor + "_" + index + ".yml");
											}
											break;
										}
									}
								}
								// Runs when no vendor is given or no vendor file was marked found.
								// With a null vendor the output names read
								// "B_<type>_null_<id>_<millis>.cfg", because Java string
								// concatenation turns null into "null".
								if (!isCommandFileFound) {
									commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");
									if (commands != null) {
										pluginRequestModel.setCommands(commands);
										for (TraceOrgTelnetNCMPluginConstants.ConfigType configType : TraceOrgTelnetNCMPluginConstants.ConfigType
												.values()) {
											pluginRequestModel.setConfigType(configType);
											// With a target, only the config type whose display
											// name matches it (ignoring case) is attempted.
											// Without one, every type is attempted.
											if (pluginRequestModel.getTarget() == null || (pluginRequestModel.getTarget()
													.equalsIgnoreCase(configType.displayName()))) {
												String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_"
														+ vendor + "_" + deviceId + "_" + System.currentTimeMillis() + ".cfg";
												pluginRequestModel.setOutputFile(outputFile);
												String configStatus = TraceOrgOperationUtil
														.backupConfig(pluginRequestModel, isBreakRequired);
												// Here a connection failure or an exact execute
												// failure returns at once with only that error-code.
												if (configStatus.contains("Failed to connect [###]"
														.replace("###", host))) {
													isCommandFileFound = Boolean.TRUE;
													result.clear();
													result.put("error-code",
															configStatus.replaceAll("###", host));
													return result;
												} else if (configStatus
														.equalsIgnoreCase("Failed to execute command.")) {
													result.clear();
													result.put("error-code", configStatus);
													return result;
												} else if (configStatus.contains(
														"[###] : Command not found".replaceAll("###",
																pluginRequestModel.getProtocol()))) {
													result.put("error-code", configStatus);
												} else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
													String content;
													// The content source is chosen the same way as in
													// the vendor loop: the downloaded file when the
													// status equals the success constant, otherwise the
													// status text.
													if (!configStatus
															.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS))
															&& !configStatus
																	.equalsIgnoreCase("Failed to execute command.")) {
														content = configStatus;
													} else {
														content = readDownloadedFile(outputFile);
														deleteDownloadedFile(outputFile);
													}
													// The first non-empty content returns at once, so
													// later config types are not tried after a success.
													if (content.length() > 0) {
														result.clear();
														result.put("Status", (short) 1);
														result.put("Device Type", deviceType);
														result.put("backup-file", "Generic.yml");
														return result;
													}
												}
											}
										}
									}
								}
							} else {
								// An unreachable port sets Status 4 and a message such as "Port
								// [23] not available on [sw1]".
								result.put("error-code",
										String.format("Port [%s] not available on [%s]", port, host));
								result.put("Status", (short) 4);
							}
						} else {
							result.put("error-code",
									String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					} else {
						// Missing credentials yield only an error-code, with no Status entry.
						_logger.warn("No credentials found");
						result.put("error-code", "No credentials found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					result.put("error-exception", exception.getMessage());
					result.put("error-code",
							String.format("Invalid Credentials [%s]", host));
					_logger.warn("failed to discover " + host);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches every requested configuration type and stores each one in the result under its
	 * display name. It prefers the command file remembered in the outer "backup-file" key and
	 * otherwise scans vendor files, then Generic.yml. A vendor is required. Unlike discover, no
	 * port probe runs before the device is contacted.
	 */
	@Override
	public HashMap<String, Object> backup(HashMap<String, Object> context) {
		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		String host = null;
		int port, timeout = 60000;
		String protocol = "tftp";
		if(context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if(pluginContext != null) {
				TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					pluginRequestModel.setHost(host);
					if(pluginContext.containsKey("username") && pluginContext.get("username") != null
							&& pluginContext.get("password") != null && pluginContext.containsKey("password")
							&& pluginContext.get("login-prompt") != null && pluginContext.containsKey("login-prompt")) {
						_logger.debug("backup request received for " + host);
						port = 23;
						if(pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						}
						pluginRequestModel.setPort(port);
						if(context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if(context.get("nmap-ping") != null
									&& context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}
						// After the optional ping the request goes straight to building the model;
						// there is no isPortReachable call in this method.
						if(status) {
							String vendor = null;
							String deviceType = "other";
							pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
							pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
							pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(
									context.get("belbera-username")));
							pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(
									context.get("belbera-password")));
							pluginRequestModel.setLoginPrompt(TraceOrgSDKUtil.getStringValue(
									pluginContext.get("login-prompt")));
							if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
								String enableUserName = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("enable-username"));
								pluginRequestModel.setEnableUserName(enableUserName);
							}
							if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
								String enablePassword = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("enable-password"));
								pluginRequestModel.setEnablePassword(enablePassword);
							}
							String prompt = TraceOrgSDKUtil.getStringValue(
									pluginContext.get("prompt"));
							pluginRequestModel.setPrompt(prompt);
							if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
								String enablePrompt = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("enable-prompt"));
								pluginRequestModel.setEnablePrompt(enablePrompt);
							}
							if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "vendor")) {
								vendor = TraceOrgSDKUtil.getStringValue(pluginContext.get("vendor"));
							}
							if(TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
								String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
								pluginRequestModel.setConfigPassword(configPassword);
							} else {
								pluginRequestModel.setConfigPassword("");
							}
							if(TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "target")) {
								String target = TraceOrgSDKUtil.getStringValue(pluginContext.get("target"));
								pluginRequestModel.setTarget(target);
							}
							if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "type")) {
								deviceType = TraceOrgSDKUtil.getStringValue(pluginContext.get("type"));
							}
							if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
								timeout = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("timeout"));
							}
							pluginRequestModel.setTimeOut(timeout);
							if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "protocol")) {
								protocol = TraceOrgSDKUtil.getStringValue(pluginContext.get("protocol"));
							}
							pluginRequestModel.setProtocol(protocol);

							// This is the command file recorded by an earlier run. It decides
							// below whether the vendor scan is skipped.
							if (TraceOrgSDKUtil.isMapValueNotNull(context, "backup-file")) {
								pluginRequestModel.setBackupFileName(TraceOrgSDKUtil
										.getStringValue(context.get("backup-file")));
							}
							boolean isCommandFileFound = false;
							int deviceId = -1;
							// The flag is not initialised here because getBackupResult clears it
							// at the start of each call.
							MutableBoolean isBreakRequired = new MutableBoolean();
							if (TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
								deviceId = TraceOrgSDKUtil.getIntegerValue(context.get("device-id"));
							}
							
							if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
								pluginRequestModel.setVrfName(TraceOrgSDKUtil.getStringValue(pluginContext.get("vrf-name")));
							} else {
								pluginRequestModel.setVrfName("");
							}

							String backupFile = null;
							// Without a vendor the method only reports "Vendor name not found."
							if (vendor != null && vendor.length() > 0) {
								// The scan runs when no file is stored or the stored name does not
								// start with this vendor. For vendor "vx", a stored "vx_1.yml" is
								// loaded directly, while a stored "Generic.yml" triggers a full
								// scan.
								if(pluginRequestModel.getBackupFileName() == null || !pluginRequestModel.getBackupFileName().startsWith(vendor)) {
									int fileIndex = getTotalConfigFiles(vendor);
									_logger.debug("Total files found is " + fileIndex);
									for (int index = 0; index < fileIndex; index++) {
										HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(vendor + "_" + index + ".yml");
										// All indexes share one result map. The file name without
										// ".yml" is passed so it appears in the output file names.
										isCommandFileFound = getBackupResult(commands, pluginRequestModel, result,vendor +"_"+index, deviceType,isBreakRequired);
										// The Status is compared with a boxed short 1, matching
										// the type getBackupResult stores.
										if(result.containsKey("Status") && result.get("Status").equals((short) 1)) {
											backupFile = vendor + "_" + index + ".yml";
										}
										// Any entry, success or error, stops the scan. A file that
										// yields only "Command not found" therefore ends the
										// vendor search, and the Generic fallback below decides
										// the outcome.
										if(result.size() > 0) {
											result.put("Device Type" , deviceType);
											break;
										}
									}
								} else {
									// The stored file is loaded as given. The name with ".yml"
									// removed becomes part of the output file names, e.g.
									// "B_<type>_vx_1_<millis>.cfg".
									HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(pluginRequestModel.getBackupFileName());
									isCommandFileFound = getBackupResult(commands, pluginRequestModel, result, pluginRequestModel.getBackupFileName().replace(".yml", ""),deviceType,isBreakRequired);
									if(result.size() > 0) {
										result.put("Device Type" , deviceType);

									}
								}
								// getBackupResult also returns true after a connection failure, so
								// the fallback runs only when no vendor file produced a success or
								// a connection error.
								if (!isCommandFileFound) {
									HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");
									if(commands != null) {
										pluginRequestModel.setCommands(commands);
										// Each matching config type triggers a full
										// getBackupResult call, which loops over the matching
										// types again. With no target and two config types this
										// makes four backupConfig calls.
										for(TraceOrgTelnetNCMPluginConstants.ConfigType configType: TraceOrgTelnetNCMPluginConstants.ConfigType.values()) {
											pluginRequestModel.setConfigType(configType);
											if(pluginRequestModel.getTarget() == null || 
													(pluginRequestModel.getTarget().equalsIgnoreCase(configType.displayName()))){
												// Here the name part of the output files is vendor
												// plus device id, e.g. "vx_7", not a command file
												// name.
												getBackupResult(commands, pluginRequestModel, result, vendor +"_"+deviceId, deviceType,isBreakRequired);
												// Status 1 is never removed once set, unless a later
												// connection failure clears the map. So after any
												// successful call, Generic.yml is recorded as the
												// file.
												if(result.containsKey("Status") && result.get("Status").equals((short) 1)) {
													backupFile = "Generic.yml";
												}
											}
										}
									}							
								}
								// The && binds tighter than ||, so this reads as (file found and
								// stored name null or empty) or (file found and stored name not
								// starting with the vendor). The null check short-circuits before
								// startsWith can see a null name.
								if(backupFile!=null &&(pluginRequestModel.getBackupFileName() == null || pluginRequestModel.getBackupFileName().isEmpty())
										|| (backupFile!=null && !pluginRequestModel.getBackupFileName().startsWith(vendor))) {
									// The caller's context map is changed in place and sent whole,
									// with its credentials, as the work-context of a work-type 59
									// message.
									context.put("backup-file", backupFile);
									result.put("backup-file", backupFile);
									HashMap<String, Object> messageContext = new HashMap<>();
									messageContext.put("work-type", (short) 59);
									messageContext.put("work-context", context);
									_logger.debug("backup file name store requested for file : ["+backupFile+"]");
									queueMessage(messageContext);
								}
							} else {
								result.put("error-code", "Vendor name not found.");
							}
						} else {
							result.put("error-code",
									String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					} else {
						_logger.warn("No credentials found");
						result.put("error-code", "No credentials found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					result.put("error-exception", exception.getMessage());
					result.put("error-code", String.format("Invalid Credentials [%s]", host));
					_logger.warn("failed to discover " +host);
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs one ad-hoc command from the outer "action-command" key after the same credential, ping
	 * and port checks as discover. TraceOrgOperationUtil.executeAction fills the result directly.
	 * The model here gets no vendor, protocol, target or VRF settings.
	 */
	@Override
	public HashMap<String, Object> execute(HashMap<String, Object> context) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		String host = null;
		int port, timeout = 60000;
		String command = null;
		if (context != null) {
			// This lookup is the only step outside the try block, so the declared throws clause
			// applies only to failures here.
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil
                    .getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					if(TraceOrgSDKUtil.isMapValueNotNull(context, "action-command")) {						
						command = TraceOrgSDKUtil.getStringValue(context.get("action-command"));
					} 
					pluginRequestModel.setHost(host);
					// A blank or missing command is folded into this check, so it is reported as
					// "No credentials found".
					if (pluginContext.containsKey("username")
							&& pluginContext.get("username") != null
							&& pluginContext.get("password") != null
							&& pluginContext.containsKey("password")
							&& pluginContext.get("login-prompt") != null
							&& pluginContext.containsKey("login-prompt")
							&& StringUtils.isNotBlank(command)) {
						_logger.debug("discover request received for " + host);
						port = 23;
						if (pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil
									.getIntegerValue(pluginContext.get("port"));
						}
						pluginRequestModel.setPort(port);
						if (context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if (context.get("nmap-ping") != null
									&& context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}
						if (status) {
							// As in discover, this probe uses the 60000 ms default, because the
							// configured timeout is read only further down.
							status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
							if (status) {
								pluginRequestModel.setUserName(TraceOrgSDKUtil
										.getStringValue(pluginContext.get("username")));
								pluginRequestModel.setPassword(TraceOrgSDKUtil
										.getStringValue(pluginContext.get("password")));
								pluginRequestModel
										.setBelberaUserName(TraceOrgSDKUtil.getStringValue(
												context.get("belbera-username")));
								pluginRequestModel
										.setBelberaPassword(TraceOrgSDKUtil.getStringValue(
												context.get("belbera-password")));
								pluginRequestModel.setLoginPrompt(TraceOrgSDKUtil.getStringValue(
										pluginContext.get("login-prompt")));
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
									String enableUserName = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-username"));
									pluginRequestModel.setEnableUserName(enableUserName);
								}
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
									String enablePassword = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-password"));
									pluginRequestModel.setEnablePassword(enablePassword);
								}
								String prompt = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("prompt"));
								pluginRequestModel.setPrompt(prompt);
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
									String enablePrompt = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-prompt"));
									pluginRequestModel.setEnablePrompt(enablePrompt);
								}
								if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
									String configPassword = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("config-password"));
									pluginRequestModel.setConfigPassword(configPassword);
								} else {
									pluginRequestModel.setConfigPassword("");
								}
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
									timeout = TraceOrgSDKUtil
											.getIntegerValue(pluginContext.get("timeout"));
								}
								pluginRequestModel.setTimeOut(timeout);	
								// Status and any error entries come from executeAction, which
								// writes them into the result map.
								TraceOrgOperationUtil.executeAction(command, pluginRequestModel, result);								
							} else {
								result.put("error-code",
										String.format("Port [%s] not available on [%s]", port, host));
								result.put("Status", (short) 4);
							}
						} else {
							result.put("error-code",
									String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					} else {
						_logger.warn("No credentials found");
						result.put("error-code", "No credentials found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					result.put("error-exception", exception.getMessage());
					result.put("error-code",
							String.format("Invalid Credentials [%s]", host));
					_logger.warn("failed to discover " + host);
				}
			}
		}
		return result;
	}

	/**
	 * Checks a login by opening and closing a Telnet session. Host and credentials are read from
	 * the top-level context, not from plugin-context. A successful connect gives Status 1 and a
	 * failed one gives Status 4 with "Invalid Credentials". The result starts from the
	 * factory-built map rather than an empty one.
	 */
	@Override
	public HashMap<String, Object> testCredential(HashMap<String, Object> context) {
		HashMap<String, Object> result = TraceOrgFactoryClass.setFactoryResult();
		boolean status = true;
		String host = null;
		int port, timeout = 60000;
		if (context != null) {
			try {
				host = TraceOrgSDKUtil.getStringValue(context.get("host"));
				// The login prompt is not required here. A missing key passes its getStringValue
				// result straight to the connection.
				if (context.containsKey("username")
						&& context.get("username") != null
						&& context.get("password") != null
						&& context.containsKey("password")) {
					_logger.debug("test Credential request received for " + host);
					port = 23;
					if (context.get("port") != null) {
						port = TraceOrgSDKUtil
								.getIntegerValue(context.get("port"));
					}
					if (context.get("ping-check-required") != null
							&& context.get("ping-check-required").equals("yes")) {
						if (context.get("nmap-ping") != null
								&& context.get("nmap-ping").equals("yes")) {
							status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
						} else {
							status = TraceOrgNetworkUtil.isHostReachable(host);
						}
					}
					if (status) {
						status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
						if (status) {
							String userName = TraceOrgSDKUtil
									.getStringValue(context.get("username"));
							String password = TraceOrgSDKUtil
									.getStringValue(context.get("password"));
							String loginPrompt = TraceOrgSDKUtil.getStringValue(
									context.get("login-prompt"));
							// The port check above always uses the 60000 ms default, and the same
							// value is passed here as the connection timeout.
							TraceOrgTelNetConnection telNetConnection = new TraceOrgTelNetConnection(host,
									port, loginPrompt, userName, password,
									"", null, null,
									null, timeout);
							if (telNetConnection.connect()) {
								result.put("Status", (short) 1);
							} else {
								result.put("error-code",
										String.format("Invalid Credentials [%s]", host));
								result.put("Status", (short) 4);
							}
							// disconnect is reached after either outcome of connect, but not when
							// connect throws.
							telNetConnection.disconnect();
						} else {
							result.put("error-code",
									String.format("Port [%s] not available on [%s]", port, host));
							result.put("Status", (short) 4);
						}
					} else {
						result.put("error-code",
								String.format("Ping Failed [%s]", host));
						result.put("Status", (short) 4);
					}
				} else {
					_logger.warn("No credentials found");
					result.put("error-code", "No credentials found");
				}
			} catch (Exception exception) {
				_logger.error(exception);
				result.put("error-exception", exception.getMessage());
				result.put("error-code",
						String.format("Invalid Credentials [%s]", host));
				_logger.warn("failed to discover " + host);
			}
		}
		return result;
	}

	/**
	 * Pushes configuration text from plugin-context "config" to the device. The text is first
	 * written to an input file, then vendor command files are tried (or only the remembered
	 * "restore-file"), and finally Generic.yml. The chosen file is queued for storage when it
	 * differs from the stored one. The "direct" protocol is rejected.
	 */
	@Override
	public HashMap<String, Object> restore(HashMap<String, Object> context) {
		HashMap<String, Object> result = new HashMap<>();
		boolean status = true;
		// Status starts at 0, so early exits such as missing credentials still carry a Status key.
		result.put("Status", (short) 0);
		String host = null;
		int port, timeout = 60000;
		String protocol = "tftp";
		if(context != null) {
			HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if(pluginContext != null) {
				TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();
				try {
					host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					pluginRequestModel.setHost(host);
					if(pluginContext.containsKey("username") && pluginContext.get("username") != null
							&& pluginContext.get("password") != null && pluginContext.containsKey("password")
							&& pluginContext.get("login-prompt") != null && pluginContext.containsKey("login-prompt")) {
						// As in discover, the port defaults to 23 unless plugin-context gives one.
						port = 23;
						if(pluginContext.get("port") != null) {
							port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						} 
						pluginRequestModel.setPort(port);
						if(context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if(context.get("nmap-ping") != null
									&& context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = TraceOrgNetworkUtil.isHostReachable(host);
							}
						}
						if(status) {
							// Status becomes 1 as soon as the ping step passes, before the port
							// check. A port failure overwrites it with 4, and the restore loops
							// clear it.
							result.put("Status", (short) 1);
							status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
							if(status) {
								String vendor = null;
								pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
								pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
								pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(
										context.get("belbera-username")));
								pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(
										context.get("belbera-password")));
								pluginRequestModel.setLoginPrompt(TraceOrgSDKUtil.getStringValue(
										pluginContext.get("login-prompt")));
								// Unlike the other operations, these fields only need to be
								// present and non-null, so blank strings are accepted.
								if (pluginContext.containsKey("enable-username")
										&& pluginContext.get("enable-username") != null) {
									String enableUserName = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-username"));
									pluginRequestModel.setEnableUserName(enableUserName);
								}
								if (pluginContext.containsKey("enable-password")
										&& pluginContext.get("enable-password") != null) {
									String enablePassword = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-password"));
									pluginRequestModel.setEnablePassword(enablePassword);
								}
								String prompt = TraceOrgSDKUtil.getStringValue(
										pluginContext.get("prompt"));
								pluginRequestModel.setPrompt(prompt);
								if (pluginContext.containsKey("enable-prompt")
										&& pluginContext.get("enable-prompt") != null) {
									String enablePrompt = TraceOrgSDKUtil.getStringValue(
											pluginContext.get("enable-prompt"));
									pluginRequestModel.setEnablePrompt(enablePrompt);
								}
								if(pluginContext.containsKey("vendor") && pluginContext.get("vendor") != null) {
									vendor = TraceOrgSDKUtil.getStringValue(pluginContext.get("vendor"));
								}
								if(pluginContext.containsKey("config-password") && pluginContext.get("config-password") != null) {
									String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
									pluginRequestModel.setConfigPassword(configPassword);
								} else {
									pluginRequestModel.setConfigPassword("");
								}
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
									timeout = TraceOrgSDKUtil
											.getIntegerValue(pluginContext.get("timeout"));
								}
								pluginRequestModel.setTimeOut(timeout);
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "protocol")) {
									protocol = TraceOrgSDKUtil.getStringValue(pluginContext.get("protocol"));
									// The comparison ignores case. At this point the result holds
									// Status 1 from the ping step together with the error-code.
									if (protocol.equalsIgnoreCase("direct")) {
										result.put("error-code", "Without protocol restore configuration is not supported.");
										return result;
									}
								}
								pluginRequestModel.setProtocol(protocol);
								// A file name recorded by an earlier restore. It limits which
								// vendor index is tried.
								if(TraceOrgSDKUtil.isMapValueNotNull(context, "restore-file")) {
									pluginRequestModel.setRestoreFileName(
											TraceOrgSDKUtil.getStringValue(context.get("restore-file")));
								}
								if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
									pluginRequestModel.setVrfName(TraceOrgSDKUtil.getStringValue(pluginContext.get("vrf-name")));
								} else {
									pluginRequestModel.setVrfName("");
								}

								boolean isCommandFileFound = false;
								String inputFile = "";
								int deviceId = -1;
								if(TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
									deviceId = TraceOrgSDKUtil.getIntegerValue(context.get("device-id"));
								}
								String target = null;
								// Startup is the default. Only a target of "candidate" (any case)
								// selects Running, and any other target stays Startup.
								TraceOrgTelnetNCMPluginConstants.ConfigType configType = TraceOrgTelnetNCMPluginConstants.ConfigType.Startup;
								if(TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "target")) {
									target = TraceOrgSDKUtil.getStringValue(pluginContext.get("target"));
									configType = target.equalsIgnoreCase("candidate") ? TraceOrgTelnetNCMPluginConstants.ConfigType.Running :
										TraceOrgTelnetNCMPluginConstants.ConfigType.Startup;	
								}
								// The model's target is overwritten at once with the config type's
								// display name, so it is never null afterwards. The local target
								// variable alone records whether one was given.
								pluginRequestModel.setTarget(target);
								pluginRequestModel.setTarget(configType.displayName());
								pluginRequestModel.setConfigType(configType);
								// Doubled single quotes are collapsed, undoing the escaping done
								// on backup output: "it''s" becomes "it's".
								String config =	(TraceOrgSDKUtil.getStringValue(pluginContext.get("config"))
												.replace("''",	"\'"));
								pluginRequestModel.setConfig(config);
								String restoreFile = null;
								boolean isFileChangeRequired = false;
								if(vendor != null && vendor.length() > 0) {									
									int fileIndex = getTotalConfigFiles(vendor);
									// The input file name embeds config type, vendor, device id
									// and time, e.g. "R_<type>_vx_12_<millis>.cfg".
									inputFile = RESTORE_FILE_PREFIX +configType.displayName() + "_" + vendor + "_" + deviceId 
																+ "_" + System.currentTimeMillis() + ".cfg";
									pluginRequestModel.setInputFile(inputFile);
									// A stored file for another vendor makes every index eligible
									// and forces the final choice to be queued.
									if(pluginRequestModel.getRestoreFileName() != null && !pluginRequestModel.getRestoreFileName().startsWith(vendor)) {
										isFileChangeRequired = true;
									} 
									// The file is written once before the loop. If writing fails,
									// the vendor loop is skipped and the Generic path writes it
									// again.
									if(writeConfigurationFile(inputFile, config)) {
										for(int index=0; index < fileIndex ; index++) {
											// An index is tried when the stored file is for
											// another vendor or absent, or when its name matches
											// the stored one ignoring case. A stored "vx_2.yml"
											// restricts the loop to index 2.
											if(isFileChangeRequired||
													(pluginRequestModel.getRestoreFileName() == null
													|| (pluginRequestModel.getRestoreFileName().equalsIgnoreCase(vendor + "_" + index + ".yml")))) {
												HashMap<String,String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(vendor +"_"+index+".yml");
												if(commands != null) {
													pluginRequestModel.setCommands(commands);
													// With an explicit target a single restore call is
													// made using the config type chosen above.
													if(target != null) {											
														String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
														// A null or empty status leaves the result
														// untouched, so the Status 1 from the ping step
														// survives.
														if(configStatus !=null && !configStatus.isEmpty()) {
															result.clear();
															// A connection failure keeps only the message and
															// moves on to the next index; the cleared map no
															// longer has a Status.
															if(configStatus.contains(
																	"Failed to connect [###]".replace("###", host))) {
																result.put("message",configStatus);
															} else if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
																result.put("Status", (short) 1);
																result.put("message", "Success"); 
																isCommandFileFound = Boolean.TRUE;
																result.put("restore-file", vendor +"_"+index+".yml");
																restoreFile = vendor +"_"+index+".yml";
																deleteDownloadedFile(inputFile);
																break; 
																
															} else if(!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
																result.put("message",configStatus);
															} else {
																result.put("message", 
																		"Failed to upload configuration file."); 
															}
														}
													} else {
														// no target given: push to running first, then to startup
														pluginRequestModel.setConfigType(TraceOrgTelnetNCMPluginConstants.ConfigType.Running);
														pluginRequestModel.setTarget(TraceOrgTelnetNCMPluginConstants.ConfigType.Running.displayName());
														String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
														if(configStatus !=null && !configStatus.isEmpty()) {
															result.clear();
															if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
																pluginRequestModel.setConfigType(TraceOrgTelnetNCMPluginConstants.ConfigType.Startup);
																// The second call runs with the target cleared, so
																// restoreConfig sees a Startup config type with no
																// target. The next index sets Running again before
																// its first call.
																pluginRequestModel.setTarget(null);
																configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
																if(configStatus !=null && !configStatus.isEmpty()) {
																	if(configStatus.contains(
																			"Failed to connect [###]".replace("###", host))) {
																		result.put("message",configStatus);
																	} else if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
																		result.put("Status", (short) 1);
																		result.put("message", "Success"); 
																		isCommandFileFound = true;
																		deleteDownloadedFile(inputFile);
																		result.put("restore-file", vendor +"_"+index+".yml");
																		restoreFile = vendor +"_"+index+".yml";
																		break; 
																		
																	} else if(!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
																		result.put("message",configStatus);
																	} else {
																		result.put("message", 
																				"Failed to upload configuration file."); 
																	}
																}
															} else if(!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
																result.put("message",configStatus);
															} else {
																result.put("message", 
																		"Failed to upload configuration file."); 
															}
														}
													}
												}
											}
										}
									}
								}
								// Generic.yml is used when no vendor file succeeded. It writes the
								// input file itself, naming it first when there was no vendor.
								if(!isCommandFileFound) {
									// The fallback makes a single restoreConfig call with whatever
									// config type and target the model holds. After the no-target
									// vendor path, that can be Startup with a null target.
									HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");
									if(commands!= null) {
										// The input file name is still empty only when no vendor
										// was given, so the name contains "null", e.g.
										// "R_<type>_null_-1_<millis>.cfg".
										if(inputFile.isEmpty()) {
											inputFile = RESTORE_FILE_PREFIX +configType.displayName() + "_" + vendor + "_" + deviceId 
																+ "_" + System.currentTimeMillis() + ".cfg";
											pluginRequestModel.setInputFile(inputFile);
										}
										pluginRequestModel.setCommands(commands);
										// The file is rewritten, overwriting the copy the vendor
										// path may have written. A failed write yields null, so no
										// message is added.
										String configStatus = writeConfigurationFile(inputFile, config) ? TraceOrgOperationUtil.restoreConfig(pluginRequestModel) : null;
										if(configStatus != null && configStatus.contains("Failed to connect [###]".replace("###", host))) {
											result.put("message", configStatus);
										} else if(configStatus != null && !configStatus.isEmpty()
												&& !configStatus.equalsIgnoreCase("Failed to execute command.")) {
											result.put("message", "Success"); 
											result.put("restore-file", "Generic.yml");
											restoreFile = "Generic.yml";
											deleteDownloadedFile(inputFile);
										}
									} else {
										result.put("message" ,"Command not applicable for this device.");
									}

								}
								// The file is queued when one succeeded and the stored name is
								// missing, empty or belongs to another vendor. With a stored
								// "vx_2.yml", a Generic.yml success is not queued.
								if(restoreFile != null && (pluginRequestModel.getRestoreFileName() == null 
										|| pluginRequestModel.getRestoreFileName().isEmpty() || isFileChangeRequired)) {
									context.put("restore-file", restoreFile);
									result.put("restore-file", restoreFile);
									HashMap<String, Object> messageContext = new HashMap<>();
									// The whole context, credentials included, goes out as a
									// work-type 59 message, the same type backup uses.
									messageContext.put("work-type", (short) 59);
									messageContext.put("work-context", context);
									_logger.debug("backup file name store requested for file : ["+restoreFile+"]");
									queueMessage(messageContext);
								}
							} else {
								result.put("error-code",
										String.format("Port [%s] not available on [%s]", port, host));
								result.put("Status", (short) 4);
							}
						} else {
							result.put("error-code",
									String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					} else {
						_logger.warn("no valid credentials found");
						result.put("error-code", 
								"no valid credentials found");
					}
				} catch (Exception exception) {
					_logger.error(exception);
					result.put("error-exception", exception.getMessage());
					// Unlike the other operations, the error-code here is the exception's message
					// followed by the host, e.g. "timeout [sw1]".
					result.put("error-code", 
							exception.getMessage()+" ["+host+"]");
					_logger.warn("failed to discover " + host);
				}				
			}
		}
		return result;
	}

	/**
	 * Counts entries in the "device-conf" directory whose names contain the vendor text anywhere,
	 * so "vxr_0.yml" also counts for "vx". Callers treat the count as contiguous indexes from 0. A
	 * missing directory, unreadable listing or exception gives 0, and the caller then goes
	 * straight to Generic.yml.
	 */
	private int getTotalConfigFiles(String vendorName) {
		int index = 0;
		try {
			File commandDirectory = new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR
					+"device-conf");
			if(commandDirectory.isDirectory()) {
				File[] commandFiles = commandDirectory.listFiles();
				if(commandFiles != null) {
					for(File commandFile: commandFiles) {
						if(commandFile.getName().contains(vendorName)) {
							index++;
						}
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return index;
	}

	/**
	 * Writes the configuration text to the named file in "ncm-configuration-files", replacing any
	 * existing file. It returns true once write() returns without an exception. Errors while
	 * closing are ignored and do not change the result.
	 */
	private boolean writeConfigurationFile(String fileName, String config) {
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;
		try {
			File configFile = new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR+
					"ncm-configuration-files"+TraceOrgSDKConstants.PATH_SEPARATOR
					 + fileName);
			bufferedWriter = new BufferedWriter(new FileWriter(configFile));
			bufferedWriter.write(config);
			isSuccess = true;
		} catch (Exception exception) {
			_logger.error(exception);
		} finally {
			if(bufferedWriter != null) {
				try {bufferedWriter.close();} catch (IOException ignored) {}
			}
		}
		return isSuccess;
	}

	/**
	 * Reads the named file from "ncm-configuration-files" line by line and ends each line with
	 * "\n", so "a\r\nb" comes back as "a\nb\n". A missing or unreadable file gives an empty
	 * string, which callers treat as no content.
	 */
	private String readDownloadedFile(String fileName) {
		StringBuilder result = new StringBuilder();
		FileReader commandFileReader = null;
		BufferedReader commandBufferedReader = null;
		try {
			File configFile = new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR+
					"ncm-configuration-files"
					+ TraceOrgSDKConstants.PATH_SEPARATOR+fileName);
			_logger.debug("Reading file :"+configFile.getAbsolutePath());
			if(configFile.exists()) {
				commandFileReader = new FileReader(configFile);
				commandBufferedReader = new BufferedReader(commandFileReader);
				String readLine;
				while ((readLine = commandBufferedReader.readLine()) != null) {
					result.append(readLine).append("\n");
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		} finally {
			if(commandBufferedReader != null) {
				try {
					// Both readers are closed here, but only when the buffered reader was created.
					commandBufferedReader.close(); commandFileReader.close();
				} catch (IOException ignored) {}
			}
		}
		return result.toString();
	}

	/**
	 * Removes a temporary file from "ncm-configuration-files" and logs the outcome. A missing file
	 * is ignored silently.
	 */
	private void deleteDownloadedFile(String fileName) {
		try {
			File configFile = new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR
					+ "ncm-configuration-files"+ 
					TraceOrgSDKConstants.PATH_SEPARATOR + fileName);
			if(configFile.exists()) {
				if(!configFile.delete()) {
					_logger.warn("unable to delete file " + configFile.getName());
				} else {
					_logger.info("file delete successfully " + configFile.getName());
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * Sends through the shared producer. After a send error it re-initialises, restarts and sends
	 * once more. A failure of that second send is only logged.
	 */
	private void queueMessage(HashMap<String, Object> message){
		try {
			// A null message is only logged; nothing is sent.
			if (message != null) {
				m_nsqProducer.sendMessage(message);
			} else {
				_logger.fatal("failed to send message...");
			}
		} catch (Exception exception) {
			_logger.fatal("failed to send message...");
			_logger.error(exception);
			try {
				// The retry path reinitialises, then restarts, then resends. Each step runs only
				// if the one before it succeeded.
				if (m_nsqProducer.reInit()) {
					if (m_nsqProducer.start()) {
						m_nsqProducer.sendMessage(message);
					} else {
						_logger.fatal("failed to start producer...");
					}
				} else {
					_logger.fatal("failed to reInit producer...");
				}
			} catch (Exception innerException) {
				_logger.error(innerException);
			}
		}
	}

	/**
	 * Shuts down the static producer shared by all instances. The field keeps the destroyed
	 * client, so sends are possible only after another init.
	 */
	public void destroy(HashMap<String, Object> context) {
		try {
			if(m_nsqProducer != null) {
				m_nsqProducer.destroy();
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}
	
	/**
	 * Tries every config type allowed by the model's target with one command set. Each non-empty
	 * configuration is stored under its display name, along with "Device Type". Error entries are
	 * added but never removed on a later success, so the result can hold Status 1 and an
	 * error-code together. Returns true after a success or a connection failure, and false when
	 * commands is null.
	 */
	private boolean getBackupResult(HashMap<String, String> commands, TraceOrgPluginRequestModel pluginRequestModel,
									HashMap<String, Object> result, String fileName, String deviceType, MutableBoolean isBreakRequired) {
		boolean isCommandFileFound = false;
		// Clearing the shared flag on every call gives each command file a fresh start.
		isBreakRequired.setFalse();
		_logger.debug("command for backup : " + commands);
		if(commands != null) {
			pluginRequestModel.setCommands(commands);
			for(TraceOrgTelnetNCMPluginConstants.ConfigType configType: TraceOrgTelnetNCMPluginConstants.ConfigType.values()) {
				if(pluginRequestModel.getTarget() == null || 
						(pluginRequestModel.getTarget().equalsIgnoreCase(configType.displayName()))){
					// The caller's fileName is embedded in the name, e.g.
					// "B_<type>_vx_0_<millis>.cfg".
					String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_"+fileName + "_" + System.currentTimeMillis() + ".cfg";
					pluginRequestModel.setConfigType(configType);
					pluginRequestModel.setOutputFile(outputFile);
					String configStatus = TraceOrgOperationUtil.backupConfig(pluginRequestModel, isBreakRequired);
					_logger.trace("Output of backup "+configStatus);
					// A connection failure clears everything and returns true. That stops the
					// callers' vendor scan and skips their Generic fallback.
					if(configStatus.contains("Failed to connect [###]".
							replace("###", pluginRequestModel.getHost()))) {
						result.clear();
						isCommandFileFound = Boolean.TRUE;
						result.put("error-code", 
								configStatus.replaceAll("###", pluginRequestModel.getHost()));
						break;
					} else if(configStatus.contains("Failed to execute command.")) {
						result.put("error-code", "Failed to execute command.");
					} else if (configStatus.contains("Command not found")) { 
						result.put("error-code", configStatus);
					} else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
						// Status 1 is set before the content is checked, so a success with empty
						// content still counts as found.
						result.put("Status", (short) 1);
						isCommandFileFound = Boolean.TRUE;
						String content;
						// a status of "1" means the configuration was written to the output file
						if (!configStatus.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS))) {
							content = configStatus;
						} else {
							content = readDownloadedFile(outputFile);
							deleteDownloadedFile(outputFile);
						}
						if (content.length() > 0) {
							// Single quotes are doubled, "it's" becoming "it''s". restore
							// collapses these pairs again.
							result.put(configType.displayName(), content.replaceAll("'", "''"));
							result.put("Device Type", deviceType);
						}
					}
					}
				}
			}
			return isCommandFileFound;
		}
	
	/**
	 * Loads fileName plus ".yml" and restores through the same two paths as restore's vendor loop.
	 * With a target it makes one call; without one it tries Running, then Startup with the target
	 * cleared. The branch depends on the model's target, not a separate variable. Returns true on
	 * success, deletes the input file and records "restore-file". Only the single-call path also
	 * sets Status 1.
	 */
	private boolean getRestoreResult(TraceOrgPluginRequestModel pluginRequestModel, HashMap<String, Object> result, String fileName) {
		HashMap<String,String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(fileName+ ".yml");
		boolean isCommandFileFound = false;
		if(commands != null) {
			pluginRequestModel.setCommands(commands);
			if(pluginRequestModel.getTarget() != null) {											
				String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
				if(configStatus !=null && !configStatus.isEmpty()) {
					result.clear();
					if(configStatus.contains(
							"Failed to connect [###]".replace("###", pluginRequestModel.getHost()))) {
						result.put("message",configStatus);
					} else if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
						result.put("Status", (short) 1);
						result.put("message", "Success"); 
						isCommandFileFound = Boolean.TRUE;
						result.put("restore-file", fileName + ".yml");
						deleteDownloadedFile(pluginRequestModel.getInputFile());
					} else if(!pluginRequestModel.getConfig().equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
						result.put("message",configStatus);
					} else {
						result.put("message", 
								"Failed to upload configuration file."); 
					}
				}
			} else {
				pluginRequestModel.setConfigType(TraceOrgTelnetNCMPluginConstants.ConfigType.Running);
				pluginRequestModel.setTarget(TraceOrgTelnetNCMPluginConstants.ConfigType.Running.displayName());
				String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
				if(configStatus !=null && !configStatus.isEmpty()) {
					result.clear();
					// The Startup step runs only when the Running step returned something other
					// than the exact execute-failure text.
					if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
						pluginRequestModel.setConfigType(TraceOrgTelnetNCMPluginConstants.ConfigType.Startup);
						pluginRequestModel.setTarget(null);
						configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
						if(configStatus !=null && !configStatus.isEmpty()) {
							if(configStatus.contains(
									"Failed to connect [###]".replace("###", pluginRequestModel.getHost()))) {
								result.put("message",configStatus);
							} else if(!configStatus.equalsIgnoreCase("Failed to execute command.")) {
								result.put("message", "Success"); 
								isCommandFileFound = true;
								deleteDownloadedFile(pluginRequestModel.getInputFile());
								result.put("restore-file", fileName + ".yml");
							} else if(!pluginRequestModel.getConfig().equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
								result.put("message",configStatus);
							} else {
								result.put("message", 
										"Failed to upload configuration file."); 
							}
						}
					} else if(!pluginRequestModel.getConfig().equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
						result.put("message",configStatus);
					} else {
						result.put("message", 
								"Failed to upload configuration file."); 
					}
				}
			}
		}
		return isCommandFileFound;
	}
}
