/*
 * Stand-in for the telnet library's TelnetWrapper (the library is served by no registry), built on commons-net's
 * TelnetClient: it opens a telnet session, reads data with the telnet negotiation taken out, writes commands and
 * closes the session. A subclass logs in and waits for prompts itself through read, in, socket and scriptHandler.
 */
package de.mud.telnet;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TelnetWrapper
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TelnetWrapper.class, "Telnet Wrapper");

    /**
     * The session's socket; null until connect.
     */
    protected Socket socket;

    /**
     * The session's data stream: negotiation is answered and taken out, skip reads and drops data.
     */
    protected InputStream in;

    protected OutputStream out;

    protected ScriptHandler scriptHandler = new ScriptHandler();

    private Client client;

    public TelnetWrapper()
    {
    }

    /**
     * Opens a new session (closing an earlier one) and returns without reading anything.
     */
    public void connect(String host, int port) throws IOException
    {
        disconnect();

        client = new Client();

        client.connect(host, port);

        socket = client.socket();

        in = new DataStream(client.getInputStream());

        out = client.getOutputStream();
    }

    /**
     * Reads the data that has arrived (at least one byte); -1 at the end of the session. A read timeout throws.
     */
    public int read(byte[] buffer) throws IOException
    {
        if (in == null)
        {
            throw new IOException("not connected");
        }

        return in.read(buffer);
    }

    public void write(byte[] buffer) throws IOException
    {
        if (out == null)
        {
            throw new IOException("not connected");
        }

        out.write(buffer);

        out.flush();
    }

    /**
     * Writes the command and a line end, and does not wait for an answer.
     */
    public void send(String command) throws IOException
    {
        write((command + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads until the given text has been seen and returns what was read; null at the end of the session.
     */
    public String waitfor(String match) throws IOException
    {
        scriptHandler.setup(match);

        StringBuilder result = new StringBuilder();

        byte[] buffer = new byte[256];

        int length;

        while ((length = read(buffer)) >= 0)
        {
            result.append(new String(buffer, 0, length, StandardCharsets.UTF_8));

            if (scriptHandler.match(buffer, length))
            {
                return result.toString();
            }
        }

        return null;
    }

    /**
     * Closes the session; safe to call more than once.
     */
    public void disconnect() throws IOException
    {
        if (client != null)
        {
            try
            {
                if (client.isConnected())
                {
                    client.disconnect();
                }
            }
            catch (IOException exception)
            {
                _logger.error(exception);
            }
            finally
            {
                client = null;
            }
        }
    }

    private static final class Client extends TelnetClient
    {
        private Socket socket()
        {
            return _socket_;
        }
    }

    // skip goes through read, so that it drops data and not half of a negotiation
    private static final class DataStream extends InputStream
    {
        private final InputStream stream;

        private DataStream(InputStream stream)
        {
            this.stream = stream;
        }

        @Override
        public int read() throws IOException
        {
            return stream.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            return stream.read(buffer, offset, length);
        }

        @Override
        public int available() throws IOException
        {
            return stream.available();
        }

        @Override
        public void close() throws IOException
        {
            stream.close();
        }
    }
}
