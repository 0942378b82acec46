/*
 * Runs configuration backup, restore, sync and single action commands on network devices over SSH.
 * backupConfig and restoreConfig pick a command template from the request's command map, keyed by
 * transfer protocol or by the direct key, build a connection and pass it to one helper per path.
 * Each helper fills the placeholders through formatCommand, runs the command with privilege,
 * checks the output against the configured error strings and disconnects in its finally block.
 * Results are status strings or, for direct backup and restore, the device output itself, while
 * executeAction writes into a map the caller supplies. readData turns an SSH session's channel
 * stream into text.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Plugin Operation Util
 */

public class TraceOrgOperationUtil {

	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgOperationUtil.class, "SSH NCM Collector Plugin/Operation Util");

	/**
	 * Read once at class load. formatCommand uses it as the server address for every indirect
	 * transfer, whether the protocol is tftp, ftp, sftp or scp.
	 */
	private static final String TFTP_SERVER_HOST = TraceOrgConfigUtil.getTFTPServerHost();

	/**
	 * Loaded once. Any output containing one of these substrings counts as a failure in
	 * isNotValidOutput.
	 */
	private static final List<String> ERROR_STRINGS = TraceOrgConfigUtil.getErrorString();

	/**
	 * Returns null when the command map is null or empty, or when an exception is thrown, because
	 * the catch only logs. The connection built here is opened and closed by whichever helper is
	 * chosen. For example, protocol "ftp" with no download-config-with-ftp-protocol entry gives
	 * "[ftp] : Command not found".
	 */
	@SuppressWarnings("unchecked")
	public static String backupConfig(TraceOrgPluginRequestModel pluginRequestModel, MutableBoolean isBreakRequired) {

		TraceOrgSSHConnection deviceConnection = null;
		String downloadConfigCommand;
		String result = null;
		try {
			if (pluginRequestModel.getCommands() != null && !pluginRequestModel.getCommands().isEmpty()) {
				deviceConnection = TraceOrgFactoryUtil.getTraceOrgSSHConnection(pluginRequestModel.getHost(), pluginRequestModel.getPort(), pluginRequestModel.getUserName(), pluginRequestModel.getPassword(), pluginRequestModel.getPrompt(), pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(), pluginRequestModel.getEnablePrompt(), pluginRequestModel.getPseudoTerminal(), pluginRequestModel.getTimeOut(), pluginRequestModel.getExitCommand());
				// "direct" is matched here regardless of case, but the key lookup in
				// getDownloadProtocolCommand is case-sensitive.
				if (!pluginRequestModel.getProtocol().equalsIgnoreCase("direct")) {
					String command = getDownloadProtocolCommand(pluginRequestModel.getProtocol());
					downloadConfigCommand = pluginRequestModel.getCommands().get(command);
					_logger.debug("Download Command : " + downloadConfigCommand);
					if (downloadConfigCommand != null && !downloadConfigCommand.isEmpty()) {
						_logger.debug("Output File :" + pluginRequestModel.getOutputFile());
						result = backUpConfigWthProtocol(downloadConfigCommand, deviceConnection, pluginRequestModel);
					} else {
						result = "[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol());
					}
				} else {
					// In direct mode the configuration comes back as command output rather than
					// through a file transfer.
					downloadConfigCommand = pluginRequestModel.getCommands().get("download-config-direct");
					if (downloadConfigCommand != null && !downloadConfigCommand.isEmpty()) {
						// isBreakRequired is passed through so the direct helper can set it for
						// the caller.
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
	 * Mirrors backupConfig with the upload keys. A null or empty command map gives "Command not
	 * applicable for this device." instead of null, and an exception still leaves the result null.
	 */
	@SuppressWarnings("unchecked")
	static String restoreConfig(TraceOrgPluginRequestModel pluginRequestModel) {

		TraceOrgSSHConnection deviceConnection = null;
		String uploadConfigCommand;
		String result = null;
		try {
			if (pluginRequestModel.getCommands() != null && !pluginRequestModel.getCommands().isEmpty()) {
				deviceConnection = new TraceOrgSSHConnection(pluginRequestModel.getHost(), pluginRequestModel.getPort(), pluginRequestModel.getUserName(), pluginRequestModel.getPassword(), pluginRequestModel.getPrompt(), pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(), pluginRequestModel.getEnablePrompt(), pluginRequestModel.getPseudoTerminal(), pluginRequestModel.getTimeOut(), pluginRequestModel.getExitCommand());
				if (!pluginRequestModel.getProtocol().equalsIgnoreCase("direct")) {
					String command = getUploadProtocolCommand(pluginRequestModel.getProtocol());
					uploadConfigCommand = pluginRequestModel.getCommands().get(command);
					if ((uploadConfigCommand != null && !uploadConfigCommand.isEmpty())) {
						result = restoreConfigWthProtocol(uploadConfigCommand, deviceConnection, pluginRequestModel);
					} else {
						result = "[###] : Command not found".replaceAll("###", pluginRequestModel.getProtocol());
					}
				} else {
					uploadConfigCommand = pluginRequestModel.getCommands().get("upload-config-direct");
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
	 * Connects first and formats only after the connect succeeds. The protocol and file-name
	 * placeholders are substituted after formatCommand, which leaves them untouched. On success
	 * the result is the plugin's success constant, not the device output.
	 */
	private static String backUpConfigWthProtocol(String downloadConfigCommand, TraceOrgSSHConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {

		String result = null;
		try {
			if (deviceConnection.connect()) {
				downloadConfigCommand = formatCommand(downloadConfigCommand, TraceOrgSSHNCMPluginConstants.CommandType.DownloadIndirect, pluginRequestModel);
				downloadConfigCommand = downloadConfigCommand.replace("&[TransferProtocol]", pluginRequestModel.getProtocol());
				downloadConfigCommand = downloadConfigCommand.replace("&[TransferFileName]", pluginRequestModel.getOutputFile());
				_logger.debug("backUpConfigWthProtocol executing command : " + maskSecrets(downloadConfigCommand, pluginRequestModel));
				String config = deviceConnection.executePrivilegeCommand(downloadConfigCommand);
				_logger.trace("Output Of Configuration: " + config);
				// Success needs output that is non-empty, is not exactly "error" (a case-sensitive
				// check here) and contains no configured error string.
				if (config.length() > 0 && !config.equals("error") && !isNotValidOutput(config)) {
					result = TraceOrgSDKUtil.getStringValue(TraceOrgSSHNCMPluginConstants.NCM_OPERATION_SUCCESS);
				} else {
					result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
					_logger.warn("failed to execute command :" + maskSecrets(downloadConfigCommand, pluginRequestModel));
				}
			} else {
				result = "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost());
			}
		} catch (Exception exception) {
			_logger.error(exception);
		} finally {
			// Disconnect runs whatever the outcome, and any exception it throws is swallowed, so
			// the result computed above is still returned.
			if (deviceConnection != null) {
				try {
					deviceConnection.disconnect();
				} catch (Exception exception) {}
			}
		}
		return result;
	}

	/**
	 * A non-null target uploads the configuration from the input file. A null target instead runs
	 * the device-sync-command through executeCommand and reports only whether that command
	 * produced usable output.
	 */
	private static String restoreConfigWthProtocol(String uploadConfigCommand, TraceOrgSSHConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {

		String result = null;
		try {
			if (deviceConnection.connect()) {
				if (pluginRequestModel.getTarget() != null) {
					uploadConfigCommand = formatCommand(uploadConfigCommand, TraceOrgSSHNCMPluginConstants.CommandType.UploadIndirect, pluginRequestModel);
					uploadConfigCommand = uploadConfigCommand.replace("&[TransferProtocol]", pluginRequestModel.getProtocol());
					uploadConfigCommand = uploadConfigCommand.replace("&[TransferFileName]", pluginRequestModel.getInputFile());
					_logger.debug("Upload Config Command : " + maskSecrets(uploadConfigCommand, pluginRequestModel));
					String commandOutput = deviceConnection.executePrivilegeCommand(uploadConfigCommand);
					_logger.debug("Upload Config Output : " + commandOutput);
					// This check has no length test, so empty output counts as success.
					if (!commandOutput.equals("error") && !isNotValidOutput(commandOutput)) {
						result = TraceOrgSDKUtil.getStringValue(TraceOrgSSHNCMPluginConstants.NCM_OPERATION_SUCCESS);
					} else {
						result = TraceOrgSDKUtil.getStringValue("Failed to execute command.");
					}
				} else {
					String commandToExecute = pluginRequestModel.getCommands().get("device-sync-command");
					// executeCommand connects and disconnects on its own, so the connection is
					// disconnected there and again in the finally block below.
					String commandResult = executeCommand(deviceConnection, commandToExecute, TraceOrgSSHNCMPluginConstants.CommandType.Sync, pluginRequestModel);
					if (commandResult == null || commandResult.isEmpty()) {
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
				} catch (Exception exception) {}
			}
		}
		return result;
	}

	/**
	 * On success the device output itself is returned as the configuration text; otherwise the
	 * result is a failure or connect message.
	 */
	private static String backUpWithoutProtocol(String downloadConfigCommand, TraceOrgSSHConnection deviceConnection, MutableBoolean isBreakRequired, TraceOrgPluginRequestModel pluginRequestModel) {

		String result = null;
		try {
			// A command without a &[ConfigType placeholder produces the same text for every config
			// type, so the caller's flag is set to signal this.
			if (!downloadConfigCommand.contains("&[ConfigType")) {
				isBreakRequired.setTrue();
			}
			downloadConfigCommand = formatCommand(downloadConfigCommand, TraceOrgSSHNCMPluginConstants.CommandType.DownloadDirect, pluginRequestModel);
			_logger.debug("backUpWithoutProtocol Command : " + maskSecrets(downloadConfigCommand, pluginRequestModel));
			if (deviceConnection.connect()) {
				String config = deviceConnection.executePrivilegeCommand(downloadConfigCommand);
				_logger.trace("backUpWithoutProtocol Output of Configuration :" + config);
				// equalsIgnoreCase is used here, so an output of "ERROR" also fails.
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
				} catch (Exception exception) {}
			}
		}
		return result;
	}

	/**
	 * Stops at the first configured substring it finds. An empty list gives false. An exception,
	 * for example from a null output, is logged and also leaves the result false.
	 */
	private static boolean isNotValidOutput(String output) {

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
	 * The whole configuration text replaces &[Configuration] after formatCommand, so the device
	 * receives it inline within one command.
	 */
	private static String restoreWithoutProtocol(String uploadConfigCommand, TraceOrgSSHConnection deviceConnection, TraceOrgPluginRequestModel pluginRequestModel) {

		String result = null;
		try {
			uploadConfigCommand = formatCommand(uploadConfigCommand, TraceOrgSSHNCMPluginConstants.CommandType.UploadDirect, pluginRequestModel);
			// A null config makes replace throw. The catch then leaves the result null, and the
			// finally block still calls disconnect.
			uploadConfigCommand = uploadConfigCommand.replace("&[Configuration]", pluginRequestModel.getConfig());
			if (deviceConnection.connect()) {
				if (pluginRequestModel.getTarget() != null) {
					_logger.debug("Upload Config Command : " + maskSecrets(uploadConfigCommand, pluginRequestModel));
					String commandOutput = deviceConnection.executePrivilegeCommand(uploadConfigCommand);
					_logger.debug("Upload Config Output : " + commandOutput);
					// On success the device's own output is returned rather than a fixed message,
					// and empty output fails.
					if (commandOutput.equals("error") || commandOutput.length() <= 0 || isNotValidOutput(commandOutput)) {
						result = "Failed to execute command.";
					} else {
						result = commandOutput;
					}
				} else {
					String commandToExecute = pluginRequestModel.getCommands().get("device-sync-command");
					_logger.debug("Upload Config Command : " + commandToExecute);
					String commandResult = executeCommand(deviceConnection, commandToExecute, TraceOrgSSHNCMPluginConstants.CommandType.Sync, pluginRequestModel);
					_logger.debug("Upload Config Output : " + commandResult);
					// Unlike the sync branch of the protocol path, this one also rejects output
					// that contains a configured error string.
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
				} catch (Exception exception) {}
			}
		}
		return result;
	}

	/**
	 * Applies String.replace step by step, each step working on the previous result. If any
	 * replacement value is null, the NullPointerException is logged and the text formatted up to
	 * that step is returned. Sync commands get the running and startup names from the command map.
	 * Other types get the config-mode commands and &[ConfigType]; the indirect types also get the
	 * transfer server address and credentials.
	 */
	private static String formatCommand(String genericCommand, TraceOrgSSHNCMPluginConstants.CommandType commandType, TraceOrgPluginRequestModel pluginRequestModel) {

		String formattedCommand = genericCommand;
		try {
			// Turning &[Enter] into a newline lets one template send several lines to the device.
			formattedCommand = genericCommand.replace("&[Enter]", "\n");
			formattedCommand = formattedCommand.replace("&[ConfigModePassword]", pluginRequestModel.getConfigPassword());
			formattedCommand = formattedCommand.replace("&[VRFName]", pluginRequestModel.getVrfName());

			if (commandType == TraceOrgSSHNCMPluginConstants.CommandType.Sync) {
				formattedCommand = formattedCommand.replace("&[RunningConfigType]", pluginRequestModel.getCommands().get("running"));
				formattedCommand = formattedCommand.replace("&[StartupConfigType]", pluginRequestModel.getCommands().get("startup"));
			} else {
				formattedCommand = formattedCommand.replace("&[EnterConfigMode]", pluginRequestModel.getCommands().get("enter-config-mode"));
				formattedCommand = formattedCommand.replace("&[ExitConfigMode]", pluginRequestModel.getCommands().get("exit-config-mode"));
				// With a null config type neither branch runs, so &[ConfigType] stays in the text.
				// For example, "show &[ConfigType]" with Running and a running entry of
				// "running-config" becomes "show running-config".
				if (pluginRequestModel.getConfigType() == TraceOrgSSHNCMPluginConstants.ConfigType.Running) {
					formattedCommand = formattedCommand.replace("&[ConfigType]", pluginRequestModel.getCommands().get("running"));
				} else if (pluginRequestModel.getConfigType() == TraceOrgSSHNCMPluginConstants.ConfigType.Startup) {
					formattedCommand = formattedCommand.replace("&[ConfigType]", pluginRequestModel.getCommands().get("startup"));
				}
				if (commandType == TraceOrgSSHNCMPluginConstants.CommandType.DownloadIndirect || commandType == TraceOrgSSHNCMPluginConstants.CommandType.UploadIndirect) {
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

	// Hides the passwords substituted into a command before it is written to the log
	private static String maskSecrets(String command, TraceOrgPluginRequestModel pluginRequestModel) {

		String maskedCommand = command;
		for (String secret : new String[] { pluginRequestModel.getConfigPassword(), pluginRequestModel.getBelberaPassword() }) {
			// Empty secrets are skipped because replacing an empty string would insert the mask
			// between every character.
			if (maskedCommand != null && secret != null && !secret.isEmpty()) {
				maskedCommand = maskedCommand.replace(secret, "******");
			}
		}
		return maskedCommand;
	}

	/**
	 * Returns the device output, or null when the connect fails, when the output is exactly
	 * "error" or contains a configured error string, or when anything throws.
	 */
	private static String executeCommand(TraceOrgSSHConnection deviceConnection, String commandToExecute, TraceOrgSSHNCMPluginConstants.CommandType commandType, TraceOrgPluginRequestModel pluginRequestModel) {

		String commandExecutionResult = null;
		try {
			// Clears the config type on the shared request model, so a caller that reuses the
			// model afterwards sees null. The Sync formatting used by the callers here does not
			// read it.
			pluginRequestModel.setConfigType(null);
			commandToExecute = formatCommand(commandToExecute, commandType, pluginRequestModel);
			_logger.debug("Command to execute : " + maskSecrets(commandToExecute, pluginRequestModel));
			if (deviceConnection.connect()) {
				String result = deviceConnection.executePrivilegeCommand(commandToExecute);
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
				} catch (Exception exception) {}
			}
		}
		return commandExecutionResult;
	}

	/**
	 * Reads the session's channel input in one of two modes. With a prompt, it collects lines up
	 * to and including the first line that contains the prompt. Without one, it reads characters
	 * until the end of the stream.
	 */
	static String readData(TraceOrgSSHSession session, String prompt, String exitCommand) {

		String result = null;
		try {
			if (session != null) {
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(session.getChannel().getInputStream()));
				if (prompt != null) {
					List<String> commandResult = new ArrayList<>();
					String line;
					// If the stream ends before the prompt appears, every line read so far is
					// still used.
					while ((line = bufferReader.readLine()) != null) {
						commandResult.add(line);
						if (line.contains(prompt)) {
							break;
						}
					}
					// Worked example: the lines "show run", "hostname r1" and "r1#" with prompt
					// "#" give "show run\nhostname r1\nr1".
					if (commandResult.size() > 0) {
						String partialValue = "";
						for (String value : commandResult) {
							if (value.contains(prompt)) {
								// Assumes the prompt ends the line. For a line "abc#" with prompt
								// "#", this keeps "abc".
								partialValue += value.substring(0, value.length() - prompt.length());
							} else {
								partialValue += value + "\n";
							}
						}
						// Returns null when no line produced any text.
						if (partialValue.length() > 0) {
							result = partialValue;
						}
					}
				} else {
					StringBuilder partialResult = new StringBuilder();
					int value;
					while ((value = bufferReader.read()) != -1) {
						char charValue = (char) value;
						partialResult.append(charValue);
						// The session prompt is compared with one character at a time, so only a
						// one-character prompt can match. Each match sends the exit command, and
						// the loop ends only when the stream ends.
						if (session.getPrompt().equalsIgnoreCase(String.valueOf(charValue))) {
							session.getOutputStream().writeBytes(exitCommand + "\n");
							session.getOutputStream().flush();
						}
					}
					result = partialResult.toString();
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return result;
	}

	/**
	 * Maps ftp, sftp and scp to their download keys. Matching is case-sensitive, so anything else,
	 * such as "FTP", falls back to the tftp key. A null protocol makes the switch throw, which is
	 * logged and also yields the tftp key.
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
				default:
					break;
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return protocolCommand;
	}

	/**
	 * Same mapping and fallbacks as getDownloadProtocolCommand, using the upload keys.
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
				default:
					break;
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return protocolCommand;
	}

	/**
	 * Sends a raw action command and records the outcome in the caller's map: "message" set to
	 * "success", or "error-code" set to a failure text. Only &[Enter] is expanded; the other
	 * placeholders handled by formatCommand are left as they are.
	 */
	@SuppressWarnings("unchecked")
	static void executeAction(String downloadConfigCommand, TraceOrgPluginRequestModel pluginRequestModel, HashMap<String, Object> result) {

		TraceOrgSSHConnection deviceConnection = null;
		try {
			deviceConnection = new TraceOrgSSHConnection(pluginRequestModel.getHost(), pluginRequestModel.getPort(), pluginRequestModel.getUserName(), pluginRequestModel.getPassword(), pluginRequestModel.getPrompt(), pluginRequestModel.getEnableUserName(), pluginRequestModel.getEnablePassword(), pluginRequestModel.getEnablePrompt(), pluginRequestModel.getPseudoTerminal(), pluginRequestModel.getTimeOut(), pluginRequestModel.getExitCommand());
			// The appended newline ends the last line of the command just as &[Enter] ends the
			// earlier ones.
			downloadConfigCommand = downloadConfigCommand.replace("&[Enter]", "\n") + "\n";
			_logger.debug("action command : " + downloadConfigCommand);
			if (deviceConnection.connect()) {
				String status = deviceConnection.executePrivilegeCommand(downloadConfigCommand);
				_logger.trace("action command output :" + status);
				if (status.length() > 0 && !status.equalsIgnoreCase("error") && !isNotValidOutput(status)) {
					result.put("message", "success");
				} else {
					result.put("error-code", "Failed to execute action.");
				}
			} else {
				result.put("error-code", "Failed to connect [###]".replaceAll("###", pluginRequestModel.getHost()));

			}
		} catch (Exception exception) {
			_logger.error(exception);
			// A thrown exception also sets "error-code", so the map always gets an entry.
			result.put("error-code", "Failed to execute action.");
		} finally {
			if (deviceConnection != null) {
				try {
					deviceConnection.disconnect();
				} catch (Exception exception) {}
			}
		}
	}

}
