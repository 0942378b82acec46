/*
 * Shared constants for the SSH configuration-management plugin: file-transfer protocol names,
 * hyphenated command keys, placeholder tokens, status codes, report table names and user-facing
 * messages, plus three small enums. Interface fields are implicitly public static final, so every
 * value is a compile-time constant visible to any class that implements or imports this interface.
 * Of these, the connection class uses only ERROR_IN_EXECUTION, as its failure result.
 */
package com.belbera.traceorg.plugin.ncm.collector;

public interface TraceOrgSSHNCMPluginConstants
{
    /**
     * Five lower-case protocol names, while the TransferProtocol enum below covers only tftp and
     * scp.
     */
    String FILE_TRANSFER_TFTP_PROTOCOL = "tftp";
    String FILE_TRANSFER_FTP_PROTOCOL = "ftp";
    String FILE_TRANSFER_SFTP_PROTOCOL = "sftp";
    String FILE_TRANSFER_SCP_PROTOCOL = "scp";
    String FILE_TRANSFER_WITHOUT_PROTOCOL = "direct";
    String GENERIC_CONFIGURATION_FILE = "Generic.yml";
    /**
     * The hyphenated values from here to DEVICE_SYNC_COMMAND are all distinct, including the two
     * similar pairs of SCP download and upload strings.
     */
    String ENTER_CONFIG_MODE = "enter-config-mode";
    String EXIT_CONFIG_MODE = "exit-config-mode";
    String STARTUP = "startup";
    String RUNNING = "running";
    String DOWNLOAD_CONFIG_DIRECT = "download-config-direct";
    String UPLOAD_CONFIG_DIRECT = "upload-config-direct";
    String DOWNLOAD_CONFIG_WITH_PROTOCOL = "download-config-with-protocol";
    String DOWNLOAD_CONFIG_WITH_TFTP_PROTOCOL = "download-config-with-tftp-protocol";
    String DOWNLOAD_CONFIG_WITH_FTP_PROTOCOL = "download-config-with-ftp-protocol";
    String DOWNLOAD_CONFIG_WITH_SFTP_PROTOCOL = "download-config-with-sftp-protocol";
    String DOWNLOAD_CONFIG_WITH_SCP_PROTOCOL = "download-config-with-scp-protocol";
    String UPLOAD_CONFIG_WITH_TFTP_PROTOCOL = "upload-config-with-tftp-protocol";
    String UPLOAD_CONFIG_WITH_FTP_PROTOCOL = "upload-config-with-ftp-protocol";
    String UPLOAD_CONFIG_WITH_SFTP_PROTOCOL = "upload-config-with-sftp-protocol";
    String UPLOAD_CONFIG_WITH_SCP_PROTOCOL = "upload-config-with-scp-protocol";
    String UPLOAD_CONFIG_WITH_PROTOCOL = "upload-config-with-protocol";
    String ERASE_CONFIG = "erase-config";
    String SAVE_CONFIG = "save-config";
    String VERSION = "version";
    String DOWNLOAD_CONFIG_WITH_PROTOCOL_SCP = "download-config-with-protocol-scp";
    String UPLOAD_CONFIG_WITH_PROTOCOL_SCP = "upload-config-with-protocol-scp";
    String DEVICE_SYNC_COMMAND = "device-sync-command";
    /**
     * Every token from here to FORMAT_VRF_NAME has the form &[Name], and the ampersand and square
     * brackets are part of the value.
     */
    String FORMAT_ENTER="&[Enter]";
    String FORMAT_CONFIG_TYPE="&[ConfigType]";
    String FORMAT_CONFIGURATION_TO_UPLOAD="&[Configuration]";
    String FORMAT_ENTER_CONFIG_MODE="&[EnterConfigMode]";
    String FORMAT_EXIT_CONFIG_MODE="&[ExitConfigMode]";
    String FORMAT_TRANSFER_PROTOCOL="&[TransferProtocol]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_ADDRESS="&[TransferProtocolServerAddress]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_USER="&[TransferProtocolServerUser]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_USER_PASSWORD="&[TransferProtocolServerPassword]";
    String FORMAT_TRANSFER_FILE_NAME="&[TransferFileName]";
    String FORMAT_CONFIG_MODE_PASSWORD="&[ConfigModePassword]";
    String FORMAT_RUNNING_CONFIG="&[RunningConfigType]";
    String FORMAT_STARTUP_CONFIG="&[StartupConfigType]";
    String FORMAT_VRF_NAME="&[VRFName]";
    /**
     * Short codes 1 and 2, kept apart from the int success and failure codes below.
     */
    short NCM_POLICY_VIOLATION_ANY_RULE = 1;
    short NCM_POLICY_VIOLATION_CRITICAL_RULE = 2;
    int NCM_OPERATION_SUCCESS = 1;
    /**
     * executePrivilegeCommand and both getOutput methods return this string on failure, so callers
     * compare results against "error".
     */
    String ERROR_IN_EXECUTION = "error";
    /**
     * Success is 1 and failure is 0, both as int.
     */
    int NCM_OPERATION_FAIL = 0;
    short NCM_METRIC_ID = 102;
    String NCM_CONFIG_VERSION_TABLE ="tbl_ncm_version";
    String NCM_BACKUP_STATUS_TABLE ="tbl_ncm_report_backup_status";
    String NCM_COMPLIANCE_STATUS_TABLE ="tbl_ncm_report_compliance_status";
    String NCM_COMMAND_EXECUTION_FAIL_ERROR_MESSAGE = "Failed to execute command.";
    String NCM_RESTORE_DIRECT_PROTOCOL_NOT_SUPPORTED = "Without protocol restore configuration is not supported.";
    /**
     * NCM_COMMAND_NOT_FOUND, NCM_CONNECTION_FAIL_ERROR_MESSAGE and NCM_CHANGE_MESSAGE contain
     * literal ### or $$$ markers, while the next constant is the same text without one.
     */
    String NCM_COMMAND_NOT_FOUND = "[###] : Command not found";
    String NCM_COMMAND_NOT_FOUND_FOR_DIRECT_BACKUP="Command not found";
    String NCM_CONNECTION_FAIL_ERROR_MESSAGE = "Failed to connect [###]";
    String NCM_COMMAND_NOT_FOUND_ERROR_MESSAGE = "Command not applicable for this device.";
    String NCM_SYNC_AUDIT_MESSAGE = "Sync operation successfully performed.";
    String NCM_ACTION_EXECUTION_FAIL_ERROR_MESSAGE = "Failed to execute action.";
    String NCM_RESTORE_FAIL_AUDIT_MESSAGE = "Failed to upload configuration file.";
    String NCM_CHANGE_MESSAGE = "Version ### of $$$ configuration changed.";

    enum TransferProtocol
    {
        tftp, scp
    }

    enum ConfigType
    {

        /**
         * Display names differ from the constant names: Running shows "Candidate" and Startup
         * shows "Running", so name() and displayName() give different strings.
         */
        Running("Candidate"), Startup("Running");


        private String displayName;

        ConfigType(final String displayString)
        {
            displayName = displayString;
        }

        public String displayName()
        {
            return displayName;
        }

        /**
         * Each enum constant is a single shared instance, so a change made here is seen by every
         * user of that constant in the same class loader.
         */
        public void setDisplayName(final String displayName)
        {
            this.displayName = displayName;
        }
    }

    enum CommandType
    {
        /**
         * Six command kinds with no fields or behaviour.
         */
        UploadDirect, DownloadDirect, UploadIndirect, DownloadIndirect, Single, Sync
    }
}
