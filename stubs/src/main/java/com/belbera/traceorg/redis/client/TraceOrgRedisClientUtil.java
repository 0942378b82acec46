/* SKELETON: to be written (stand-in for the platform's Redis rate utility, on Jedis). */
package com.belbera.traceorg.redis.client;

public final class TraceOrgRedisClientUtil
{
    private TraceOrgRedisClientUtil()
    {
    }

    public static TraceOrgRedisClient getRedisClient()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public static long calculateRate(String key, long counter, long uptime)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public static long calculateByteRate(String key, long counter)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public static long calculate64BitCounterRate(String key, long counter)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public static long calculate64BitCounterByteRate(String key, long counter)
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
