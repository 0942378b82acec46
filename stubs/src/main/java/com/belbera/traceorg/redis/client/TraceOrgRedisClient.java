/*
 * Stand-in for the monitoring platform's Redis client (the platform is not part of this project), on Jedis against a
 * local redis-server (settings redis-host/redis-port). It reads and writes the platform data that the plug-ins use
 * under these keys (whoever runs a plug-in, or a test, fills them the same way):
 *
 *   monitors:<ip address>         set   ids of the monitors on that address            (getMonitors)
 *   monitor-names                 hash  monitor id -> monitor display name             (getMonitorName)
 *   severity-names                hash  severity id -> severity name, e.g. 1 -> Critical (getSeverityName)
 *   vendors                       hash  enterprise number, e.g. 9 -> vendor name,
 *                                       the name of device-signature/<vendor>.yml     (getVendors)
 *   mac-addresses                 hash  MAC address -> comma-separated monitor ids     (updateMACAddresses)
 *   rate:<caller's key>           hash  previous sample of a rate function of
 *                                       TraceOrgRedisClientUtil: counter, time (epoch ms), uptime (s, -1 unknown)
 *
 * For example: redis-cli SADD monitors:127.0.0.1 3 7; redis-cli HSET vendors 9 cisco
 */
package com.belbera.traceorg.redis.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import redis.clients.jedis.JedisPooled;

public class TraceOrgRedisClient
{
    public static final String MONITORS_KEY_PREFIX = "monitors:";

    public static final String MONITOR_NAMES_KEY = "monitor-names";

    public static final String SEVERITY_NAMES_KEY = "severity-names";

    public static final String VENDORS_KEY = "vendors";

    public static final String MAC_ADDRESSES_KEY = "mac-addresses";

    public static final String RATE_KEY_PREFIX = "rate:";

    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgRedisClient.class, "redis");

    private final String host;

    private final int port;

    private JedisPooled jedis;

    public TraceOrgRedisClient(String host, int port)
    {
        this.host = host;

        this.port = port;
    }

    /* Opens the connection pool and checks the server answers; false when it does not. */
    public synchronized boolean init()
    {
        try
        {
            return "PONG".equalsIgnoreCase(getJedis().ping());
        }
        catch (Exception exception)
        {
            _logger.warn("redis server " + host + ":" + port + " not reachable: " + exception.getMessage());

            return false;
        }
    }

    public synchronized void destroy()
    {
        if (jedis != null)
        {
            jedis.close();

            jedis = null;
        }
    }

    /* The pool, opened on first use, so that a client works without init (as the shared one does). */
    synchronized JedisPooled getJedis()
    {
        if (jedis == null)
        {
            jedis = new JedisPooled(host, port);
        }

        return jedis;
    }

    public String getSeverityName(short severityId)
    {
        return getJedis().hget(SEVERITY_NAMES_KEY, String.valueOf(severityId));
    }

    public String getMonitorName(int monitorId)
    {
        return getJedis().hget(MONITOR_NAMES_KEY, String.valueOf(monitorId));
    }

    public HashSet<Integer> getMonitors(String ipAddress)
    {
        Set<String> members = getJedis().smembers(MONITORS_KEY_PREFIX + ipAddress);

        if (members == null || members.isEmpty())
        {
            return null;
        }

        HashSet<Integer> monitors = new HashSet<>();

        for (String member : members)
        {
            monitors.add(Integer.parseInt(member.trim()));
        }

        return monitors;
    }

    public void updateMACAddresses(HashMap<String, String> macAddresses)
    {
        if (macAddresses != null && !macAddresses.isEmpty())
        {
            getJedis().hset(MAC_ADDRESSES_KEY, macAddresses);
        }
    }

    public HashMap<String, String> getVendors()
    {
        Map<String, String> vendors = getJedis().hgetAll(VENDORS_KEY);

        return vendors == null ? null : new HashMap<>(vendors);
    }
}
