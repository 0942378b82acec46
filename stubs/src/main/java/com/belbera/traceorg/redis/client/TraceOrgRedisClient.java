/* SKELETON: to be written (stand-in for the platform's Redis client, on Jedis). */
package com.belbera.traceorg.redis.client;

import java.util.HashMap;
import java.util.HashSet;

public class TraceOrgRedisClient
{
    public TraceOrgRedisClient(String host, int port)
    {
    }

    public boolean init()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }

    public String getSeverityName(short severityId)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public String getMonitorName(int monitorId)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public HashSet<Integer> getMonitors(String ipAddress)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void updateMACAddresses(HashMap<String, String> macAddresses)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public HashMap<String, String> getVendors()
    {
        throw new UnsupportedOperationException("skeleton");
    }
}
