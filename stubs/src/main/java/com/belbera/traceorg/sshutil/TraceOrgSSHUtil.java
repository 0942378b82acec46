/*
 * Stand-in for the monitoring platform's SSH utility (the platform is not part of this project), on JSch: a password
 * or private-key login, then one shell command per call over an exec channel, returning the command's standard output.
 * The timeout is in seconds (0 or less means 60) and bounds the login and each command.
 */
package com.belbera.traceorg.sshutil;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TraceOrgSSHUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgSSHUtil.class, "SSH Util");

    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private final String host;

    private final int port;

    private final String user;

    private final String password;

    private final String privateKeyFile;

    private final String passPhrase;

    private final int timeoutMillis;

    private Session session;

    public TraceOrgSSHUtil(String host, int port, String user, String password, int timeout)
    {
        this(host, port, user, password, null, null, timeout);
    }

    public TraceOrgSSHUtil(String host, int port, String user, String password, String privateKeyFile, String passPhrase, int timeout)
    {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.privateKeyFile = privateKeyFile;
        this.passPhrase = passPhrase;
        this.timeoutMillis = (timeout > 0 ? timeout : DEFAULT_TIMEOUT_SECONDS) * 1000;
    }

    /* Connects and logs in; false when the host can't be reached or the login is refused. */
    public boolean init()
    {
        try
        {
            JSch jsch = new JSch();

            if (privateKeyFile != null)
            {
                if (passPhrase != null && !passPhrase.isBlank())
                {
                    jsch.addIdentity(privateKeyFile, passPhrase);
                }
                else
                {
                    jsch.addIdentity(privateKeyFile);
                }
            }

            session = jsch.getSession(user, host, port);

            if (password != null)
            {
                session.setPassword(password);
            }

            session.setConfig("StrictHostKeyChecking", "no");

            session.setTimeout(timeoutMillis);

            session.connect(timeoutMillis);

            return true;
        }
        catch (Exception exception)
        {
            _logger.warn(String.format("SSH login to [%s:%s] failed: %s", host, port, exception.getMessage()));

            destroy();

            return false;
        }
    }

    /* Runs one command and returns its standard output ("" when it printed nothing), or null when it could not run. */
    public String executeCommand(String command)
    {
        if (session == null || !session.isConnected())
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            ByteArrayOutputStream error = new ByteArrayOutputStream();

            if (execute(session, command, timeoutMillis, output, error) == null)
            {
                _logger.warn(String.format("command [%s] on [%s] ran past the timeout", command, host));
            }

            if (error.size() > 0)
            {
                _logger.debug(String.format("command [%s] on [%s] wrote to standard error: %s", command, host, error.toString(StandardCharsets.UTF_8).trim()));
            }

            return output.toString(StandardCharsets.UTF_8);
        }
        catch (Exception exception)
        {
            _logger.warn(String.format("command [%s] on [%s] failed: %s", command, host, exception.getMessage()));

            return null;
        }
    }

    /*
     * Runs one command over an exec channel of the session, copying its standard output and standard error; gives its
     * exit status, or null when it ran past the timeout. The sshxcute stand-in runs its tasks through it too.
     */
    public static Integer execute(Session session, String command, int timeoutMillis, ByteArrayOutputStream output, ByteArrayOutputStream error) throws Exception
    {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");

        try
        {
            channel.setCommand(command);

            channel.setErrStream(error);

            InputStream input = channel.getInputStream();

            channel.connect(timeoutMillis);

            byte[] buffer = new byte[8192];

            long deadline = System.currentTimeMillis() + timeoutMillis;

            while (true)
            {
                while (input.available() > 0)
                {
                    int read = input.read(buffer);

                    if (read < 0)
                    {
                        break;
                    }

                    output.write(buffer, 0, read);
                }

                if (channel.isClosed() && input.available() <= 0)
                {
                    return channel.getExitStatus();
                }

                if (System.currentTimeMillis() > deadline)
                {
                    return null;
                }

                Thread.sleep(10);
            }
        }
        finally
        {
            channel.disconnect();
        }
    }

    public void destroy()
    {
        if (session != null)
        {
            session.disconnect();

            session = null;
        }
    }
}
