/*
 * Runs configuration backup, restore, sync and one-off action commands against a network device
 * over a Telnet session built from the request model. The entry points pick a command template
 * from the request's command map by operation and transfer mode, either "direct" or a
 * file-transfer protocol name. They then hand the template to a private helper that fills
 * placeholders through formatCommand, connects, runs the command in privileged mode and judges the
 * output. Output counts as failed when it equals "error" or contains any configured error string,
 * and in most paths also when it is empty. Each helper disconnects in a finally block, and most
 * methods catch exceptions, log them and return null or a fallback message instead of throwing.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;

/*Save Get Or Restore Configuration*/
class TraceOrgOperationUtil {
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgOperationUtil.class, "Telnet NCM Collector Plugin/Operation Util");

    /**
     * Read once at class load and substituted as the transfer server address in every indirect
     * download or upload command, whichever protocol the request names.
     */
    private static final String TFTP_SERVER_HOST = TraceOrgConfigUtil.getTFTPServerHost();
    /**
     * Loaded once at class load and scanned by isNotValidOutput to decide whether device output
     * means failure.
     */
    private static final List<String> ERROR_STRINGS = TraceOrgConfigUtil.getErrorString();

    /**
     * Returns the device configuration text in direct mode, a success or failure message for
     * protocol transfers, or a not-found message. It returns null when the command map is missing
     * or empty, or when an exception is thrown. The mutable flag can only be set here, in direct
     * mode, and is never cleared.
     */
    static String backupConfig(TraceOrgPluginRequestModel pluginRequestModel, MutableBoolean isBreakRequired) {
        String result = null;

        try {
            if (pluginRequestModel.getCommands() != null && !pluginRequestModel.getCommands().isEmpty()) {
                // The connection object is only built here; each helper below connects it and
                // disconnects it in its own finally block.
                TraceOrgTelNetConnection deviceConnection = new TraceOrgTelNetConnection(pluginRequestModel.getHost(),
                        pluginRequestModel.getPort(), pluginRequestModel.getLoginPrompt(), pluginRequestModel.getUserName(),
                        pluginRequestModel.getPassword(), pluginRequestModel.getPrompt(),
                        pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(),
                        pluginRequestModel.getEnablePrompt(), pluginRequestModel.getTimeOut());

                // Any value other than "direct", compared case-insensitively, is treated as a
                // transfer protocol name.
                if (!pluginRequestModel.getProtocol().equalsIgnoreCase("direct")) {
                    // Maps the protocol to a command-map key, e.g. "scp" gives
                    // "download-config-with-scp-protocol"; unrecognised names fall back to the
                    // tftp key.
                    String command = getDownloadProtocolCommand(pluginRequestModel.getProtocol());

                    // A missing key yields null, which the check below reports as command not
                    // found.
                    String downloadConfigCommand = pluginRequestModel.getCommands().get(command);

                    _logger.debug("Download Command : " + downloadConfigCommand);

                    if (downloadConfigCommand != null && !downloadConfigCommand.isEmpty()) {

                        _logger.debug("Output File :" + pluginRequestModel.getOutputFile());

                        result = backUpConfigWthProtocol(downloadConfigCommand, deviceConnection, pluginRequestModel);
                    } else {
                        // The protocol is used as the replacement text, so "ftp" yields "[ftp] :
                        // Command not found".
                        result = "[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol());
                    }

                } else {
                    // Direct mode reads the configuration straight from the session output instead
                    // of transferring a file.
                    String downloadConfigCommand = pluginRequestModel.getCommands().get("download-config-direct");

                    if (downloadConfigCommand != null && !downloadConfigCommand.isEmpty()) {

                        result = backUpWithoutProtocol(downloadConfigCommand, deviceConnection, isBreakRequired, pluginRequestModel);

                    } else {
                        result = "Command not found";
                    }
                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * Mirrors backupConfig for uploads, but answers a missing or empty command map with a
     * not-applicable message instead of null; exceptions still yield null.
     */
    static String restoreConfig(TraceOrgPluginRequestModel pluginRequestModel) {
        String result = null;

        try {
            if (pluginRequestModel.getCommands() != null && !pluginRequestModel.getCommands().isEmpty()) {
                TraceOrgTelNetConnection deviceConnection = new TraceOrgTelNetConnection(pluginRequestModel.getHost(),
                        pluginRequestModel.getPort(), pluginRequestModel.getLoginPrompt(), pluginRequestModel.getUserName(),
                        pluginRequestModel.getPassword(), pluginRequestModel.getPrompt(),
                        pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(),
                        pluginRequestModel.getEnablePrompt(), pluginRequestModel.getTimeOut());

                if (!pluginRequestModel.getProtocol().equalsIgnoreCase("direct")) {
                    String command = getUploadProtocolCommand(pluginRequestModel.getProtocol());

                    String uploadConfigCommand = pluginRequestModel.getCommands().get(command);

                    if (uploadConfigCommand != null && !uploadConfigCommand.isEmpty()) {

                        // The helper chooses between a file upload and a device sync depending on
                        // whether the request has a target.
                        result = restoreConfigWthProtocol(uploadConfigCommand, deviceConnection, pluginRequestModel);
                    } else {
                        result = "[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol());
                    }
                } else {
                    String uploadConfigCommand = pluginRequestModel.getCommands().get("upload-config-direct");

                    if (uploadConfigCommand != null && !uploadConfigCommand.isEmpty()) {

                        result = restoreWithoutProtocol(uploadConfigCommand, deviceConnection, pluginRequestModel);
                    } else {
                        result = "Command not found";
                    }
                }
            } else {
                result = "Command not applicable for this device.";
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * Fills placeholders, runs the transfer command and reports only success or failure; the
     * configuration itself goes to the named output file, not into the returned string.
     */
    private static String backUpConfigWthProtocol(String downloadConfigCommand, TraceOrgTelNetConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {
        String result = null, config;

        try {
            if (deviceConnection.connect()) {
                // General placeholders are filled first, then the protocol name and the output
                // file name are substituted into the formatted text.
                downloadConfigCommand = formatCommand(downloadConfigCommand, TraceOrgTelnetNCMPluginConstants.CommandType.DownloadIndirect, pluginRequestModel);
                downloadConfigCommand = downloadConfigCommand.replace("&[TransferProtocol]", pluginRequestModel.getProtocol());
                downloadConfigCommand = downloadConfigCommand.replace("&[TransferFileName]", pluginRequestModel.getOutputFile());

                // Secrets are masked only in the log line; the unmasked command is what is sent to
                // the device.
                _logger.debug("backUpConfigWthProtocol executing command : " + hideSecrets(downloadConfigCommand, pluginRequestModel));

                config = deviceConnection.executePrivilegeCommand(downloadConfigCommand);

                _logger.trace("Output Of Configuration: " + config);

                // Success needs output that is non-empty, not exactly "error" and free of every
                // configured error string; failing any of the three gives the failure message.
                if (config.length() > 0 && !config.equals("error") && !isNotValidOutput(config)) {
                    result = TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS);
                } else {
                    result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
                    _logger.warn("failed to execute command :" + hideSecrets(downloadConfigCommand, pluginRequestModel));
                }
            } else {
                result = "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost());
            }

        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            // Disconnect failures are swallowed so they cannot replace the result already
            // computed.
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

        return result;
    }

    /**
     * With a target set, pushes the input file to the device through the protocol; with no target,
     * runs the device sync command instead and does not use the upload command.
     */
    private static String restoreConfigWthProtocol(String uploadConfigCommand, TraceOrgTelNetConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {
        String result = null;

        try {
            if (deviceConnection.connect()) {
                if (pluginRequestModel.getTarget() != null) {
                    uploadConfigCommand = formatCommand(uploadConfigCommand, TraceOrgTelnetNCMPluginConstants.CommandType.UploadIndirect, pluginRequestModel);
                    uploadConfigCommand = uploadConfigCommand.replace("&[TransferProtocol]", pluginRequestModel.getProtocol());
                    uploadConfigCommand = uploadConfigCommand.replace("&[TransferFileName]", pluginRequestModel.getInputFile());

                    _logger.debug("Upload Config Command : " + hideSecrets(uploadConfigCommand, pluginRequestModel));

                    String commandResult = deviceConnection.executePrivilegeCommand(uploadConfigCommand);

                    _logger.debug("Upload Config Output : " + commandResult);

                    // Unlike the backup path, empty output is not treated as failure here; only an
                    // exact "error" or a listed error string fails.
                    if (commandResult.equals("error") || isNotValidOutput(commandResult)) {
                        result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
                    } else {
                        result = TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS);
                    }
                } else {
                    String commandToExecute = pluginRequestModel.getCommands().get("device-sync-command");

                    // executeCommand itself connects and disconnects this same connection, and it
                    // returns null for error output, which the check below reports as failure.
                    String commandResult = executeCommand(deviceConnection, commandToExecute, TraceOrgTelnetNCMPluginConstants.CommandType.Sync, pluginRequestModel);

                    if (commandResult == null || commandResult.isEmpty() || isNotValidOutput(commandResult)) {
                        result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
                    } else {
                        result = TraceOrgSDKUtil.getStringValue("Sync operation successfully performed.");
                    }

                }
            } else {
                result = "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost());
            }

        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

        return result;
    }

    /**
     * Returns the raw configuration text read from the session output, or a failure message.
     */
    private static String backUpWithoutProtocol(String downloadConfigCommand, TraceOrgTelNetConnection deviceConnection, MutableBoolean isBreakRequired, TraceOrgPluginRequestModel pluginRequestModel) {
        String result = null, config;

        try {
            // A command without a config-type placeholder produces the same text whatever config
            // type is requested, so the caller's flag is raised; the test matches the prefix
            // "&[ConfigType" only.
            if (!downloadConfigCommand.contains("&[ConfigType")) {
                isBreakRequired.setTrue();
            }

            // DownloadDirect fills config-mode and config-type placeholders but not the
            // transfer-server ones.
            downloadConfigCommand = formatCommand(downloadConfigCommand, TraceOrgTelnetNCMPluginConstants.CommandType.DownloadDirect, pluginRequestModel);

            _logger.debug("backUpWithoutProtocol Command : " + hideSecrets(downloadConfigCommand, pluginRequestModel));

            if (deviceConnection.connect()) {
                config = deviceConnection.executePrivilegeCommand(downloadConfigCommand);
                _logger.trace("backUpWithoutProtocol Output of Configuration :" + config);

                // Here "error" is matched case-insensitively, unlike the other paths, which
                // compare it exactly.
                if (config.length() > 0 && !config.equalsIgnoreCase("error") && !isNotValidOutput(config)) {
                    result = config;
                } else {
                    result = "Failed to execute command.";
                }
            } else {
                result = "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost());
            }
        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

        return result;
    }

    /**
     * Returns true at the first configured error string found as a substring of the output. An
     * empty list gives false, and an exception during the scan is logged and leaves the result
     * false.
     */
    public static boolean isNotValidOutput(String output) {
        boolean result = Boolean.FALSE;

        try {
            for (String error : ERROR_STRINGS) {
                if (output.contains(error)) {
                    result = Boolean.TRUE;
                    break;
                }
            }

        } catch (Exception exception) {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * Sends the configuration text itself inside the command by replacing &[Configuration],
     * instead of naming a file for transfer.
     */
    private static String restoreWithoutProtocol(String uploadConfigCommand, TraceOrgTelNetConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {
        String result = null;

        try {
            uploadConfigCommand = formatCommand(uploadConfigCommand, TraceOrgTelnetNCMPluginConstants.CommandType.UploadDirect, pluginRequestModel);
            // Done after formatCommand so that placeholder-like text inside the configuration is
            // not rewritten by the general substitutions.
            uploadConfigCommand = uploadConfigCommand.replace("&[Configuration]", pluginRequestModel.getConfig());

            if (deviceConnection.connect()) {
                if (pluginRequestModel.getTarget() != null) {
                    _logger.debug("Upload Config Command : " + hideSecrets(uploadConfigCommand, pluginRequestModel));

                    String config = deviceConnection.executePrivilegeCommand(uploadConfigCommand);

                    _logger.debug("Upload Config Output : " + config);

                    // On success, the device's own output is returned as the result.
                    if (config.equals("error") || config.isEmpty() || isNotValidOutput(config)) {
                        result = "Failed to execute command.";
                    } else {
                        result = config;
                    }
                } else {
                    // Without a target, the formatted upload command is only logged; the sync
                    // command is what actually runs.
                    String commandToExecute = pluginRequestModel.getCommands().get("device-sync-command");

                    _logger.debug("Upload Config Command : " + hideSecrets(uploadConfigCommand, pluginRequestModel));

                    String commandResult = executeCommand(deviceConnection, commandToExecute, TraceOrgTelnetNCMPluginConstants.CommandType.Sync, pluginRequestModel);

                    _logger.debug("Upload Config Output : " + commandResult);

                    if (commandResult == null || commandResult.isEmpty() || isNotValidOutput(commandResult)) {
                        result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
                    } else {
                        result = TraceOrgSDKUtil.getStringValue("Sync operation successfully performed.");
                    }
                }
            } else {
                result = "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost());
            }
        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

        return result;
    }

    /**
     * Replaces placeholders with values from the request and the command map in a fixed order. If
     * an exception occurs, such as a null template or a null replacement value, it logs the
     * exception and returns whatever was substituted so far, or null for a null template.
     */
    private static String formatCommand(String genericCommand, TraceOrgTelnetNCMPluginConstants.CommandType commandType, TraceOrgPluginRequestModel pluginRequestModel) {
        String formattedCommand = genericCommand;

        try {
            // &[Enter] becomes a newline so one template can carry several device commands in
            // sequence.
            formattedCommand = genericCommand.replace("&[Enter]", "\n");

            formattedCommand = formattedCommand.replace("&[ConfigModePassword]", pluginRequestModel.getConfigPassword());

            formattedCommand = formattedCommand.replace("&[VRFName]", pluginRequestModel.getVrfName());

            // Sync commands use separate running and startup placeholders, so both names can
            // appear in one command.
            if (commandType == TraceOrgTelnetNCMPluginConstants.CommandType.Sync) {

                formattedCommand = formattedCommand.replace("&[RunningConfigType]", pluginRequestModel.getCommands().get("running"));

                formattedCommand = formattedCommand.replace("&[StartupConfigType]", pluginRequestModel.getCommands().get("startup"));

            } else {

                formattedCommand = formattedCommand.replace("&[EnterConfigMode]", pluginRequestModel.getCommands().get("enter-config-mode"));

                formattedCommand = formattedCommand.replace("&[ExitConfigMode]", pluginRequestModel.getCommands().get("exit-config-mode"));

                // When no config type is set, as executeCommand arranges, &[ConfigType] is left
                // untouched.
                if (pluginRequestModel.getConfigType() == TraceOrgTelnetNCMPluginConstants.ConfigType.Running) {

                    formattedCommand = formattedCommand.replace("&[ConfigType]", pluginRequestModel.getCommands().get("running"));

                } else if (pluginRequestModel.getConfigType() == TraceOrgTelnetNCMPluginConstants.ConfigType.Startup) {

                    formattedCommand = formattedCommand.replace("&[ConfigType]", pluginRequestModel.getCommands().get("startup"));

                }

                // Only transfer commands receive a server address and credentials; the address is
                // always the configured TFTP host, even for ftp, sftp or scp.
                if (commandType == TraceOrgTelnetNCMPluginConstants.CommandType.DownloadIndirect || commandType == TraceOrgTelnetNCMPluginConstants.CommandType.UploadIndirect) {

                    formattedCommand = formattedCommand.replace("&[TransferProtocolServerAddress]", TFTP_SERVER_HOST);

                    formattedCommand = formattedCommand.replace("&[TransferProtocolServerUser]", pluginRequestModel.getBelberaUserName());

                    formattedCommand = formattedCommand.replace("&[TransferProtocolServerPassword]", pluginRequestModel.getBelberaPassword());

                }
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return formattedCommand;
    }

    // Masks the config mode and transfer server passwords in a command before it is logged
    private static String hideSecrets(String command, TraceOrgPluginRequestModel pluginRequestModel) {
        String hiddenCommand = command;

        // Empty secrets are skipped because replacing an empty string would insert the mask
        // between every character.
        for (String secret : new String[]{pluginRequestModel.getConfigPassword(), pluginRequestModel.getBelberaPassword()}) {
            if (hiddenCommand != null && secret != null && !secret.isEmpty()) {
                hiddenCommand = hiddenCommand.replace(secret, "******");
            }
        }

        return hiddenCommand;
    }

    /**
     * Runs one privileged command and returns its output, or null on connect failure, error output
     * or exception.
     */
    private static String executeCommand(TraceOrgTelNetConnection deviceConnection, String commandToExecute, TraceOrgTelnetNCMPluginConstants.CommandType commandType, TraceOrgPluginRequestModel pluginRequestModel) {
        String commandExecutionResult = null;

        try {

            // Clears the config type on the shared request model, and it stays cleared for any
            // later use of that model.
            pluginRequestModel.setConfigType(null);

            commandToExecute = formatCommand(commandToExecute, commandType, pluginRequestModel);

            _logger.debug("Command to execute : " + hideSecrets(commandToExecute, pluginRequestModel));

            if (deviceConnection.connect()) {
                String result = deviceConnection.executePrivilegeCommand(commandToExecute);

                // Empty output is not rejected here; the callers check for it.
                if (!result.equals("error") && !isNotValidOutput(result)) {
                    commandExecutionResult = result;
                }
            }

        } catch (Exception exception) {
            _logger.error(exception);
        } finally {
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

        return commandExecutionResult;
    }

    /**
     * A null protocol makes the switch throw, which is caught and yields the tftp default;
     * matching is case-sensitive, so "FTP" also falls back to tftp.
     */
    private static String getDownloadProtocolCommand(String protocol) {
        String protocolCommand = "download-config-with-tftp-protocol";

        try {
            switch (protocol) {
                case "ftp":
                    protocolCommand = "download-config-with-ftp-protocol";
                    break;
                case "sftp":
                    protocolCommand = "download-config-with-sftp-protocol";
                    break;
                case "scp":
                    protocolCommand = "download-config-with-scp-protocol";
                    break;
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return protocolCommand;
    }

    /**
     * Same mapping as the download variant, e.g. "sftp" gives "upload-config-with-sftp-protocol".
     */
    private static String getUploadProtocolCommand(String protocol) {
        String protocolCommand = "upload-config-with-tftp-protocol";

        try {
            switch (protocol) {
                case "ftp":
                    protocolCommand = "upload-config-with-ftp-protocol";
                    break;
                case "sftp":
                    protocolCommand = "upload-config-with-sftp-protocol";
                    break;
                case "scp":
                    protocolCommand = "upload-config-with-scp-protocol";
                    break;
            }
        } catch (Exception exception) {
            _logger.error(exception);
        }

        return protocolCommand;
    }

    /**
     * Runs an action command and records the outcome in the caller's map: "message" set to
     * "success" when the success status comes back, otherwise "error-code" with the status or a
     * failure text. Only &[Enter] is substituted here.
     */
    static void executeAction(String downloadConfigCommand, TraceOrgPluginRequestModel pluginRequestModel, HashMap<String, Object> result) {
        TraceOrgTelNetConnection deviceConnection = null;

        try {
            deviceConnection = new TraceOrgTelNetConnection(pluginRequestModel.getHost(), pluginRequestModel.getPort(),
                    pluginRequestModel.getLoginPrompt(), pluginRequestModel.getUserName(), pluginRequestModel.getPassword(),
                    pluginRequestModel.getPrompt(), pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(),
                    pluginRequestModel.getEnablePrompt(), pluginRequestModel.getTimeOut());

            // A trailing newline is appended so the last line of the command is submitted to the
            // device.
            downloadConfigCommand = downloadConfigCommand.replace("&[Enter]", "\n") + "\n";

            _logger.debug("action command : " + downloadConfigCommand);

            if (deviceConnection.connect()) {
                String status = deviceConnection.executeActionCommand(downloadConfigCommand);

                _logger.trace("action command output :" + status);

                // The status must equal the SDK success string exactly; any other text, including
                // an empty string, is stored as the error code.
                if (status.length() > 0 && status.equals(TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS))) {
                    result.put("message", "success");
                } else {
                    result.put("error-code", status);
                }
            } else {
                result.put("error-code", "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost()));
            }
        } catch (Exception exception) {
            _logger.error(exception);
            // Exceptions are also reported through the map, so the caller sees an error-code entry
            // whenever anything above throws.
            result.put("error-code", "Failed to execute action.");
        } finally {
            if (deviceConnection != null) {
                try {
                    deviceConnection.disconnect();
                } catch (Exception ignore) {

                }
            }
        }

    }

}
