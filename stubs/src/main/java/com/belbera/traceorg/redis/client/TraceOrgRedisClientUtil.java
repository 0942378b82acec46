/*
 * Stand-in for the monitoring platform's Redis rate utility (the platform is not part of this project), on Jedis. It
 * holds one shared TraceOrgRedisClient (settings redis-host/redis-port, default 127.0.0.1:6379) and turns cumulative
 * counters into rates: each function keeps the previous sample under "rate:<key>" (a hash of counter, time in epoch
 * ms and uptime in seconds, see TraceOrgRedisClient), stores the current one and compares the two.
 *
 * - calculateRate / calculate64BitCounterRate give the per-second rate of the counter; calculateByteRate /
 *   calculate64BitCounterByteRate give the counter's delta since the previous sample.
 * - Without a previous sample the result is 0.
 * - 32-bit functions: a counter below the previous one has wrapped at 2^32, unless the device rebooted. The uptime
 *   (seconds, -1 when unknown) tells a reboot: an uptime below the previous sample's gives 0. When both uptimes are
 *   known and apart, their difference is the interval; otherwise the interval is the time between the two samples.
 * - 64-bit functions: a counter below the previous one was reset, which gives 0.
 */
package com.belbera.traceorg.redis.client;

import java.util.HashMap;
import java.util.Map;

import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;

import redis.clients.jedis.JedisPooled;

public final class TraceOrgRedisClientUtil
{
    private static final long COUNTER_32_BIT_RANGE = 1L << 32;

    private static TraceOrgRedisClient redisClient;

    private TraceOrgRedisClientUtil()
    {
    }

    public static synchronized TraceOrgRedisClient getRedisClient()
    {
        if (redisClient == null)
        {
            String host = TraceOrgConfigUtil.getRedisServerHost();

            int port = TraceOrgConfigUtil.getRedisServerPort();

            redisClient = new TraceOrgRedisClient(host == null || host.isBlank() ? "127.0.0.1" : host, port > 0 ? port : 6379);

            redisClient.init();
        }

        return redisClient;
    }

    public static long calculateRate(String key, long counter, long uptime)
    {
        return calculate(key, counter, uptime, false, true);
    }

    public static long calculateByteRate(String key, long counter)
    {
        return calculate(key, counter, -1, false, false);
    }

    public static long calculate64BitCounterRate(String key, long counter)
    {
        return calculate(key, counter, -1, true, true);
    }

    public static long calculate64BitCounterByteRate(String key, long counter)
    {
        return calculate(key, counter, -1, true, false);
    }

    /* Stores the sample under the key and returns the rate (perSecond) or the delta against the previous sample. */
    private static long calculate(String key, long counter, long uptime, boolean is64Bit, boolean perSecond)
    {
        JedisPooled jedis = getRedisClient().getJedis();

        String redisKey = TraceOrgRedisClient.RATE_KEY_PREFIX + key;

        long time = System.currentTimeMillis();

        Map<String, String> previous = jedis.hgetAll(redisKey);

        HashMap<String, String> sample = new HashMap<>();

        sample.put("counter", String.valueOf(counter));

        sample.put("time", String.valueOf(time));

        sample.put("uptime", String.valueOf(uptime));

        jedis.hset(redisKey, sample);

        if (previous == null || previous.get("counter") == null)
        {
            return 0;
        }

        long previousCounter = Long.parseLong(previous.get("counter"));

        long previousTime = Long.parseLong(previous.get("time"));

        long previousUptime = Long.parseLong(previous.getOrDefault("uptime", "-1"));

        if (uptime >= 0 && previousUptime >= 0 && uptime < previousUptime)
        {
            return 0; // the device rebooted: its counters started again
        }

        long delta = counter - previousCounter;

        if (delta < 0)
        {
            if (is64Bit || previousCounter >= COUNTER_32_BIT_RANGE)
            {
                return 0;
            }

            delta += COUNTER_32_BIT_RANGE;
        }

        if (!perSecond)
        {
            return delta;
        }

        long intervalMillis = uptime >= 0 && previousUptime >= 0 && uptime > previousUptime ? (uptime - previousUptime) * 1000 : time - previousTime;

        return delta * 1000 / Math.max(intervalMillis, 1);
    }
}
