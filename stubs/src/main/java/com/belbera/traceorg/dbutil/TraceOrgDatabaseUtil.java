/*
 * Stand-in for the monitoring platform's database utility (the platform is not part of this project): one JDBC
 * connection through the MariaDB driver (dbType 1, MySQL/MariaDB), queries returned as one map a row, keyed by the
 * upper-case underlying column name (SHOW DATABASES gives SCHEMA_NAME, SHOW TABLE STATUS gives TABLE_NAME, DATA_LENGTH...).
 */
package com.belbera.traceorg.dbutil;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class TraceOrgDatabaseUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgDatabaseUtil.class, "Database Util");

    public static final short DB_TYPE_MYSQL = 1;

    private final String host;

    private final int port;

    private final String databaseName;

    private final String user;

    private final String password;

    private final short dbType;

    private final int timeout;

    private Connection connection;

    /* timeout is in seconds; 0 or less leaves the driver's defaults. */
    public TraceOrgDatabaseUtil(String host, int port, String databaseName, String user, String password, short dbType, int timeout)
    {
        this.host = host;

        this.port = port;

        this.databaseName = databaseName;

        this.user = user;

        this.password = password;

        this.dbType = dbType;

        this.timeout = timeout;
    }

    public boolean init()
    {
        if (dbType != DB_TYPE_MYSQL)
        {
            _logger.warn("unsupported database type " + dbType);

            return false;
        }

        Properties properties = new Properties();

        properties.setProperty("user", user == null ? "" : user);

        properties.setProperty("password", password == null ? "" : password);

        if (timeout > 0)
        {
            properties.setProperty("connectTimeout", String.valueOf(timeout * 1000L));

            properties.setProperty("socketTimeout", String.valueOf(timeout * 1000L));
        }

        String url = "jdbc:mariadb://" + host + ":" + port + "/" + (databaseName == null ? "" : databaseName);

        try
        {
            connection = DriverManager.getConnection(url, properties);

            return true;
        }
        catch (Exception exception)
        {
            _logger.warn("failed to connect to " + host + ":" + port + ": " + exception.getMessage());

            connection = null;

            return false;
        }
    }

    /* Returns the rows (SQL NULL as null), or null when not connected or the query failed. */
    public List<HashMap<String, Object>> executeDatabaseQuery(String query)
    {
        if (connection == null)
        {
            _logger.warn("not connected");

            return null;
        }

        try (Statement statement = connection.createStatement())
        {
            if (timeout > 0)
            {
                statement.setQueryTimeout(timeout);
            }

            ResultSet resultSet = statement.executeQuery(query);

            ResultSetMetaData metaData = resultSet.getMetaData();

            List<HashMap<String, Object>> rows = new ArrayList<>();

            while (resultSet.next())
            {
                HashMap<String, Object> row = new HashMap<>();

                for (int column = 1; column <= metaData.getColumnCount(); column++)
                {
                    String name = metaData.getColumnName(column);

                    if (name == null || name.isEmpty())
                    {
                        name = metaData.getColumnLabel(column);
                    }

                    row.put(name.toUpperCase(Locale.ROOT), resultSet.getObject(column));
                }

                rows.add(row);
            }

            return rows;
        }
        catch (Exception exception)
        {
            _logger.warn("query failed [" + query + "]: " + exception.getMessage());

            return null;
        }
    }

    public void destroy()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception exception)
            {
                _logger.warn("failed to close the connection: " + exception.getMessage());
            }

            connection = null;
        }
    }
}
