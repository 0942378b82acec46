/*
 * Shared constants for the Telnet collector package: transfer protocol names, operation keys such
 * as enter-config-mode, placeholder tokens written as &[Name], values the session uses for
 * reading, sending and paging, and the status and message strings it returns. Three nested enums
 * name command kinds, transfer protocols and config types.
 */
package com.belbera.traceorg.plugin.ncm.collector;

/**
 * Fields of an interface are implicitly public static final, and the interface itself is
 * package-private, so only this package can use them.
 */
interface TraceOrgTelnetNCMPluginConstants
{

    String FILE_TRANSFER_TFTP_PROTOCOL = "tftp";
    String FILE_TRANSFER_FTP_PROTOCOL = "ftp";
    String FILE_TRANSFER_SFTP_PROTOCOL = "sftp";
    String FILE_TRANSFER_SCP_PROTOCOL = "scp";
    String FILE_TRANSFER_WITHOUT_PROTOCOL = "direct";
    String GENERIC_CONFIGURATION_FILE = "Generic.yml";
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
    String DEVICE_SYNC_COMMAND = "device-sync-command";
    /**
     * Bytes asked for per read in waitfor; longer replies arrive over several reads and are
     * joined.
     */
    int READBUFFER_LENGTH = 256;
    String PASSWDPROMPT = ":";
    /**
     * Ends every command written by send and is also the split pattern for multi-line actions. As
     * a regex, a newline matches only itself.
     */
    String CMDSUFFIX = "\n";
    /**
     * Sent after a --More-- marker to ask the device for the next page.
     */
    String CMDSPACE = " ";

    String FORMAT_ENTER = "&[Enter]";
    String FORMAT_CONFIG_TYPE = "&[ConfigType]";
    String FORMAT_CONFIGURATION_TO_UPLOAD = "&[Configuration]";
    String FORMAT_ENTER_CONFIG_MODE = "&[EnterConfigMode]";
    String FORMAT_EXIT_CONFIG_MODE = "&[ExitConfigMode]";
    String FORMAT_TRANSFER_PROTOCOL = "&[TransferProtocol]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_ADDRESS = "&[TransferProtocolServerAddress]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_USER = "&[TransferProtocolServerUser]";
    String FORMAT_TRANSFER_PROTOCOL_SERVER_USER_PASSWORD = "&[TransferProtocolServerPassword]";
    String FORMAT_TRANSFER_FILE_NAME = "&[TransferFileName]";
    String FORMAT_CONFIG_MODE_PASSWORD = "&[ConfigModePassword]";
    String FORMAT_RUNNING_CONFIG = "&[RunningConfigType]";
    String FORMAT_STARTUP_CONFIG = "&[StartupConfigType]";
    String FORMAT_VRF_NAME = "&[VRFName]";
    /**
     * An int rather than a String; executeActionCommand turns it into its result through
     * TraceOrgSDKUtil.getStringValue.
     */
    int NCM_OPERATION_SUCCESS = 1;
    /**
     * Returned by the execute methods on bad input or exceptions. executeActionCommand also treats
     * a device reply equal to this text as a failure.
     */
    String ERROR_IN_EXECUTION = "error";
    String NCM_COMMAND_EXECUTION_FAIL_ERROR_MESSAGE = "Failed to execute command.";
    String NCM_ACTION_EXECUTION_FAIL_ERROR_MESSAGE = "Failed to execute action.";
    String NCM_RESTORE_DIRECT_PROTOCOL_NOT_SUPPORTED = "Without protocol restore configuration is not supported.";
    String NCM_CONNECTION_FAIL_ERROR_MESSAGE = "Failed to connect [###]";
    String NCM_COMMAND_NOT_FOUND = "[###] : Command not found";
    String NCM_COMMAND_NOT_FOUND_FOR_DIRECT_BACKUP = "Command not found";
    String NCM_COMMAND_NOT_FOUND_ERROR_MESSAGE = "Command not applicable for this device.";
    String NCM_SYNC_AUDIT_MESSAGE = "Sync operation successfully performed.";
    String NCM_RESTORE_FAIL_AUDIT_MESSAGE = "Failed to upload configuration file.";
    String TELNET_SSH_PASSWORD_LINUX = "Password:";

    /**
     * NCM Command Types
     */
    enum CommandType
    {
        UploadDirect,
        DownloadDirect,
        UploadIndirect,
        DownloadIndirect,
        Single,
        Sync
    }

    enum TransferProtocol
    {
        tftp,
        scp
    }

    enum ConfigType
    {
        Running("Candidate"),
        Startup("Running");

        private String displayName;

        ConfigType(final String displayString)
        {

            this.displayName = displayString;
        }

        public String displayName()
        {

            return displayName;
        }

        /**
         * Enum constants are single shared instances, so a change made here is seen by every user
         * of that constant for the rest of the run.
         */
        public void setDisplayName(final String displayName)
        {

            this.displayName = displayName;
        }
    }
}
