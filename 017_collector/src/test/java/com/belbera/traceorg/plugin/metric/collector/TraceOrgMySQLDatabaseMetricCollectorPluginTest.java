/*
 * Tests the MySQL plugin against a live local server. Discover without a database name lists
 * databases, discover with a name checks only that one, and collect with table monitoring reports
 * figures for each table. The expected collect values are not fixed in the test: serverFigures
 * reads them from information_schema over a separate JDBC connection, so the checks follow
 * whatever the server reports. Failure cases use a wrong password, a port just freed by a
 * ServerSocket and an unknown database name. Each one must give Status 4 and a specific error-code
 * text.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Needs the local MariaDB with the account traceorg/traceorg and the databases traceorg_shop and traceorg_hr (.ci/run). */
class TraceOrgMySQLDatabaseMetricCollectorPluginTest
{
    private static final String HOST = "127.0.0.1";

    private static final int PORT = 3306;

    private static final String USER = "traceorg";

    private static final String PASSWORD = "traceorg";

    /* Index count of each test table, as .ci/run creates them. */
    private static final Map<String, Integer> INDEXES = Map.of("customer", 2, "orders", 2, "employee", 1);

    private final TraceOrgMySQLDatabaseMetricCollectorPlugin plugin = new TraceOrgMySQLDatabaseMetricCollectorPlugin();

    /**
     * Puts the connection settings under plugin-context and a collect timeout of 10 at the top
     * level. database-name is always traceorg_shop. The tests pass null to make discover list
     * every database, and pass a name so discover checks just that one; mysql-database is added
     * only for a non-null name.
     */
    private static HashMap<String, Object> context(int port, String password, String database)
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("host", HOST);
        pluginContext.put("port", port);
        pluginContext.put("username", USER);
        pluginContext.put("password", password);
        pluginContext.put("database-name", "traceorg_shop");

        if (database != null)
        {
            pluginContext.put("mysql-database", database);
        }

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        context.put("metric-collect-timeout", 10);

