/*
 * Stand-in for the monitoring platform's network utility (the platform is not part of this project): reachability
 * with the system's ping and with nmap, a TCP port probe, and ping details (Status 1 up, 4 down, RTT and packets).
 */
package com.belbera.traceorg.networkutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TraceOrgNetworkUtil
{
    private static final short STATUS_UP = 1;

    private static final short STATUS_DOWN = 4;

    private static final int PING_COUNT = 3;

    private static final Pattern PACKETS = Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received");

    private static final Pattern PING_RTT = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)");

    private static final Pattern NMAP_LATENCY = Pattern.compile("Host is up(?: \\(([\\d.]+)s latency\\))?");

    private TraceOrgNetworkUtil()
    {
    }

    /* Runs a command and returns its standard output, or null when it could not be run or ran past the timeout. */
    private static String run(List<String> command, int timeoutSeconds)
    {
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            return process.waitFor(timeoutSeconds, TimeUnit.SECONDS) ? output : null;
        }
        catch (IOException | InterruptedException exception)
        {
            return null;
        }
    }

    private static String ping(String host, int count, int timeoutSeconds)
    {
        return run(List.of("ping", "-n", "-c", String.valueOf(count), "-W", String.valueOf(timeoutSeconds), host), count * timeoutSeconds + 5);
    }

    private static String nmap(String host)
    {
        return run(List.of("nmap", "-sn", "-n", host), 60);
    }

    public static boolean isHostReachable(String host)
    {
        return getPingDetails(host, (short) 1, 2).get("Status").equals(STATUS_UP);
    }

    public static boolean isHostReachableUsingNMap(String host)
    {
        return getPingDetailsUsingNMap(host).get("Status").equals(STATUS_UP);
    }

    public static boolean isPortReachable(String host, int port)
    {
        return isPortReachable(host, port, 5000);
    }

    public static boolean isPortReachable(String host, int port, int timeout)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(host, port), timeout);

            return true;
        }
        catch (IOException exception)
        {
            return false;
        }
    }

    public static HashMap<String, Object> getPingDetails(String host)
    {
        return getPingDetails(host, (short) PING_COUNT, 2);
    }

    public static HashMap<String, Object> getPingDetails(String host, short retryCount, int timeout)
    {
        int count = Math.max(retryCount, 1);

        String output = ping(host, count, Math.max(timeout, 1));

        HashMap<String, Object> details = new HashMap<>();

        Matcher packets = output == null ? null : PACKETS.matcher(output);

        int sent = count, received = 0;

        if (packets != null && packets.find())
        {
            sent = Integer.parseInt(packets.group(1));
            received = Integer.parseInt(packets.group(2));
        }

        Matcher rtt = output == null ? null : PING_RTT.matcher(output);

        if (received > 0 && rtt.find())
        {
            details.put("Min RTT (ms)", Math.round(Double.parseDouble(rtt.group(1))));
            details.put("RTT (ms)", Math.round(Double.parseDouble(rtt.group(2))));
            details.put("Max RTT (ms)", Math.round(Double.parseDouble(rtt.group(3))));
        }

        putPackets(details, sent, received);

        return details;
    }

    public static HashMap<String, Object> getPingDetailsUsingNMap(String host)
    {
        String output = nmap(host);

        HashMap<String, Object> details = new HashMap<>();

        Matcher latency = output == null ? null : NMAP_LATENCY.matcher(output);

        boolean up = latency != null && latency.find();

        if (up)
        {
            long rtt = latency.group(1) == null ? 0 : Math.round(Double.parseDouble(latency.group(1)) * 1000);

            details.put("RTT (ms)", rtt);
            details.put("Min RTT (ms)", rtt);
            details.put("Max RTT (ms)", rtt);
        }

        putPackets(details, 1, up ? 1 : 0);

        return details;
    }

    private static void putPackets(HashMap<String, Object> details, int sent, int received)
    {
        details.put("Status", received > 0 ? STATUS_UP : STATUS_DOWN);
        details.put("Sent Packets", sent);
        details.put("Received Packets", received);
        details.put("Lost Packets", sent - received);
        details.put("Packet Lost (%)", sent == 0 ? 0 : (sent - received) * 100 / sent);
    }
}
