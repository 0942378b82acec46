package com.belbera.traceorg.plugin.ncm.collector;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A network device's command line over telnet on 127.0.0.1, for the tests: it asks for user name and password, shows
 * the prompt R1>, enters enable mode (R1#), shows its stored running and startup configurations, takes configuration
 * lines in configuration mode and copies configurations between its own stores and a TFTP server.
 */
public final class TelnetDevice implements AutoCloseable
{
    static final String USER = "admin";

    static final String PASSWORD = "secret";

    static final String ENABLE_PASSWORD = "enablesecret";

    /**
     * Stored configurations keyed by store name. show and copy accept only names present here, and
     * end in configuration mode replaces running-config. The map is concurrent because session
     * threads and the test thread use it at the same time.
     */
    final Map<String, String> configs = new ConcurrentHashMap<>();

    /**
     * Number of open sessions. It is incremented when a session starts and decremented in its
     * finally, whether the login failed, the client left or the stream broke.
     */
    final AtomicInteger sessions = new AtomicInteger();

    private final ServerSocket server;

    TelnetDevice() throws IOException
    {
        // Port 0 lets the system pick a free port, which tests read back through port().
        this(0);
    }

    private TelnetDevice(int port) throws IOException
    {
        configs.put("running-config", "hostname R1\ninterface lo0\n description running\n");
        configs.put("startup-config", "hostname R1\ninterface lo0\n description startup\n");

        // Up to 50 pending connections, bound to the loopback address only.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        // Each accepted socket gets its own thread, so several clients can be logged in at once.
        // An accept failure, including the one that follows close(), is ignored, and the isClosed
        // check then ends the loop after close.
        start(() ->
        {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();

                    start(() -> session(socket));
                }
                catch (IOException ignored)
                {
                }
            }
        });
    }

    /**
     * Runs the device on the given port until the process is stopped, to run the jobs against it by hand.
     */
    public static void main(String[] args) throws Exception
    {
        try (TelnetDevice device = new TelnetDevice(Integer.parseInt(args[0])))
        {
            // Joining the current thread blocks until the thread is interrupted; the server
            // threads are daemons and would not keep the process alive on their own.
            Thread.currentThread().join();
        }
    }

    int port()
    {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the server socket makes the pending accept fail and ends the accept loop.
        // Sessions already open keep running until their client leaves.
        server.close();
    }

    private static void start(Runnable runnable)
    {
        Thread thread = new Thread(runnable);

        // Daemon threads do not keep the JVM alive, so a test run can end while sessions still
        // wait for input.
        thread.setDaemon(true);
        thread.start();
    }

    private void session(Socket socket)
    {
        sessions.incrementAndGet();

        // try-with-resources on the existing variable closes the socket on every way out of the
        // session.
        try (socket)
        {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            write(out, "User Access Verification\r\n\r\nUsername: ");
            // The user name is echoed and the password below is not.
            String user = readLine(in, out, true);
            write(out, "Password: ");
            String password = readLine(in, out, false);

            // A wrong user name or password ends the session after a single attempt.
            if (!USER.equals(user) || !PASSWORD.equals(password))
            {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }

            write(out, "\r\n");

            // The mode doubles as the prompt suffix: > before enable, # in enable mode, (config)#
            // in configuration mode.
            String mode = ">";
            StringBuilder pending = new StringBuilder();

            while (true)
            {
                write(out, "R1" + mode);

                String line = readLine(in, out, true);

                // End of stream ends the session the same way as exit or logout, in any mode.
                if (line == null || line.equals("exit") || line.equals("logout"))
                {
                    return;
                }

                // In configuration mode every line except end is stored, even an empty one. end
                // replaces running-config with exactly the lines typed since configure terminal,
                // each ending in a newline. For example, typing hostname R2 and then end leaves
                // running-config as "hostname R2\n".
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
                    // Outside configuration mode, an empty line only shows the prompt again.
                    continue;
                }
                else if (mode.equals(">"))
                {
                    // In user mode enable is the only accepted command; a wrong enable password
                    // leaves the mode at >.
                    if (line.equals("enable"))
                    {
                        write(out, "Password: ");
                        if (ENABLE_PASSWORD.equals(readLine(in, out, false)))
                        {
                            mode = "#";
                        }
                        else
                        {
                            write(out, "% Access denied\r\n");
                        }
                    }
                    else
                    {
                        write(out, "% Invalid input detected at '^' marker.\r\n");
                    }
                }
                else if (line.startsWith("show ") && configs.containsKey(line.substring(5)))
                {
                    // line by line, as a device sends it
                    for (String configLine : configs.get(line.substring(5)).split("\n"))
                    {
                        // split drops trailing empty strings, so a configuration ending in a
                        // newline adds no blank line. Each line goes out with CR LF.
                        write(out, configLine + "\r\n");
                    }
                }
                else if (line.equals("configure terminal"))
                {
                    // Entering configuration mode clears any lines left from an earlier configure
                    // terminal in this session.
                    write(out, "Enter configuration commands, one per line.  End with CNTL/Z.\r\n");
                    pending.setLength(0);
                    mode = "(config)#";
                }
                else if (line.startsWith("copy ") && line.split(" ").length == 3)
                {
                    write(out, copy(line.split(" ")[1], line.split(" ")[2]));
                }
                else if (!line.equals("clear counters") && !line.equals("terminal length 0"))
                {
                    // clear counters and terminal length 0 are accepted without output; any other
                    // unmatched line in enable mode gets the invalid-input message.
                    write(out, "% Invalid input detected at '^' marker.\r\n");
                }
            }
        }
        catch (IOException ignored)
        {
        }
        finally
        {
            sessions.decrementAndGet();
        }
    }

    // source and destination: a store of the device (running-config, startup-config) or tftp://host/file
    private String copy(String source, String destination)
    {
        try
        {
            String config;

            // The source is read completely into a string before the destination is touched. A
            // tftp source is fetched into memory and decoded as UTF-8.
            if (source.startsWith("tftp://"))
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                tftp(source, client -> client.receiveFile(file(source), TFTP.BINARY_MODE, buffer, host(source)));
                config = buffer.toString(StandardCharsets.UTF_8);
            }
            else if (configs.containsKey(source))
            {
                config = configs.get(source);
            }
            else
            {
                // An unknown store name, as source or as destination, gets the invalid-input
                // message and changes no store.
                return "% Invalid input detected at '^' marker.\r\n";
            }

            if (destination.startsWith("tftp://"))
            {
                tftp(destination, client -> client.sendFile(file(destination), TFTP.BINARY_MODE, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), host(destination)));
            }
            else if (configs.containsKey(destination))
            {
                configs.put(destination, config);
            }
            else
            {
                return "% Invalid input detected at '^' marker.\r\n";
            }

            // config.length() counts the characters of the decoded text.
            return "[OK - " + config.length() + " bytes]\r\n";
        }
        catch (IOException exception)
        {
            // A TFTP failure, such as the 2 second timeout when no server answers, becomes an
            // error line for the client and does not end the session.
            return "%Error copying " + source + " (" + exception.getMessage() + ")\r\n";
        }
    }

    /**
     * Lets a lambda that throws IOException run a transfer on the open client.
     */
    private interface Transfer
    {
        void run(TFTPClient client) throws IOException;
    }

    /**
     * Opens a client on a local UDP port, runs the transfer, and closes the client even when the
     * transfer throws.
     */
    private static void tftp(String url, Transfer transfer) throws IOException
    {
        TFTPClient client = new TFTPClient();

        client.setDefaultTimeout(Duration.ofSeconds(2));
        client.open();

        try
        {
            transfer.run(client);
        }
        finally
        {
            client.close();
        }
    }

    private static String host(String url)
    {
        return url.substring(7, url.indexOf('/', 7));
    }

    private static String file(String url)
    {
        // Everything after that slash, so dir/r1.cfg for the same URL.
        return url.substring(url.indexOf('/', 7) + 1);
    }

    private static void write(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Flushing after every write lets the client see prompts that do not end in a newline.
        out.flush();
    }

    // one line from the client, without telnet negotiation and CR/NUL; echoed back when asked, as the device does
    private static String readLine(InputStream in, OutputStream out, boolean echo) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();

        int value;

        // Reads byte by byte up to LF. End of stream before the LF returns null and drops the
        // partial line.
        while ((value = in.read()) != '\n')
        {
            if (value < 0)
            {
                return null;
            }

            // Telnet IAC (255) starts a command. WILL, WONT, DO and DONT (251 to 254) are followed
            // by one option byte, which is skipped as well; other commands are dropped without
            // reading further.
            if (value == 255)
            {
                int command = in.read();

                if (command >= 251 && command <= 254)
                {
                    in.read();
                }
            }
            else if (value != '\r' && value != 0)
            {
                line.write(value);
            }
        }

        // The bytes are decoded once, at the end, so a multi-byte UTF-8 character is never split.
        String text = line.toString(StandardCharsets.UTF_8);

        // A line break is sent even for the unechoed password, so the next output starts on a new
        // line.
        write(out, (echo ? text : "") + "\r\n");

        // The echo keeps surrounding blanks; the returned command has them trimmed.
        return text.trim();
    }
}
