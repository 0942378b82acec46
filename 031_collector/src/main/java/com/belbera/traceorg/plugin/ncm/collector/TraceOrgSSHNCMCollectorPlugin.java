/*
 * Drives network devices over SSH-style sessions: it finds a working command file, backs up and
 * restores configuration, runs a single command and tests a login, and every entry point reads a
 * request map and answers with a result map. Each device operation copies host, port, login and
 * prompt values from the nested "plugin-context" map into a request model. It can ping the host
 * first, then hands the model to an operation helper along with command maps loaded from YAML
 * files named vendor_index.yml or Generic.yml. Configuration moves through files in the
 * ncm-configuration-files directory, which the private helpers write, read and delete. init must
 * run before backup or restore can queue the name of the command file that worked on the static
 * NSQ producer, and destroy shuts that producer down.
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
 * discover, backup, restore, execute and testCredential catch exceptions raised while handling a
 * device and report problems in the returned map. "error-code" holds the text, and "Status" is 1
 * on success and 4 after a failed ping or port probe. With a null context, discover, execute and
 * testCredential return an empty map and restore returns a map holding only "Status" 0; discover,
 * backup and execute do the same when the plugin context is null.
 */
public class TraceOrgSSHNCMCollectorPlugin implements TraceOrgNCMCollectorPlugin {
    //region Private Static final Constants
    private static final String BACKUP_FILE_PREFIX = "B_";
    /**
     * Starts the name of the input file that restore writes the requested configuration into
     * before the helper pushes it to the device, built the same way as backup names, for example
     * R_<type>_vendorX_7_<millis>.cfg.
     */
    private static final String RESTORE_FILE_PREFIX = "R_";
    //endregion

