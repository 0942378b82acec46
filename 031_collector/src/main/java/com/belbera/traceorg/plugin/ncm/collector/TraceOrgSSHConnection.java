/*
 * Opens a password-authenticated SSH shell to a device with JSch, optionally sends enable-mode
 * lines, then runs single commands and strips echoed command and prompt lines from what is read
 * back. connect builds a TraceOrgSSHSession that holds the JSch session, the shell channel, the
 * output stream and the current prompt. writeCommand, executePrivilegeCommand and both getOutput
 * methods all work through that shared object. connect must succeed before
 * executePrivilegeCommand, because writeCommand refuses to write unless the session is valid;
 * disconnect releases it. Failures come back as the ERROR_IN_EXECUTION string rather than as
 * exceptions.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import java.io.DataOutputStream;

public class TraceOrgSSHConnection
{

    private final static TraceOrgLogger _logger = new TraceOrgLogger(
            TraceOrgSSHConnection.class, "SSH NCM Collector Plugin/SSH Connection");
    /**
     * Null until connect runs, and set back to null when connect throws, so any later write fails
     * and commands return ERROR_IN_EXECUTION.
     */
    private TraceOrgSSHSession m_sshSession = null;
    
    private String host;
    private int port;
    private String userName;
    private String password;
    private String prompt;
    private String enableUserName;
    private String enablePassword;
    private String enablePrompt;
    /**
     * Milliseconds, used both as the JSch connect timeout and as the socket read timeout once
     * connected.
     */
    private int socketTimeout;
    private String pseudoTerminal;
    /**
     * Line written to end the shell when enable values are configured; every use falls back to
     * "exit" when it is null or empty.
     */
    private String exitCommand;
    
    TraceOrgSSHConnection(final String host, final int port, final String userName, final String password, final String prompt,
            final String enableUserName, final String enablePassword, final String enablePrompt, final String pseudoTerminal, final int socketTimeout, final String exitCommand)
    {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.prompt = prompt;
        this.enableUserName = enableUserName;
        this.enablePassword = enablePassword;
        this.enablePrompt = enablePrompt;
        this.socketTimeout = socketTimeout;
        this.pseudoTerminal = pseudoTerminal;
        this.exitCommand = exitCommand;
    }
    
    public boolean connect()
    {
        boolean connected = false;

        // Created before the try so the catch block can dispose it even when getSession or
        // session.connect throws.
        m_sshSession = new TraceOrgSSHSession();
        try
        {
            final JSch jsch = new JSch();
            final Session session = jsch.getSession(userName, host, port);
            session.setPassword(password);
            // With this set to "no", JSch accepts a host key it has not seen before instead of
            // rejecting the connection.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(socketTimeout);
            // Applied after connecting so that reads on the open socket also time out after
            // socketTimeout milliseconds.
            session.setTimeout(socketTimeout);

            if(session.isConnected())
            {
                _logger.warn("ssh session opened " + this.host);

                final Channel channel = getChannel(session);
                if (channel != null)
                {
                    if (channel.isConnected())
                    {
                        _logger.warn("ssh channel opened " + this.host);
                        // Every command goes through this stream; writeCommand appends a newline
                        // to each line and flushes it.
                        m_sshSession.setOutputStream(new DataOutputStream(channel.getOutputStream()));
                        m_sshSession.setChannel(channel);
                        m_sshSession.setSession(session);
                        // The normal prompt is stored first; it is replaced by enablePrompt only
                        // in the verification branch below.
                        m_sshSession.setPrompt(prompt);

                        // Each non-empty enable value is sent as its own line, in the order
                        // prompt, user name, password, without waiting for the device to ask.
                        if(enablePrompt != null && !enablePrompt.isEmpty())
                        {
                            writeCommand(enablePrompt);
                        }
                        if(enableUserName != null && !enableUserName.isEmpty())
                        {
                            writeCommand(enableUserName);
                        }
                        if(enablePassword != null && !enablePassword.isEmpty())
                        {
                            writeCommand(enablePassword);
                        }

                        // Verification is skipped unless both enableUserName and enablePrompt are
                        // set; for example, with only enablePassword set, that line is still sent
                        // and connected becomes true at once.
                        if(enableUserName== null || enableUserName.isEmpty() || enablePrompt == null || enablePrompt.length() <= 0)
                        {
                            connected = true;
                        }
                        else
                        {
                            //verify enable mode is executed successfully
                            String result = getOutput();
                            // The session prompt switches to enablePrompt even when the check
                            // below fails; connect then returns false while the channel stays
                            // open.
                            m_sshSession.setPrompt(enablePrompt);
                            if(result != null && result.contains(enablePrompt))
                            {
                                connected = true;
                            }
                        }
                        _logger.debug("Channel is Connected :");
                    }
                    else
                    {
                        _logger.warn("failed to open ssh channel " + this.host);
                    }
                }
                else
                {
                    _logger.warn("unable to get channel...");
                }
            }
            else
            {
                _logger.warn("failed to open ssh session " + this.host);
            }
            _logger.debug("Thread going to sleep");
            // Runs on every path that does not throw, so each such connect call blocks for at
            // least five seconds after the enable lines are sent.
            Thread.sleep(5 * 1000);
            _logger.debug("Thread resumed");
        }
        catch (final Exception exception)
        {
            // Any exception, including an interrupted sleep, disposes the partial session and
            // leaves connected false.
            m_sshSession.dispose();
            m_sshSession = null;
            _logger.error(exception);
        }
        return connected;
    }

    void disconnect()
    {
        if (m_sshSession != null)
        {
            m_sshSession.dispose();
        }
    }

    /**
     * Returns false without writing when there is no valid session, and also when the write or
     * flush throws; that exception is logged, not rethrown.
     */
    private boolean writeCommand(final String value) throws Exception
    {
        boolean isSuccess = true;

        if (m_sshSession != null && m_sshSession.isValid())
        {
            try
            {
                m_sshSession.getOutputStream().writeBytes(value + "\n");
                m_sshSession.getOutputStream().flush();
            }
            catch (final Exception exception)
            {
                _logger.error(exception);
                isSuccess = false;
            }
        }
        else
        {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Returns the command output with echo and prompt lines removed, or ERROR_IN_EXECUTION for a
     * null or empty command, a failed write or any exception. When any enable value is configured,
     * the exit command is written straight after the command, and the lines dropped are those
     * containing the command or the exit command; otherwise they are those containing the
     * connection prompt.
     */
    public String executePrivilegeCommand(final String command)
    {
        String commandResult = "";

        if (command != null && command.length() > 0)
        {
            try
            {
                if (writeCommand(command))
                {
                    if( (enablePrompt != null && !enablePrompt.isEmpty())
                            ||  (enableUserName != null && !enableUserName.isEmpty())
                            ||  (enablePassword != null && !enablePassword.isEmpty()))
                    {

                        String sessionTerminateCommand = (exitCommand != null && !exitCommand.isEmpty() ? exitCommand: "exit");
                        if(writeCommand(sessionTerminateCommand))
                        {
                            commandResult = getOutput(command, sessionTerminateCommand);
                        }
                    }
                    else
                    {
                        commandResult = getOutput(command, prompt);
                    }
                }
                else
                {
                    commandResult = TraceOrgSSHNCMPluginConstants.ERROR_IN_EXECUTION;
                }
            }
            catch (final Exception exception)
            {
                _logger.error(exception);
                commandResult = TraceOrgSSHNCMPluginConstants.ERROR_IN_EXECUTION;
            }
        }
        else
        {
            commandResult = TraceOrgSSHNCMPluginConstants.ERROR_IN_EXECUTION;
        }

        _logger.warn("[Host: "+this.host+"] command result : " + commandResult);
        return commandResult;
    }

    /**
     * Reads through TraceOrgOperationUtil.readData and keeps each line that contains neither the
     * trimmed command nor the given prompt, which shadows the field. For example, "show
     * ver\nVersion 1.2\nrouter#" with command "show ver " and prompt "router#" gives "Version
     * 1.2\n". If readData returns nothing or every line is dropped, the result stays
     * ERROR_IN_EXECUTION.
     */
    private String getOutput(final String command, final String prompt)
    {
        String result = TraceOrgSSHNCMPluginConstants.ERROR_IN_EXECUTION;
        String sessionTerminateCommand = exitCommand != null && !exitCommand.isEmpty() ? exitCommand : "exit";

        try
        {
            String partialOutput = TraceOrgOperationUtil.readData(this.m_sshSession, null, sessionTerminateCommand);
            if (partialOutput != null && !partialOutput.isEmpty())
            {
                final StringBuilder output = new StringBuilder();
                for (String value : partialOutput.split("\n"))
                {
                    if (!value.contains(command.trim()) && !value.contains(prompt))
                    {
                        output.append(value).append("\n");
                    }
                }

                if(output.length() > 0)
                {
                    result = output.toString();
                }
            }
        }
        catch (final Exception exception)
        {
            _logger.error(exception);
        }
        return result;
    }

    /**
     * Returns the shell output read after the enable lines without filtering; connect only checks
     * whether it contains enablePrompt. A fixed marker string is passed as readData's second
     * argument instead of null, and any exception yields ERROR_IN_EXECUTION.
     */
    private String getOutput()
    {
        String result = TraceOrgSSHNCMPluginConstants.ERROR_IN_EXECUTION;

        try
        {
            String sessionTerminateCommand = (exitCommand != null && !exitCommand.isEmpty() ? exitCommand : "exit");
            result = TraceOrgOperationUtil.readData(this.m_sshSession, "MindSysDummyCMD", sessionTerminateCommand);
        }
        catch (final Exception exception)
        {
            _logger.error(exception);
        }

        return result;
    }

    /**
     * Opens an interactive shell channel. Only a pseudoTerminal value of "yes", in any letter
     * case, requests a pty and then connects without a timeout; other values connect with a 60000
     * ms timeout. Returns null only for a null session.
     */
    private Channel getChannel(final Session session) throws JSchException
    {
        if (session != null)
        {
            final ChannelShell channel = (ChannelShell) session.openChannel("shell");
            if(pseudoTerminal.equalsIgnoreCase("yes"))
            {
                channel.setPty(Boolean.TRUE);
                channel.connect();
            }
            else
            {
                channel.setPty(Boolean.FALSE);
                channel.connect(60000);
            }
            return channel;
        }
        return null;
    }
}