        return context;
    }

    @Test
    void discoverListsDatabasesOrReportsLoginAndPortErrors() throws Exception
    {
        plugin.init(context(PORT, PASSWORD, null));

        HashMap<String, Object> result = plugin.discover(context(PORT, PASSWORD, null));

        // Node strings here put a space before each colon ("host :"), unlike the "host:" form of
        // the other collectors' nodes.
        String node = "host :" + TraceOrgSDKUtil.resolveHost(HOST) + ", ip :" + HOST + ", mysql-database :";

        assertEquals("success", result.get("status"));
        assertEquals((short) 1, result.get("Status"));
        // Uses containsAll rather than equality, since the server may hold other databases as
        // well.
        assertTrue(((List<?>) result.get("result")).containsAll(List.of(node + "traceorg_shop", node + "traceorg_hr")));

        result = plugin.discover(context(PORT, "wrong", null));

        assertNull(result.get("result"));
        assertEquals("Invalid Credentials [" + HOST + "]", result.get("error-code"));
        assertEquals((short) 4, result.get("Status"));

        int closedPort;

        // Binding port 0 makes the system pick a free port, and closing the socket straight away
        // leaves a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }

        result = plugin.discover(context(closedPort, PASSWORD, null));

        assertEquals((short) 4, result.get("Status"));
        assertEquals("Port [" + closedPort + "] not available on [" + HOST + "]", result.get("error-code"));
    }

    @Test
    void discoverOfANamedDatabaseFindsItOrReportsItMissing() throws Exception
    {
        // Calls discover without init and with a database name, so only that database is looked
        // up.
        HashMap<String, Object> result = plugin.discover(context(PORT, PASSWORD, "traceorg_hr"));

        assertEquals((short) 1, result.get("Status"));
        assertNull(result.get("error-code"));

        result = plugin.discover(context(PORT, PASSWORD, "traceorg_none"));

        assertEquals((short) 4, result.get("Status"));
        assertEquals("Database : traceorg_none was not found on " + HOST + " using user " + USER, result.get("error-code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void collectGivesSizesTablesRowsAndIndexesOfBothDatabases() throws Exception
    {
        // Each database gets its own context and its own init; table-monitoring "yes" is what
        // makes collect fill the Tables list.
        for (String database : List.of("traceorg_shop", "traceorg_hr"))
        {
            HashMap<String, Object> context = context(PORT, PASSWORD, database);

            ((HashMap<String, Object>) context.get("plugin-context")).put("table-monitoring", "yes");

            plugin.init(context);

            HashMap<String, Object> metrics = plugin.collect(context);

            Map<String, Map<String, Long>> expected = serverFigures(database);

            assertEquals(database, metrics.get("Database Name"));
            assertEquals(expected.size(), metrics.get("Database Tables"));
            // The database size is the sum of DATA_LENGTH only, without index length; for example,
            // two tables of 16384 data bytes each give 32768.
            assertEquals(expected.values().stream().mapToLong(table -> table.get("DATA_LENGTH")).sum(), number(metrics.get("Database Size (Bytes)")));

            List<HashMap<String, Object>> tables = (List<HashMap<String, Object>>) metrics.get("Tables");

            assertEquals(expected.size(), tables.size());

            for (HashMap<String, Object> table : tables)
            {
                // Rows are matched to server figures by table name, so the order of the Tables
                // list does not matter.
                Map<String, Long> figures = expected.get(table.get("Table").toString());

                assertEquals(figures.get("DATA_LENGTH"), number(table.get("Table Data (Bytes)")));
                assertEquals(figures.get("INDEX_LENGTH"), number(table.get("Table Index Length (Bytes)")));
                assertEquals(figures.get("DATA_FREE"), number(table.get("Table Free Data (Bytes)")));
                // Table size is data plus index: 16384 data bytes and 32768 index bytes give
                // 49152.
                assertEquals(figures.get("DATA_LENGTH") + figures.get("INDEX_LENGTH"), number(table.get("Table Size (Bytes)")));
                assertEquals(figures.get("TABLE_ROWS"), number(table.get("Table Rows")));
                // Compared with FLOOR(AVG(CARDINALITY)) over the table's index rows; a table with
                // no index rows gets SQL NULL, which the JDBC getLong call reads as 0.
                assertEquals(figures.get("CARDINALITY"), number(table.get("Table Cardinality")));
                assertEquals(INDEXES.get(table.get("Table").toString()), table.get("Table Indices"));
                assertEquals(database.equals("traceorg_hr") ? "MyISAM" : "InnoDB", table.get("Table Engine"));
            }
        }
    }

    private static long number(Object value)
    {
        // Metrics may arrive as Integer, Long or another Number; reading each as a long lets them
        // compare equal to the Long values from serverFigures.
        return ((Number) value).longValue();
    }

    /* The server's own figures of each table, read here straight from information_schema. */
    private static Map<String, Map<String, Long>> serverFigures(String database) throws Exception
    {
        // Maps each table name to its five figures, keyed by the column names used in the query.
        Map<String, Map<String, Long>> figures = new HashMap<>();

        // The URL names no default schema; the query filters by TABLE_SCHEMA instead.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/", USER, PASSWORD))
        {
            PreparedStatement statement = connection.prepareStatement("SELECT t.TABLE_NAME, t.DATA_LENGTH, t.INDEX_LENGTH, t.DATA_FREE, t.TABLE_ROWS,"
                    + " (SELECT FLOOR(AVG(s.CARDINALITY)) FROM information_schema.STATISTICS s WHERE s.TABLE_SCHEMA = t.TABLE_SCHEMA AND s.TABLE_NAME = t.TABLE_NAME)"
                    + " AS CARDINALITY FROM information_schema.TABLES t WHERE t.TABLE_SCHEMA = ?");

            statement.setString(1, database);

            ResultSet resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                Map<String, Long> table = new HashMap<>();

                for (String column : List.of("DATA_LENGTH", "INDEX_LENGTH", "DATA_FREE", "TABLE_ROWS", "CARDINALITY"))
                {
                    // JDBC getLong returns 0 for SQL NULL, so a NULL DATA_FREE or TABLE_ROWS shows
                    // up as 0.
                    table.put(column, resultSet.getLong(column));
                }

                figures.put(resultSet.getString("TABLE_NAME"), table);
            }
        }

        return figures;
    }
}
