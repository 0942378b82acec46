/* SKELETON: to be written (stand-in for the platform's database utility, on JDBC). */
package com.belbera.traceorg.dbutil;

import java.util.HashMap;
import java.util.List;

public class TraceOrgDatabaseUtil
{
    public TraceOrgDatabaseUtil(String host, int port, String databaseName, String user, String password, short dbType, int timeout)
    {
    }

    public boolean init()
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public List<HashMap<String, Object>> executeDatabaseQuery(String query)
    {
        throw new UnsupportedOperationException("skeleton");
    }

    public void destroy()
    {
    }
}
