/*
 * Drives a Telnet session to a network device on top of TelnetWrapper. The constructor only stores
 * settings. connect opens the socket, sets its read timeout, logs in, optionally answers
 * privileged-mode prompts and reports whether the expected prompt came back. Commands then go
 * through executeActionCommand or executePrivilegeCommand to send, which discards pending input
 * and writes the command plus a newline, and to waitfor, which reads until the expected text,
 * pages past --More-- markers and trims echoed text according to the shared flags m_cmdEcho and
 * m_promptEcho.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import de.mud.telnet.TelnetWrapper;

import java.io.InterruptedIOException;

public class TraceOrgTelNetConnection extends TelnetWrapper
{

    private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgTelNetConnection.class, "TelNet NCM Collector Plugin/Telnet Connection");
    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private final String prompt;
    private final String enableUserName;
    private final String enablePassword;
    private final String enablePrompt;
    private final int socketTimeout;
    private final String loginPrompt;
    /**
     * While true, replies keep the echoed command at their start. executePrivilegeCommand sets it
     * false for the rest of the session, and connect sets it back to true.
     */
    private boolean m_cmdEcho = true;
    /**
     * Becomes false only when login ends at the expected prompt; from then on extractResponse
     * removes a trailing prompt from replies.
     */
    private boolean m_promptEcho = true;
    /**
     * Remembered by send so that extractResponse can strip its echo from the next reply.
     */
    private String m_lastCommand;

    /**
     * Constructor of class
     *
     */
    TraceOrgTelNetConnection(final String host, final int port, final String loginPrompt, final String userName,
                             final String password, final String prompt, final String enableUserName, final String
                                     enablePassword, final String enablePrompt, final int socketTimeout)
    {

        super();
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.prompt = prompt;
        this.enableUserName = enableUserName;
        this.enablePassword = enablePassword;
        this.enablePrompt = enablePrompt;
        this.socketTimeout = socketTimeout;
        this.loginPrompt = loginPrompt;

    }

    /**
     * This method open telnet session
     *
     * @return boolean
     */
    boolean connect()
    {

        // Result starts from TraceOrgFactoryClass.isConnected() and is set true only when the
        // login check below passes; on an exception that starting value is returned.
        boolean isConnected = TraceOrgFactoryClass.isConnected();
        try
        {
            super.connect(host, port);

            // With this read timeout set, read in waitfor throws InterruptedIOException when the
            // device goes quiet, and waitfor treats that as the end of the reply. Per
            // Socket.setSoTimeout, 0 means no timeout.
            this.socket.setSoTimeout(socketTimeout);

            if (socket.isConnected())
            {
                _logger.warn("telnet session opened " + host);

                // The reply to the user name is read only up to the first ':', as ends a password
                // prompt, and is then dropped.
                this.send(userName, ":");

                String m_loginMessage = this.send(password, loginPrompt);

                // Login counts only if the text read after the password contains loginPrompt;
                // otherwise no enable step runs and the starting result is returned.
                if (m_loginMessage != null && m_loginMessage.contains(loginPrompt))
                {
                    m_cmdEcho = true;
                    if (enablePrompt != null && !enablePrompt.isEmpty())
                    {
                        this.send(enablePrompt);
                    }

                    // Three privileged-mode cases. With both user name and password set, the name
                    // is sent, 'Password:' is awaited, then the password is sent. With only one
                    // set, just that value is sent. Each case reads the reply up to prompt; with
                    // neither set, the login reply is kept.
                    if (enableUserName != null && !enableUserName.isEmpty() && enablePassword != null && !enablePassword.isEmpty())
                    {
                        this.send(enableUserName, "Password:");

                        m_loginMessage = this.send(enablePassword, prompt);
                    }

                    if (enableUserName != null && !enableUserName.isEmpty() && (enablePassword == null || enablePassword.isEmpty()))
                    {
                        m_loginMessage = this.send(enableUserName, prompt);
                    }

                    if ((enableUserName == null || enableUserName.isEmpty()) && enablePassword != null && !enablePassword.isEmpty())
                    {
                        m_loginMessage = this.send(enablePassword, prompt);
                    }

                    // Success needs output that TraceOrgOperationUtil.isNotValidOutput does not
                    // flag and that contains prompt or loginPrompt.
                    if (m_loginMessage != null && (!TraceOrgOperationUtil.isNotValidOutput(m_loginMessage) && (m_loginMessage.contains
                            (prompt) || m_loginMessage.contains(loginPrompt))))
                    {
                        m_promptEcho = false;
                        isConnected = true;
                        Thread.sleep(1000);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }

        return isConnected;
    }

    /**
     * This method sends a command and waits for the given response
     *
     * @param command  String
     * @param response String
     * @return String
     */
    private String send(final String command, final String response)
    {

        try
        {
            this.m_lastCommand = command;

            // Discards input already buffered, such as a banner or an earlier prompt, so waitfor
            // cannot match text that arrived before this command.
            this.in.skip(this.in.available());

            this.write((command + TraceOrgTelnetNCMPluginConstants.CMDSUFFIX).getBytes());

            // A null response sends without reading and returns null. Null also comes back when
            // writing or waiting throws.
            if (response != null)
            {
                return this.waitfor(response);
            }
            else
            {
                return null;
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }

        return null;
    }

    /**
     * This method wait for particular string
     *
     * @param value String
     * @return String
     */
    public String waitfor(final String value)
    {

        String result = "";
        try
        {
            int valueLength = 0;
            if (value.length() != 0)
            {
                this.scriptHandler.setup(value);
            }

            final byte[] readBuffer = new byte[TraceOrgTelnetNCMPluginConstants.READBUFFER_LENGTH];
            int length = 0;
            // Ends on end of stream (-1), on a match with no further input waiting, or on a read
            // timeout.
            while (length >= 0)
            {
                try
                {
                    length = read(readBuffer);
                }
                catch (final InterruptedIOException ioException)
                {
                    // Every chunk read so far was appended as it came, so nothing is added here.
                    if (!m_cmdEcho || !m_promptEcho)
                    {
                        // A timeout ends the reply normally. The partial output is trimmed as on a
                        // match unless both echo flags are still true.
                        result = extractResponse(result);
                    }
                    if (valueLength != 0)
                    {
                        return result;
                    }
                    return result;
                }
                if (length > 0)
                {
                    // Each chunk is appended as read, so line breaks and spaces at chunk edges are
                    // kept; the prompt comparison in extractResponse ignores trailing whitespace.
                    result += new String(readBuffer, 0, length);
                    // Output is cut at the first pager marker, trying ' --More--' first. If only
                    // the plain form is present, indexOf returns -1, substring throws and the
                    // plain form is tried. A space then asks for the next page, so 'a\nb --More--'
                    // becomes 'a\nb'.
                    if (result.contains("--More--"))
                    {
                        try
                        {
                            result = result.substring(0, result.indexOf(" --More--"));
                        }
                        catch (Exception exception)
                        {
                            try
                            {
                                result = result.substring(0, result.indexOf("--More--"));
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                        this.send(TraceOrgTelnetNCMPluginConstants.CMDSPACE);
                    }
                    if (this.scriptHandler.match(readBuffer, length))
                    {
                        // If more bytes are already waiting, this match is not final: valueLength
                        // is marked and reading goes on until a later match or a timeout.
                        if (socket.getInputStream().available() > 0)
                        {
                            valueLength = 1;
                        }
                        else
                        {
                            if (m_cmdEcho && m_promptEcho)
                            {
                                return result;
                            }
                            result = extractResponse(result);
                            return result;
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * This method extract response
     */
    private String extractResponse(final String response)
    {

        String result = response;
        // Example: with last command 'show ver' and prompt 'R1#', 'show ver\nIOS\nR1#' becomes
        // '\nIOS\nR1#' after the echo cut and '\nIOS\n' after the prompt cut. Both tests read the
        // untouched response, which still works because the first cut only removes text from the
        // front.
        if (!m_cmdEcho && m_lastCommand != null && (response.startsWith(m_lastCommand)))
        {
            result = result.substring(m_lastCommand.length());
        }
        if (!m_promptEcho && prompt != null && (response.stripTrailing().endsWith(prompt)))
        {
            // Trailing whitespace goes first so that a prompt followed by spaces or a newline is
            // still removed by its length.
            result = result.stripTrailing();
            result = result.substring(0, result.length() - prompt.length());
        }
        return result;
    }

    /**
     * This method execute privileged command
     *
     * @param command String
     * @return String
     */
    String executePrivilegeCommand(final String command)
    {

        String result = "";
        // A null or empty command, or a socket that is not connected, gives ERROR_IN_EXECUTION
        // without sending anything.
        if (command != null && command.length() > 0 && socket.isConnected())
        {
            try
            {
                m_cmdEcho = false;
                return this.send(command, this.prompt);

            }
            catch (Exception exception)
            {
                _logger.error(exception);
                result = TraceOrgTelnetNCMPluginConstants.ERROR_IN_EXECUTION;
            }
        }
        else
        {
            result = TraceOrgTelnetNCMPluginConstants.ERROR_IN_EXECUTION;
        }

        return result;
    }

    /**
     * This method execute action commands line by line
     *
     * @param command String
     * @return String
     */
    String executeActionCommand(final String command)
    {

        String result = "";
        if (command != null && command.length() > 0 && socket.isConnected())
        {
            try
            {
                // Each newline-separated line runs as its own command, in order, stopping at the
                // first failure. 'conf t\nhostname R2\nend' runs three commands. Trailing newlines
                // are dropped by split, while a blank line in between gives an empty command that
                // fails with ERROR_IN_EXECUTION.
                for (String cmd : command.split(TraceOrgTelnetNCMPluginConstants.CMDSUFFIX))
                {
                    result = this.executePrivilegeCommand(cmd);

                    // An empty reply counts as success; only a non-empty reply equal to
                    // ERROR_IN_EXECUTION or flagged by isNotValidOutput fails.
                    if (result.length() > 0 && (result.equals(TraceOrgTelnetNCMPluginConstants.ERROR_IN_EXECUTION) || TraceOrgOperationUtil.isNotValidOutput(result)))
                    {
                        result = TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_COMMAND_EXECUTION_FAIL_ERROR_MESSAGE);
                        _logger.warn("failed to execute action :" + cmd);
                        return result;
                    }
                    else
                    {
                        // Per-command output is not kept; after the last line the result is the
                        // success value built from NCM_OPERATION_SUCCESS.
                        result = TraceOrgSDKUtil.getStringValue(TraceOrgTelnetNCMPluginConstants.NCM_OPERATION_SUCCESS);
                    }

                }
            }
            catch (Exception exception)
            {
                _logger.error(exception);
                result = TraceOrgTelnetNCMPluginConstants.ERROR_IN_EXECUTION;
            }
        }
        else
        {
            result = TraceOrgTelnetNCMPluginConstants.ERROR_IN_EXECUTION;
        }

        return result;
    }

    /**
     * This method disconnect session
     */
    @Override
    public void disconnect()
    {

        try
        {
            // Calls the library disconnect only if a socket exists. Exceptions are logged, not
            // thrown.
            if (this.socket != null)
            {
                super.disconnect();
            }
        }
        catch (final Exception exception)
        {
            _logger.error(exception);
        }
    }

}