    private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSSHNCMCollectorPlugin.class, "SSH NCM Collector Plugin");

    /**
     * Static, so every instance of the plugin shares one producer. init assigns it, queueMessage
     * sends on it and destroy closes it. It stays null until init runs.
     */
    private static TraceOrgNSQClient m_nsqProducer = null;

    @Override
    public void init(HashMap<String, Object> context) throws Exception {
        try {

            _logger.debug("initializing nsq producer client...");

            //Initializing NSQ Producer
            m_nsqProducer = TraceOrgFactoryUtil.getTraceOrgNSQClient("ui_requests", "ui_requests_execution", null, true, false, null);
            // start is called only when init reports success, so a producer that failed to
            // initialise is never started here.
            if (m_nsqProducer.init()) {
                _logger.debug("nsq producer client initialized...");
                m_nsqProducer.start();
            } else {
                _logger.fatal("failed to initialize nsq producer client...");
            }

        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        String host = null;
        // Default timeout in milliseconds. The port probe below uses this value, and a "timeout"
        // from the plugin context replaces it only for the request model.
        int timeout = 60000;
        // Default transfer protocol when the plugin context names none. The protocol also becomes
        // part of the "not found" text matched below, as in "[tftp] : Command not found".
        String protocol = "tftp";

        if (context != null) {
            //Reading plugin-context from request
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {

                TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();

                try {
                    //Reading host specific data from request
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    pluginRequestModel.setHost(host);

                    //Check for credentials available or not
                    if (pluginContext.get("username") != null && pluginContext.get("password") != null && pluginContext.get("prompt") != null) {
                        _logger.debug("backup request received for " + host);

                        //Reading port from request
                        int port = 22;
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        pluginRequestModel.setPort(port);

                        //check for host availability (ping test)
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status) {

                            //check for port availability
                            status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
                            if (status) {

                                // vendor stays null unless the request names one, which skips the
                                // vendor pass; deviceType falls back to "other" and is echoed in
                                // the result as "Device Type".
                                String vendor = null, deviceType = "other";

                                //Reading host specific credentials from request
                                pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
                                pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                                // A second login pair is read from the outer context, not the
                                // plugin context, and stored alongside the device credentials.
                                pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(context.get("belbera-username")));
                                pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(context.get("belbera-password")));
                                pluginRequestModel.setPseudoTerminal(TraceOrgSDKUtil.getStringValue(pluginContext.get("pseudo-terminal")));
                                pluginRequestModel.setExitCommand(TraceOrgSDKUtil.getStringValue(pluginContext.get("exit-command")));

                                // Each optional enable value is set only when present and not
                                // blank, so the model keeps whatever it held by default otherwise.
                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
                                    String enableUserName = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-username"));
                                    pluginRequestModel.setEnableUserName(enableUserName);
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
                                    String enablePassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-password"));
                                    pluginRequestModel.setEnablePassword(enablePassword);
                                }

                                String prompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("prompt"));
                                pluginRequestModel.setPrompt(prompt);


                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
                                    String enablePrompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-prompt"));
                                    pluginRequestModel.setEnablePrompt(enablePrompt);
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "vendor")) {
                                    vendor = TraceOrgSDKUtil.getStringValue(pluginContext.get("vendor"));
                                }

                                // An absent or blank "config-password" becomes the empty string
                                // rather than null, so the model always holds a string here.
                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
                                    String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
                                    pluginRequestModel.setConfigPassword(configPassword);
                                } else {
                                    pluginRequestModel.setConfigPassword("");
                                }

                                // With no target the model's target stays unset. The Generic pass
                                // below then tries every config type, and a target restricts it to
                                // the matching display name.
                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "target")) {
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
                                // A missing VRF name is stored as the empty string, so the model
                                // never carries null here.
                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
                                    pluginRequestModel.setVrfName(TraceOrgSDKUtil.getStringValue(pluginContext.get("vrf-name")));
                                } else {
                                    pluginRequestModel.setVrfName("");
                                }
                                pluginRequestModel.setProtocol(protocol);

                                boolean isCommandFileFound = false;
                                // Passed to the operation helper, which may set it; this method
                                // resets it here and never reads it back.
                                MutableBoolean isBreakRequired = new MutableBoolean();
                                isBreakRequired.setFalse();
                                //Reading device id (used in backup file name)
                                int deviceId = -1;
                                if (TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
                                    deviceId = TraceOrgSDKUtil.getIntegerValue(context.get("device-id"));
                                }
                                //Reading command files for vendor specific all files
                                if (vendor != null && vendor.length() > 0) {
                                    // The count of device-conf entries whose name contains the
                                    // vendor decides how many indexed files are tried. With three
                                    // matching entries the loop loads vendorX_0.yml, vendorX_1.yml
                                    // and vendorX_2.yml, so the count only fits files that follow
                                    // that naming.
                                    int fileIndex = getTotalConfigFiles(vendor);
                                    _logger.debug("Total files found is " + fileIndex);
                                    for (int index = 0; index < fileIndex; index++) {
                                        HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(vendor + "_" + index + ".yml");
                                        _logger.debug("command for backup : " + commands);
                                        // A file that fails to load gives null and is skipped, and
                                        // since nothing is added to the result the outer loop
                                        // moves to the next index.
                                        if (commands != null) {
                                            pluginRequestModel.setCommands(commands);
                                            //Getting all config types
                                            for (TraceOrgSSHNCMPluginConstants.ConfigType configType : TraceOrgSSHNCMPluginConstants.ConfigType.values()) {

                                                String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_" + vendor + "_" + deviceId + "_" + TraceOrgFactoryUtil.getCurrentTimeInMillis() + ".cfg";
                                                pluginRequestModel.setConfigType(configType);
                                                pluginRequestModel.setOutputFile(outputFile);
                                                // The helper reports its outcome as a status string,
                                                // and the branches below pick their path by matching
                                                // fixed texts in it.
                                                String configStatus = TraceOrgOperationUtil.backupConfig(pluginRequestModel, isBreakRequired);
                                                _logger.trace("Output of backup " + configStatus);
                                                // A failed connection ends the whole search. Earlier
                                                // errors are cleared so only this one remains, and
                                                // marking the file as found keeps the Generic
                                                // fallback from running against a host that cannot
                                                // be reached.
                                                if (configStatus.contains("Failed to connect [###]".replace("###", host))) {
                                                    result.clear();
                                                    isCommandFileFound = Boolean.TRUE;
                                                    result.put("error-code", configStatus.replaceAll("###", host));
                                                    break;
                                                } else if (configStatus.contains("[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol()))) {
                                                    result.put("error-code", configStatus);
                                                } else if (configStatus.contains("Command not found")) {
                                                    result.put("error-code", configStatus);
                                                } else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                    isCommandFileFound = Boolean.TRUE;

                                                    String content;
                                                    // A status other than the success text is taken as
                                                    // the configuration itself. The success text means
                                                    // the helper wrote the configuration to outputFile,
                                                    // so that file is read and then removed.
                                                    if (!configStatus.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgSSHNCMPluginConstants.NCM_OPERATION_SUCCESS))) {
                                                        content = configStatus;
                                                    } else {
                                                        //Reading downloaded file by protocol
                                                        content = readDownloadedFile(outputFile);

                                                        //Deleting downloaded file
                                                        deleteDownloadedFile(outputFile);
                                                    }

                                                    // Empty content stores nothing and the next config
                                                    // type is tried. The first non-empty content is kept
                                                    // under the type's display name with "Status" 1, and
                                                    // the loop stops.
                                                    if (content.length() > 0) {
                                                        result.put(configType.displayName(), content);
                                                        result.put("Status", (short) 1);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Any entry ends the vendor search, including an error
                                        // code from a missing command. So if vendorX_0.yml lacks
                                        // the protocol command, vendorX_1.yml is never tried.
                                        if (result.size() > 0) {
                                            result.put("Device Type", deviceType);
                                            // "backup-file" is reported only when no error was
                                            // recorded, for example "vendorX_1.yml" when index 1
                                            // produced the content.
                                            if (!result.containsKey("error-code")) {
                                                result.put("backup-file", vendor + "_" + index + ".yml");
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Reached when no vendor was given, or when no vendor file
                                // connected or returned a usable status.
                                if (!isCommandFileFound) {
                                    //Falling back to the generic command file
                                    HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");

                                    if (commands != null) {
                                        pluginRequestModel.setCommands(commands);

                                        //Getting all config types
                                        for (TraceOrgSSHNCMPluginConstants.ConfigType configType : TraceOrgSSHNCMPluginConstants.ConfigType.values()) {

                                            pluginRequestModel.setConfigType(configType);
                                            // A null target tries each config type. Otherwise only
                                            // the type whose display name matches the target,
                                            // ignoring case, is attempted.
                                            if (pluginRequestModel.getTarget() == null || pluginRequestModel.getTarget().equalsIgnoreCase(configType.displayName())) {
                                                // vendor may still be null here, and string
                                                // concatenation then writes "null" into the name, as
                                                // in B_<type>_null_-1_<millis>.cfg.
                                                String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_" + vendor + "_" + deviceId + "_" + TraceOrgFactoryUtil.getCurrentTimeInMillis() + ".cfg";
                                                pluginRequestModel.setOutputFile(outputFile);

                                                String configStatus = TraceOrgOperationUtil.backupConfig(pluginRequestModel, isBreakRequired);
                                                // As in the vendor pass, a failed connection
                                                // replaces everything in the result with that one
                                                // error and stops.
                                                if (configStatus.contains("Failed to connect [###]".replace("###", host))) {
                                                    isCommandFileFound = Boolean.TRUE;
                                                    result.clear();
                                                    result.put("error-code", configStatus.replaceAll("###", host));
                                                    break;
                                                } else if (configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                    result.clear();
                                                    result.put("error-code", configStatus);
                                                    break;
                                                } else if (configStatus.contains("[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol()))) {
                                                    result.put("error-code", configStatus);
                                                } else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                    String content;
                                                    // Same rule as the vendor pass: non-success text is
                                                    // the content, and the success text means the file
                                                    // must be read and then deleted.
                                                    if (!configStatus.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgSSHNCMPluginConstants.NCM_OPERATION_SUCCESS)) && !configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                        content = configStatus;
                                                    } else {
                                                        //Reading downloaded file by protocol
                                                        content = readDownloadedFile(outputFile);

                                                        //Deleting downloaded file
                                                        deleteDownloadedFile(outputFile);
                                                    }

                                                    if (content.length() > 0) {
                                                        // Clearing drops any earlier "not found" errors.
                                                        // Only the status, device type and "Generic.yml" are
                                                        // kept, not the content that was read.
                                                        result.clear();
                                                        result.put("Status", (short) 1);
                                                        result.put("Device Type", deviceType);
                                                        result.put("backup-file", "Generic.yml");

                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            } else {
                                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                result.put("Status", (short) 4);
                            }
                        } else {
                            // Reached only when a ping was requested and failed; the port is then
                            // never probed.
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        _logger.warn("No credentials found");
                        result.put("error-code", "No credentials found");
                    }
                } catch (Exception exception) {
                    // Any exception in the steps above is reported as invalid credentials for the
                    // host, whatever its cause, and the exception text is kept under
                    // "error-exception".
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> backup(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        String host = null;
        String protocol = "tftp";
        // Default timeout in milliseconds, replaced when the plugin context supplies "timeout".
        int timeout = 60000;

        if (context != null) {
            //Reading plugin-context from request
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {

                TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();

                try {
                    //Reading host specific data from request
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    pluginRequestModel.setHost(host);

                    //Check for credentials available or not
                    if (pluginContext.get("username") != null && pluginContext.get("password") != null && pluginContext.get("prompt") != null) {
                        _logger.debug("backup request received for " + host);

                        //Reading port from request
                        int port = 22;
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        pluginRequestModel.setPort(port);

                        //check for host availability (ping test)
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status) {
                            // backupFile records which command file produced a successful backup;
                            // it stays null when none did, which suppresses the queued update at
                            // the end.
                            String vendor = null, deviceType = "other", backupFile = null;
                            //Reading host specific credentials from request
                            pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
                            pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                            pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(context.get("belbera-username")));
                            pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(context.get("belbera-password")));
                            pluginRequestModel.setPseudoTerminal(TraceOrgSDKUtil.getStringValue(pluginContext.get("pseudo-terminal")));
                            pluginRequestModel.setExitCommand(TraceOrgSDKUtil.getStringValue(pluginContext.get("exit-command")));

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
                                String enableUserName = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-username"));
                                pluginRequestModel.setEnableUserName(enableUserName);
                            }

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
                                String enablePassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-password"));
                                pluginRequestModel.setEnablePassword(enablePassword);
                            }

                            String prompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("prompt"));
                            pluginRequestModel.setPrompt(prompt);

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
                                String enablePrompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-prompt"));
                                pluginRequestModel.setEnablePrompt(enablePrompt);
                            }

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "vendor")) {
                                vendor = TraceOrgSDKUtil.getStringValue(pluginContext.get("vendor"));
                            }

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
                                String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
                                pluginRequestModel.setConfigPassword(configPassword);
                            } else {
                                // Without a configuration password the model gets the empty string
                                // rather than null.
                                pluginRequestModel.setConfigPassword("");
                            }

                            if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "target")) {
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

                            //Reading backup file name from requests
                            if (TraceOrgSDKUtil.isMapValueNotNull(context, "backup-file")) {
                                pluginRequestModel.setBackupFileName(TraceOrgSDKUtil.getStringValue(context.get("backup-file")));
                            }

                            boolean isCommandFileFound = false;
                            MutableBoolean isBreakRequired = new MutableBoolean();
                            isBreakRequired.setFalse();
                            //Reading device id (used in backup file name)
                            int deviceId = -1;
                            if (TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
                                deviceId = TraceOrgSDKUtil.getIntegerValue(context.get("device-id"));
                            }
                            if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
                                pluginRequestModel.setVrfName(TraceOrgSDKUtil.getStringValue(pluginContext.get("vrf-name")));
                            } else {
                                pluginRequestModel.setVrfName("");
                            }
                            //Reading command files by specific file name read from last request
                            if (vendor != null && vendor.length() > 0) {
                                // The remembered file is reused only when its name starts with the
                                // vendor. With vendor "vendorX", "vendorX_2.yml" is loaded alone,
                                // while "Generic.yml" or no name at all starts a full search of
                                // the vendor's files.
                                if (pluginRequestModel.getBackupFileName() == null || !pluginRequestModel.getBackupFileName().startsWith(vendor)) {

                                    int fileIndex = getTotalConfigFiles(vendor);
                                    _logger.debug("Total files found is " + fileIndex);
                                    //Reading all vendor specific files and getting for backup
                                    for (int index = 0; index < fileIndex; index++) {
                                        HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(vendor + "_" + index + ".yml");
                                        // The name stem passed along combines vendor, index and
                                        // device id, so output files look like
                                        // B_<type>_vendorX_0_7_<millis>.cfg.
                                        isCommandFileFound = getBackupResult(commands, pluginRequestModel, result, vendor + "_" + index + "_" + deviceId, deviceType, isBreakRequired);
                                        // The cast matters: getBackupResult stores a Short, and
                                        // Short.equals returns false for an Integer, so comparing
                                        // with a plain 1 would never match.
                                        if (result.containsKey("Status") && result.get("Status").equals((short) 1)) {
                                            backupFile = vendor + "_" + index + ".yml";
                                        }
                                        // Any entry, whether content or an error code, stops the
                                        // search at this index, and the device type is added to
                                        // the result.
                                        if (result.size() > 0) {
                                            result.put("Device Type", deviceType);
                                            break;
                                        }
                                    }
                                } else {
                                    HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(pluginRequestModel.getBackupFileName());
                                    // Stripping ".yml" from the remembered name gives the stem, so
                                    // "vendorX_2.yml" and device 7 produce output names containing
                                    // vendorX_2_7.
                                    isCommandFileFound = getBackupResult(commands, pluginRequestModel, result, pluginRequestModel.getBackupFileName().replace(".yml", "") + "_" + deviceId, deviceType, isBreakRequired);
                                    if (result.size() > 0) {
                                        result.put("Device Type", deviceType);
                                    }
                                }
                            }
                                //Reading command files for other vendor
                                if (!isCommandFileFound) {
                                    HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");
                                    if (commands != null) {
                                        pluginRequestModel.setCommands(commands);
                                        for (TraceOrgSSHNCMPluginConstants.ConfigType configType : TraceOrgSSHNCMPluginConstants.ConfigType.values()) {
                                            pluginRequestModel.setConfigType(configType);
                                            if (pluginRequestModel.getTarget() == null || pluginRequestModel.getTarget().equalsIgnoreCase(configType.displayName())) {
                                                // The return value is not used here; success is read
                                                // back from "Status" in the shared result map
                                                // instead.
                                                getBackupResult(commands, pluginRequestModel, result, vendor + "_" + deviceId, deviceType, isBreakRequired);

                                                if (result.containsKey("Status") && result.get("Status").equals((short) 1)) {

                                                    backupFile = "Generic.yml";
                                                }
                                            }
                                        }
                                    }
                                }
                                // Queue the file name when something succeeded and either no name
                                // was remembered or the remembered one does not start with the
                                // vendor. For example, remembered "Generic.yml" with vendor
                                // "vendorX" and success from vendorX_1.yml is queued. If the first
                                // half is false while backupFile is set, the remembered name is
                                // non-null and non-empty, so startsWith cannot see null.
                                if ((backupFile != null && (pluginRequestModel.getBackupFileName() == null || pluginRequestModel.getBackupFileName().isEmpty())) || (backupFile != null && vendor != null && !pluginRequestModel.getBackupFileName().startsWith(vendor))) {

                                    // The caller's context map is changed in place, and the whole
                                    // context then travels as the message's work context.
                                    context.put("backup-file", backupFile);
                                    result.put("backup-file", backupFile);

                                    HashMap<String, Object> messageContext = new HashMap<>();
                                    // restore queues its file name with this same work type.
                                    messageContext.put("work-type", (short) 59);
                                    messageContext.put("work-context", context);

                                    _logger.debug("backup file name store requested for file : [" + backupFile + "]");

                                    //Queue message for storing the backup file name
                                    queueMessage(messageContext);
                                }
                        } else {
                            // Only a failed ping is reported at this level, since backup does no
                            // separate port probe.
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        _logger.warn("No credentials found");
                        result.put("error-code", "No credentials found");
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    // An exception is reported as invalid credentials for the host, with its text
                    // kept under "error-exception".
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> restore(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = Boolean.TRUE;
        // Present from the start, so even an early return or a null context yields a map holding a
        // "Status".
        result.put("Status", (short) 0);
        String host = null;
        int timeout = 60000;
        String protocol = "tftp";

        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {

                TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();

                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    pluginRequestModel.setHost(host);


                    // Only username and password are required here; a missing prompt does not stop
                    // a restore.
                    if (pluginContext.containsKey("username") && pluginContext.get("username") != null && (pluginContext.get("password") != null && pluginContext.containsKey("password"))) {
                        // The default port here is 23, unlike discover and backup, which default
                        // to 22.
                        int port = 23;
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        pluginRequestModel.setPort(port);

                        //check for host availability (ping test)
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status) {
                            // "Status" becomes 1 as soon as the ping check passes, before the port
                            // probe. The vendor attempts below clear the map, and a failed probe
                            // overwrites the value with 4.
                            result.put("Status", (short) 1);

                            status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);
                            if (status) {
                                String vendor = null;

                                pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
                                pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                                pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(context.get("belbera-username")));
                                pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(context.get("belbera-password")));
                                pluginRequestModel.setPseudoTerminal(TraceOrgSDKUtil.getStringValue(pluginContext.get("pseudo-terminal")));
                                pluginRequestModel.setExitCommand(TraceOrgSDKUtil.getStringValue(pluginContext.get("exit-command")));
                                if (pluginContext.containsKey("enable-username") && pluginContext.get("enable-username") != null) {
                                    String enableUserName = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-username"));
                                    pluginRequestModel.setEnableUserName(enableUserName);
                                }

                                if (pluginContext.containsKey("enable-password") && pluginContext.get("enable-password") != null) {
                                    String enablePassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-password"));
                                    pluginRequestModel.setEnablePassword(enablePassword);
                                }

                                String prompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("prompt"));
                                pluginRequestModel.setPrompt(prompt);


                                if (pluginContext.containsKey("enable-prompt") && pluginContext.get("enable-prompt") != null) {
                                    String enablePrompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-prompt"));
                                    pluginRequestModel.setEnablePrompt(enablePrompt);
                                }

                                if (pluginContext.containsKey("vendor") && pluginContext.get("vendor") != null) {
                                    vendor = TraceOrgSDKUtil.getStringValue(pluginContext.get("vendor"));
                                }

                                if (pluginContext.containsKey("config-password") && pluginContext.get("config-password") != null) {
                                    String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
                                    pluginRequestModel.setConfigPassword(configPassword);
                                } else {
                                    pluginRequestModel.setConfigPassword("");
                                }

                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
                                    timeout = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("timeout"));
                                }
                                pluginRequestModel.setTimeOut(timeout);

                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "protocol")) {
                                    protocol = TraceOrgSDKUtil.getStringValue(pluginContext.get("protocol"));
                                    // The "direct" protocol cannot carry a file to the device, so
                                    // the request is refused at once, before any file is written.
                                    if (protocol.equalsIgnoreCase("direct")) {
                                        result.put("error-code", "Without protocol restore configuration is not supported.");
                                        return result;
                                    }
                                }
                                pluginRequestModel.setProtocol(protocol);

                                if (TraceOrgSDKUtil.isMapValueNotNull(context, "restore-file")) {
                                    pluginRequestModel.setRestoreFileName(TraceOrgSDKUtil.getStringValue(context.get("restore-file")));
                                }
                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "vrf-name")) {
                                    pluginRequestModel.setVrfName(TraceOrgSDKUtil.getStringValue(pluginContext.get("vrf-name")));
                                } else {
                                    pluginRequestModel.setVrfName("");
                                }

                                boolean isCommandFileFound = false;
                                String inputFile = "";

                                //Reading device id (used in input file name)
                                int deviceId = -1;
                                if (TraceOrgSDKUtil.isMapValueNotNull(context, "device-id")) {
                                    deviceId = TraceOrgSDKUtil.getIntegerValue(context.get("device-id"));
                                }

                                String target = null;
                                // Startup is the default. A target of "candidate", compared
                                // without case, selects Running, and any other target value
                                // selects Startup.
                                TraceOrgSSHNCMPluginConstants.ConfigType configType = TraceOrgSSHNCMPluginConstants.ConfigType.Startup;

                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "target")) {

                                    target = TraceOrgSDKUtil.getStringValue(pluginContext.get("target"));
                                    configType = target.equalsIgnoreCase("candidate") ? TraceOrgSSHNCMPluginConstants.ConfigType.Running : TraceOrgSSHNCMPluginConstants.ConfigType.Startup;
                                }

                                pluginRequestModel.setTarget(target);
                                // The model's target ends up as the chosen type's display name.
                                // The local target still records whether the request named one,
                                // and that choice selects the single-call or two-step branch
                                // below.
                                pluginRequestModel.setTarget(configType.displayName());
                                pluginRequestModel.setConfigType(configType);

                                //Undoing the quote escaping applied when the config was backed up
                                String config = TraceOrgSDKUtil.getStringValue(pluginContext.get("config")).replace("''", "'");
                                pluginRequestModel.setConfig(config);

                                String restoreFile = null;
                                boolean isFileChangeRequired = false;

                                if (vendor != null && vendor.length() > 0) {
                                    int fileIndex = getTotalConfigFiles(vendor);

                                    // The input file is named once and reused by the Generic
                                    // attempt below, which writes to the same name again.
                                    inputFile = RESTORE_FILE_PREFIX + configType.displayName() + "_" + vendor + "_" + deviceId + "_" + TraceOrgFactoryUtil.getCurrentTimeInMillis() + ".cfg";

                                    //Setting input file name
                                    pluginRequestModel.setInputFile(inputFile);

                                    // A remembered file from another vendor forces every indexed
                                    // file to be tried, and the new winner is queued at the end.
                                    if (pluginRequestModel.getRestoreFileName() != null && !pluginRequestModel.getRestoreFileName().startsWith(vendor)) {
                                        isFileChangeRequired = true;
                                    }


                                    // If the configuration cannot be written, the vendor pass is
                                    // skipped entirely and the Generic attempt tries to write the
                                    // file itself.
                                    if (writeConfigurationFile(inputFile, config)) {
                                        for (int index = 0; index < fileIndex; index++) {
                                            // A file is tried when a change is required, when
                                            // nothing was remembered, or when its name equals the
                                            // remembered one ignoring case. With "vendorX_1.yml"
                                            // remembered, only index 1 is attempted.
                                            if (isFileChangeRequired || pluginRequestModel.getRestoreFileName() == null || pluginRequestModel.getRestoreFileName().equalsIgnoreCase(vendor + "_" + index + ".yml")) {
                                                HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile(vendor + "_" + index + ".yml");
                                                if (commands != null) {
                                                    pluginRequestModel.setCommands(commands);

                                                    if (target != null) {
                                                        String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
                                                        // A null or empty status leaves the result unchanged
                                                        // and the loop moves on to the next file.
                                                        if (configStatus != null && !configStatus.isEmpty()) {
                                                            // Clearing keeps only the latest attempt's outcome,
                                                            // including the "Status" set after the ping.
                                                            result.clear();
                                                            // A failed connection is recorded as the message,
                                                            // but the loop still goes on to the next vendor
                                                            // file.
                                                            if (configStatus.contains("Failed to connect [###]".replace("###", host))) {
                                                                result.put("message", configStatus);

                                                            } else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                                result.put("Status", (short) 1);
                                                                result.put("message", "Success");
                                                                isCommandFileFound = Boolean.TRUE;
                                                                result.put("restore-file", vendor + "_" + index + ".yml");
                                                                restoreFile = vendor + "_" + index + ".yml";
                                                                // The input file is deleted only on success. After a
                                                                // failure it stays in place for the next attempt or
                                                                // for the Generic attempt to overwrite.
                                                                deleteDownloadedFile(inputFile);

                                                                break;
                                                            } else {
                                                                // When the configuration text equals the SDK's
                                                                // string form of 1, a fixed upload-failure message
                                                                // replaces the helper's status.
                                                                if (!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
                                                                    result.put("message", configStatus);
                                                                } else {
                                                                    result.put("message", "Failed to upload configuration file.");
                                                                }
                                                            }
                                                        }
                                                    } else {

                                                        //If target is not defined then it restores running config first and then startup config
                                                        //Try for running config
                                                        pluginRequestModel.setConfigType(TraceOrgSSHNCMPluginConstants.ConfigType.Running);
                                                        pluginRequestModel.setTarget(TraceOrgSSHNCMPluginConstants.ConfigType.Running.displayName());
                                                        String configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
                                                        if (configStatus != null && !configStatus.isEmpty()) {
                                                            result.clear();
                                                            if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {

                                                                // The startup push runs only after the running push
                                                                // returned something other than an execute failure,
                                                                // and its target is cleared for that call.
                                                                pluginRequestModel.setConfigType(TraceOrgSSHNCMPluginConstants.ConfigType.Startup);
                                                                pluginRequestModel.setTarget(null);
                                                                //Call startup once running config succeeded
                                                                configStatus = TraceOrgOperationUtil.restoreConfig(pluginRequestModel);
                                                                if (configStatus != null && !configStatus.isEmpty()) {
                                                                    if (configStatus.contains("Failed to connect [###]".replace("###", host))) {
                                                                        result.put("message", configStatus);

                                                                    } else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                                                        result.put("Status", (short) 1);
                                                                        result.put("message", "Success");
                                                                        isCommandFileFound = true;
                                                                        deleteDownloadedFile(inputFile);
                                                                        result.put("restore-file", vendor + "_" + index + ".yml");
                                                                        restoreFile = vendor + "_" + index + ".yml";
                                                                        // Success of the startup push ends the search and
                                                                        // records the file that worked.
                                                                        break;
                                                                    } else {
                                                                        if (!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
                                                                            result.put("message", configStatus);
                                                                        } else {
                                                                            result.put("message", "Failed to upload configuration file.");
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                if (!config.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(1))) {
                                                                    result.put("message", configStatus);
                                                                } else {
                                                                    result.put("message", "Failed to upload configuration file.");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Also reached when no vendor was given. The Generic attempt
                                // writes the input file itself, naming it first when there was no
                                // vendor, and only a usable status counts as success.
                                if (!isCommandFileFound) {
                                    HashMap<String, String> commands = TraceOrgConfigUtil.loadDeviceConfigFile("Generic.yml");
                                    if (commands != null) {
                                        if (inputFile.isEmpty()) {
                                            inputFile = RESTORE_FILE_PREFIX + configType.displayName() + "_" + vendor + "_" + deviceId + "_" + TraceOrgFactoryUtil.getCurrentTimeInMillis() + ".cfg";
                                            pluginRequestModel.setInputFile(inputFile);
                                        }
                                        pluginRequestModel.setCommands(commands);
                                        // A failed write gives a null status, so the failure
                                        // message below is used without contacting the device.
                                        String configStatus = writeConfigurationFile(inputFile, config) ? TraceOrgOperationUtil.restoreConfig(pluginRequestModel) : null;
                                        // Success here needs a non-empty status that is neither a
                                        // connection failure for this host nor an execute failure.
                                        if (configStatus != null && !configStatus.isEmpty() && !configStatus.contains("Failed to connect [###]".replace("###", host)) && !configStatus.equalsIgnoreCase("Failed to execute command.")) {
                                            result.put("message", "Success");
                                            result.put("restore-file", "Generic.yml");
                                            restoreFile = "Generic.yml";
                                            deleteDownloadedFile(inputFile);
                                        } else {
                                            // The helper's text is kept when it has content;
                                            // otherwise the generic upload-failure message is
                                            // stored.
                                            result.put("message", StringUtils.isNotBlank(configStatus) ? configStatus : "Failed to upload configuration file.");
                                        }
                                    } else {
                                        // Reached only when Generic.yml itself cannot be loaded.
                                        result.put("message", "Command not applicable for this device.");
                                    }
                                }

                                // The working file is queued when none was remembered or when the
                                // remembered one belongs to another vendor. Re-confirming
                                // "vendorX_1.yml" when it was already remembered queues nothing.
                                if (restoreFile != null && (pluginRequestModel.getRestoreFileName() == null || pluginRequestModel.getRestoreFileName().isEmpty() || isFileChangeRequired)) {
                                    context.put("restore-file", restoreFile);
                                    HashMap<String, Object> messageContext = new HashMap<>();
                                    messageContext.put("work-type", (short) 59);
                                    messageContext.put("work-context", context);

                                    _logger.debug("backup file name store requested for file : [" + restoreFile + "]");

                                    //Queue message for storing the restore file name
                                    queueMessage(messageContext);
                                }
                            } else {
                                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                result.put("Status", (short) 4);
                            }
                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        _logger.warn("no valid credentials found");
                        result.put("error-code", "no valid credentials found");
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    // Unlike the other operations, the error code here is the exception's own text
                    // followed by the host in brackets.
                    result.put("error-code", exception.getMessage() + " [" + host + "]");
                    _logger.warn("failed to discover " + host);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> execute(HashMap<String, Object> context) {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        String host = null;
        int timeout = 60000;
        String command = null;

        if (context != null) {

            //Reading plugin-context from request
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

            if (pluginContext != null) {

                TraceOrgPluginRequestModel pluginRequestModel = new TraceOrgPluginRequestModel();

                try {
                    //Reading host specific data from request
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

                    // The command comes from the outer context, not the plugin context. A missing
                    // or blank command falls into the "No credentials found" branch below.
                    if (TraceOrgSDKUtil.isMapValueNotNull(context, "action-command")) {
                        command = TraceOrgSDKUtil.getStringValue(context.get("action-command"));
                    }
                    pluginRequestModel.setHost(host);

                    //Check for credentials available or not
                    if (pluginContext.containsKey("username") && pluginContext.get("username") != null && (pluginContext.get("password") != null && pluginContext.containsKey("password")) && StringUtils.isNotBlank(command)) {
                        _logger.debug("discover request received for " + host);

                        //Reading port from request
                        int port = 23;
                        if (pluginContext.get("port") != null) {
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        }
                        pluginRequestModel.setPort(port);

                        //check for host availability (ping test)
                        if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                            if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            } else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }
                        }

                        if (status) {
                            //check for port availability
                            status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);

                            if (status) {

                                //Reading host specific credentials from request
                                pluginRequestModel.setUserName(TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
                                pluginRequestModel.setPassword(TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
                                pluginRequestModel.setBelberaUserName(TraceOrgSDKUtil.getStringValue(context.get("belbera-username")));
                                pluginRequestModel.setBelberaPassword(TraceOrgSDKUtil.getStringValue(context.get("belbera-password")));
                                pluginRequestModel.setPseudoTerminal(TraceOrgSDKUtil.getStringValue(pluginContext.get("pseudo-terminal")));
                                pluginRequestModel.setExitCommand(TraceOrgSDKUtil.getStringValue(pluginContext.get("exit-command")));

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-username")) {
                                    String enableUserName = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-username"));
                                    pluginRequestModel.setEnableUserName(enableUserName);
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-password")) {
                                    String enablePassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-password"));
                                    pluginRequestModel.setEnablePassword(enablePassword);
                                }

                                String prompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("prompt"));
                                pluginRequestModel.setPrompt(prompt);

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "enable-prompt")) {
                                    String enablePrompt = TraceOrgSDKUtil.getStringValue(pluginContext.get("enable-prompt"));
                                    pluginRequestModel.setEnablePrompt(enablePrompt);
                                }

                                if (TraceOrgSDKUtil.isMapValueNotBlank(pluginContext, "config-password")) {
                                    String configPassword = TraceOrgSDKUtil.getStringValue(pluginContext.get("config-password"));
                                    pluginRequestModel.setConfigPassword(configPassword);
                                } else {
                                    pluginRequestModel.setConfigPassword("");
                                }

                                if (TraceOrgSDKUtil.isMapValueNotNull(pluginContext, "timeout")) {
                                    timeout = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("timeout"));
                                }
                                pluginRequestModel.setTimeOut(timeout);

                                //Executing command
                                TraceOrgOperationUtil.executeAction(command, pluginRequestModel, result);
                            } else {
                                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                                result.put("Status", (short) 4);
                            }
                        } else {
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        _logger.warn("No credentials found");
                        result.put("error-code", "No credentials found");
                    }
                } catch (Exception exception) {
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    // As in discover, an exception is reported as invalid credentials for the
                    // host.
                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                    _logger.warn("failed to discover " + host);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, Object> testCredential(HashMap<String, Object> context) {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = true;
        String host = null;
        int timeout = 60000;

        if (context != null) {
            try {
                //Reading host specific data from request
                host = TraceOrgSDKUtil.getStringValue(context.get("host"));

                //Check for credentials available or not
                if (context.containsKey("username") && context.get("username") != null && (context.get("password") != null && context.containsKey("password"))) {
                    _logger.debug("test Credential request received for " + host);
                    //Reading port from request
                    int port = 23;
                    if (context.get("port") != null) {
                        port = TraceOrgSDKUtil.getIntegerValue(context.get("port"));
                    }
                    //check for host availability (ping test)
                    if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
                        if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                            status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                        } else {
                            status = TraceOrgNetworkUtil.isHostReachable(host);
                        }
                    }

                    if (status) {

                        //check for port availability
                        status = TraceOrgNetworkUtil.isPortReachable(host, port, timeout);

                        if (status) {

                            String userName = TraceOrgSDKUtil.getStringValue(context.get("username"));
                            String password = TraceOrgSDKUtil.getStringValue(context.get("password"));
                            String pseudoTerminal = TraceOrgSDKUtil.getStringValue(context.get("pseudo-terminal"));

                            //Making connection
                            TraceOrgSSHConnection connection = TraceOrgFactoryUtil.getTraceOrgSSHConnection(host, port, userName, password, "", null, null, null, pseudoTerminal, timeout, "exit");
                            if (connection.connect()) {
                                result.put("Status", (short) 1);
                            } else {
                                result.put("error-code", String.format("Invalid Credentials [%s]", host));
                                result.put("Status", (short) 4);
                            }
                            // disconnect runs after either outcome of connect, but it is skipped
                            // when connect throws and control goes straight to the catch block.
                            connection.disconnect();
                        } else {
                            result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        result.put("error-code", String.format("Ping Failed [%s]", host));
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
                _logger.warn("failed to discover " + host);
            }
        }

        return result;
    }

    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {
        try {
            if (m_nsqProducer != null) {
                m_nsqProducer.destroy();
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }
    }

//region Private Methods

    private boolean writeConfigurationFile(String fileName, String config) {
        BufferedWriter bufferedWriter = null;
        boolean isSuccess = false;
        try {
            File configFile = TraceOrgFactoryUtil.getFile(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "ncm-configuration-files" + TraceOrgSDKConstants.PATH_SEPARATOR + fileName);
            bufferedWriter = new BufferedWriter(new FileWriter(configFile));

            bufferedWriter.write(config);
            isSuccess = true;

        } catch (Exception exception) {
            _logger.error(exception);

        } finally {

            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
        return isSuccess;
    }

    /**
     * Returns the file's text with each line ending turned into "\n" and a newline after the last
     * line, so "a\r\nb" becomes "a\nb\n". A missing file gives the empty string, which callers
     * treat as no content, and a read error returns whatever was read before it.
     */
    private String readDownloadedFile(String fileName) {
        StringBuilder result = new StringBuilder();
        FileReader commandFileReader = null;
        BufferedReader commandBufferedReader = null;
        try {

            File configFile = TraceOrgFactoryUtil.getFile(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "ncm-configuration-files" + TraceOrgSDKConstants.PATH_SEPARATOR + fileName);
            _logger.debug("Reading file :" + configFile.getAbsolutePath());
            if (configFile.exists()) {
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
            if (commandBufferedReader != null) {
                try {
                    commandBufferedReader.close();
                    // The outer reader is closed before the inner one; the null check covers only
                    // the outer reader because both are created together.
                    commandFileReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result.toString();
    }

    /**
     * Counts the entries in device-conf under the current directory whose name contains the vendor
     * name anywhere. "ab" matches both "ab_0.yml" and "cab_0.yml". Subdirectories are counted too,
     * and a missing directory or an error gives 0, which means no vendor file is tried.
     */
    private int getTotalConfigFiles(String vendorName) {
        int index = 0;
        try {
            File commandDirectory = TraceOrgFactoryUtil.getFile(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-conf");
            if (commandDirectory.isDirectory()) {

                File[] commandFiles = commandDirectory.listFiles();
                if (commandFiles != null) {
                    for (File commandFile : commandFiles) {
                        if (commandFile.getName().contains(vendorName)) {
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
     * Removes a transfer file from ncm-configuration-files if it exists. Failure to delete is only
     * logged, and a file that is already gone is ignored silently.
     */
    private void deleteDownloadedFile(String fileName) {
        File configFile;
        try {
            configFile = TraceOrgFactoryUtil.getFile(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "ncm-configuration-files" + TraceOrgSDKConstants.PATH_SEPARATOR + fileName);
            if (configFile.exists()) {
                if (!configFile.delete()) {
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
     * Runs backups with one command map and adds their outcomes to the shared result map. It
     * returns true when the host could not be connected or when any config type returned a usable
     * status, which tells backup to skip the Generic fallback. fileName is the stem placed after
     * the config type in output names. Content is stored per config type with single quotes
     * doubled, so with no target several types can each add an entry.
     */
    private boolean getBackupResult(HashMap<String, String> commands, TraceOrgPluginRequestModel pluginRequestModel, HashMap<String, Object> result, String fileName, String deviceType, MutableBoolean isBreakRequired) {
        boolean isCommandFileFound = false;
        // The flag is reset at the start of every call so a value left by a previous file does not
        // carry over.
        isBreakRequired.setFalse();

        _logger.debug("command for backup : " + commands);
        _logger.debug("backup file : " + fileName);
        if (commands != null) {
            pluginRequestModel.setCommands(commands);
            for (TraceOrgSSHNCMPluginConstants.ConfigType configType : TraceOrgSSHNCMPluginConstants.ConfigType.values()) {
                // A null target tries each config type; otherwise only the one whose display name
                // matches the target, ignoring case.
                if (pluginRequestModel.getTarget() == null || pluginRequestModel.getTarget().equalsIgnoreCase(configType.displayName())) {
                    String outputFile = BACKUP_FILE_PREFIX + configType.displayName() + "_" + fileName + "_" + TraceOrgFactoryUtil.getCurrentTimeInMillis() + ".cfg";
                    pluginRequestModel.setConfigType(configType);
                    pluginRequestModel.setOutputFile(outputFile);
                    String configStatus = TraceOrgOperationUtil.backupConfig(pluginRequestModel, isBreakRequired);
                    _logger.trace("Output of backup " + configStatus);
                    // A failed connection clears everything gathered so far, stores that one error
                    // and stops the loop. The true return keeps the caller from trying another
                    // file.
                    if (configStatus.contains("Failed to connect [###]".replace("###", pluginRequestModel.getHost()))) {
                        result.clear();
                        isCommandFileFound = Boolean.TRUE;
                        result.put("error-code", configStatus.replaceAll("###", pluginRequestModel.getHost()));

                        break;

                    } else if (configStatus.contains("Failed to execute command.")) {
                        result.put("error-code", "Failed to execute command.");
                    } else if (configStatus.contains("Command not found")) {
                        result.put("error-code", configStatus);
                    } else if (!configStatus.equalsIgnoreCase("Failed to execute command.")) {
                        // "Status" 1 and the found flag are set before the content is checked, so
                        // an empty read still counts as success.
                        result.put("Status", (short) 1);
                        isCommandFileFound = Boolean.TRUE;

                        String content;
                        // Non-success text is the configuration itself. The success text means the
                        // helper wrote outputFile, which is read and then deleted.
                        if (!configStatus.equalsIgnoreCase(TraceOrgSDKUtil.getStringValue(TraceOrgSSHNCMPluginConstants.NCM_OPERATION_SUCCESS))) {
                            content = configStatus;
                        } else {
                            content = readDownloadedFile(outputFile);
                            deleteDownloadedFile(outputFile);
                        }

                        if (content.length() > 0) {
                            //Escaping single quotes in the stored config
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
     * Sends one message on the shared producer. After a send failure it re-initialises, restarts
     * and sends once more. A failure of that second send is only logged.
     */
    private void queueMessage(HashMap<String, Object> message) {
        try {
            // A null message is not sent and not retried; only the fatal log records it.
            if (message != null) {
                m_nsqProducer.sendMessage(message);
            } else {
                _logger.fatal("failed to send message...");
            }
        } catch (Exception exception) {
            _logger.fatal("failed to send message...");
            _logger.error(exception);
            try {
                // The retry needs both reInit and start to succeed before the message is sent
                // again, and each failing step logs its own fatal message.
                if (m_nsqProducer.reInit()) {
                    if (m_nsqProducer.start()) {
                        m_nsqProducer.sendMessage(message);
                    } else {
                        _logger.fatal("failed to start producer...");
                    }
                } else {
                    _logger.fatal("failed to reInit producer...");
                }
            } catch (Exception exception1) {
                _logger.error(exception1);
            }
        }
    }
    //endregion
}
