package com.belbera.traceorg.plugin.ncm.collector;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A network device's command line over SSH on 127.0.0.1 (Apache MINA SSHD), for the tests: after the password login
 * it shows the prompt R1>, enters enable mode (R1#), shows its stored running and startup configurations, takes
 * configuration lines in configuration mode and copies a configuration from a TFTP server into its stores.
 */
public final class SshDevice implements AutoCloseable
{
    static final String USER = "admin";

    static final String PASSWORD = "secret";

    static final String ENABLE_PASSWORD = "enablesecret";

    /**
     * Shared by all shells: show reads it, and copy and end in configuration mode write it.
     */
    final Map<String, String> configs = new ConcurrentHashMap<>();

    private final SshServer server = SshServer.setUpDefaultServer();

    SshDevice() throws IOException
    {
        this(0);
    }

    private SshDevice(int port) throws IOException
    {
        configs.put("running-config", "hostname R1\ninterface lo0\n description running\n");
        configs.put("startup-config", "hostname R1\ninterface lo0\n description startup\n");

        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which tests read through port().
        server.setPort(port);
        // A generated host key, so no key file has to be present.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this user name and password pass; a failed login never reaches a shell.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // Each shell channel gets its own Shell, so the mode and the pending lines belong to one
        // session.
        server.setShellFactory(channel -> new Shell());
        server.start();
    }

    /**
     * Runs the device on the given port until the process is stopped, to run the jobs against it by hand.
     */
    public static void main(String[] args) throws Exception
    {
        try (SshDevice device = new SshDevice(Integer.parseInt(args[0])))
        {
            // Joining the current thread blocks until the thread is interrupted, keeping the
            // server running.
            Thread.currentThread().join();
        }
    }

    int port()
    {
        return server.getPort();
    }

    int sessions()
    {
        // Counts the sessions the server still holds, so the number drops only once a session has
        // closed.
        return server.getActiveSessions().size();
    }

    @Override
    public void close() throws IOException
    {
        // stop(true) stops immediately instead of waiting for open sessions to finish.
        server.stop(true);
    }

    /**
     * The server calls the setters before start; run relies on in, out and exit, so all three must
     * be set by then.
     */
    private final class Shell implements Command
    {
        private InputStream in;

        private OutputStream out;

        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in)
        {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err)
        {
        }

        @Override
        public void setExitCallback(ExitCallback exit)
        {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment environment)
        {
            // start must return to the server, so the prompt loop runs on a daemon thread of its
            // own.
            Thread thread = new Thread(this::run);

            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void destroy(ChannelSession channel)
        {
        }

        private void run()
        {
            try
            {
                String mode = ">";
                StringBuilder pending = new StringBuilder();

                while (true)
                {
                    write("R1" + mode);

                    String line = readLine(true);

                    // Only exit or end of input ends the shell; logout is treated as an invalid
                    // command here.
                    if (line == null || line.equals("exit"))
                    {
                        // a device takes a moment to close the session
                        Thread.sleep(500);
                        break;
                    }

                    // Same rules as the telnet device: all lines except end are stored, and end
                    // replaces running-config with them. Unlike the telnet device, no message is
                    // written on configure terminal.
                    if (mode.equals("(config)#"))
                    {
                        if (line.equals("end"))
                        {
                            configs.put("running-config", pending.toString());
                            mode = "#";
                        }
                        else
                        {
                            pending.append(line).append("\n");
                        }
                    }
                    else if (line.isEmpty())
                    {
                        continue;
                    }
                    else if (mode.equals(">") && line.equals("enable"))
                    {
                        write("Password: ");
                        if (ENABLE_PASSWORD.equals(readLine(false)))
                        {
                            mode = "#";
                        }
                        else
                        {
                            write("% Access denied\r\n");
                        }
                    }
                    else if (mode.equals("#") && line.startsWith("show ") && configs.containsKey(line.substring(5)))
                    {
                        // The whole store is sent in a single write, with every LF turned into CR
                        // LF, including the last one.
                        write(configs.get(line.substring(5)).replace("\n", "\r\n"));
                    }
                    else if (mode.equals("#") && line.equals("configure terminal"))
                    {
                        pending.setLength(0);
                        mode = "(config)#";
                    }
                    else if (mode.equals("#") && line.matches("copy tftp://[^/ ]+/\\S+ (running|startup)-config"))
                    {
                        write(copy(line.split(" ")[1], line.split(" ")[2]));
                    }
                    else if (!mode.equals("#") || !line.equals("clear counters"))
                    {
                        // In enable mode only clear counters is accepted without output. In user
                        // mode every command other than enable gets the invalid-input reply.
                        write("% Invalid input detected at '^' marker.\r\n");
                    }
                }
            }
            catch (IOException | InterruptedException ignored)
            {
            }

            // Reached however the loop ends, including a stream failure, so the server is always
            // told that the shell finished.
            exit.onExit(0);
        }

        private String copy(String url, String destination)
        {
            String host = url.substring(7, url.indexOf('/', 7));
            TFTPClient client = new TFTPClient();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try
            {
                client.setDefaultTimeout(Duration.ofSeconds(2));
                client.open();
                client.receiveFile(url.substring(url.indexOf('/', 7) + 1), TFTP.BINARY_MODE, buffer, host);
                // The store changes only after the whole file has arrived; a failed transfer
                // leaves it unchanged.
                configs.put(destination, buffer.toString(StandardCharsets.UTF_8));

                // Here the count is the number of bytes received.
                return "[OK - " + buffer.size() + " bytes]\r\n";
            }
            catch (IOException exception)
            {
                // A failure, such as the 2 second timeout, reaches the client as an error line.
                // The client is closed in finally either way.
                return "%Error opening " + url + " (" + exception.getMessage() + ")\r\n";
            }
            finally
            {
                client.close();
            }
        }

        private void write(String text) throws IOException
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // Flushing lets the client see prompts that do not end in a newline.
            out.flush();
        }

        // one line, echoed back when asked, as the device's command line does
        private String readLine(boolean echo) throws IOException
        {
            ByteArrayOutputStream line = new ByteArrayOutputStream();

            int value;

            while ((value = in.read()) != '\n')
            {
                if (value < 0)
                {
                    return null;
                }

                // Only CR is dropped; an SSH channel carries no telnet negotiation, so every other
                // byte is kept.
                if (value != '\r')
                {
                    line.write(value);
                }
            }

            String text = line.toString(StandardCharsets.UTF_8);

            // A line break is sent even when the password is not echoed, so output continues on a
            // new line.
            write((echo ? text : "") + "\r\n");

            return text.trim();
        }
    }
}
