/*
 * Implements a MySQL plugin with two jobs. discover checks that a server can be reached and that
 * login works, then either confirms that one named schema exists or lists every schema as a node
 * string. collect gathers size and per-table statistics for one schema. Both read connection
 * settings from the nested "plugin-context" map, open a TraceOrgDatabaseUtil connection for that
 * call alone and destroy it in a finally block, so no connection is shared between calls. Query
 * templates carry an "@@@" marker that is swapped for an escaped schema name. testDiscover and
 * testCollect return sample data in the same shape without contacting a server.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.dbutil.TraceOrgDatabaseUtil;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TraceOrgMySQLDatabaseMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin {

    /**
     * One logger shared by every instance, created in the static block below.
     */
    private static final TraceOrgLogger _logger;

    /**
     * Keys read from the "plugin-context" map. discover and collect both require all of them
     * before they build a connection.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String DATABASE_NAME = "database-name";

    /**
     * Query templates in which "@@@" is replaced with a schema name. The backtick template needs
     * the identifier-escaped form; the quoted ones need the literal-escaped form.
     */
    private static final String MYSQL_SHOW_DATABASES_QUERY;
    private static final String MYSQL_GET_DATABASE_QUERY;
    private static final String MYSQL_SHOW_TABLE_STATUS_QUERY;
    private static final String MYSQL_GET_ROW_COUNT_QUERY;
    private static final String MYSQL_SHOW_INDEX_COUNT_QUERY;

    static {
        // Set before the queries because the static block runs once when the class loads, before
        // any method can log.
        _logger = new TraceOrgLogger(TraceOrgMySQLDatabaseMetricCollectorPlugin.class, "MySQL Database Metric Collector");

        MYSQL_SHOW_DATABASES_QUERY = "SHOW DATABASES";
        MYSQL_GET_DATABASE_QUERY = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '@@@'";
        MYSQL_SHOW_TABLE_STATUS_QUERY = "SHOW TABLE STATUS FROM `@@@`";
        MYSQL_GET_ROW_COUNT_QUERY = "SELECT TABLE_NAME, TABLE_ROWS FROM `information_schema`.`tables` WHERE `table_schema` = '@@@'";
        MYSQL_SHOW_INDEX_COUNT_QUERY = "SELECT DISTINCT TABLE_NAME, INDEX_NAME, CARDINALITY FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = '@@@'";
    }
    /**
     * No per-plugin state is kept, so init has nothing to prepare; each discover and collect call
     * builds its own connection.
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {

    }

    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();

        // Status starts at 0 and stays there when context, plugin-context or a required setting is
        // missing, because those branches only log.
        result.put("Status", (short) 0);
        TraceOrgDatabaseUtil service = null;
        String host = null;
        boolean status = true;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

                if (null != pluginContext) {
                    _logger.debug("MySQL Database discovery request started :");

                    boolean isHostFound = pluginContext.containsKey(HOST) && null != pluginContext.get(HOST)
                            && !"".equalsIgnoreCase(pluginContext.get(HOST).toString().trim());
                    // A port that is absent counts as missing, and so does port 0. A non-numeric
                    // or null port value throws here instead, and the catch block below turns that
                    // into an error-code.
                    boolean isPortFound = pluginContext.containsKey(PORT)
                            && 0 != Integer.parseInt(pluginContext.get(PORT).toString().trim());
                    boolean isUsernameFound = pluginContext.containsKey(USERNAME) && null != pluginContext.get(USERNAME)
                            && !"".equalsIgnoreCase(pluginContext.get(USERNAME).toString().trim());
                    // The password is only checked for null, so an empty password is accepted.
                    boolean isPasswordFound = pluginContext.containsKey(PASSWORD) && null != pluginContext.get(PASSWORD);
                    boolean isDatabaseFound = pluginContext.containsKey(DATABASE_NAME) && null != pluginContext.get(DATABASE_NAME)
                            && !"".equalsIgnoreCase(pluginContext.get(DATABASE_NAME).toString().trim());

                    if (isHostFound && isPortFound && isUsernameFound && isPasswordFound && isDatabaseFound) {
                        host = pluginContext.get(HOST).toString().trim();
                        int port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get(PORT).toString().trim());

                        // The check compares against exactly "yes", with case. When the flag is
                        // absent, status keeps its initial true and the flow goes straight to the
                        // port test.
                        if (null != context.get("ping-check-required")
                                && context.get("ping-check-required").equals("yes")){

                            // "nmap-ping" picks the nmap-based reachability test. Any other value
                            // falls back to the plain host test.
                            if (null != context.get("nmap-ping")
                                    && context.get("nmap-ping").equals("yes")){
                                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                            }
                            else {
                                status = TraceOrgNetworkUtil.isHostReachable(host);
                            }

                        }

                        // The port test runs only after the ping step passed or was skipped. A
                        // failed ping goes to the "Ping Failed" branch further down.
                        if (status){
                            status = TraceOrgNetworkUtil.isPortReachable(host, port);
                            if (status){
                                // Status becomes 1 as soon as the port answers, before any login.
                                // A credential failure later in this path sets it back to 4
                                // together with an "Invalid Credentials" error-code.
                                result.put("Status", (short) 1);

                                String databaseName = pluginContext.get(DATABASE_NAME).toString().trim();

                                // The timeout comes from the outer context, not from
                                // plugin-context.
                                service = new TraceOrgDatabaseUtil(host, port,databaseName,
                                        pluginContext.get(USERNAME).toString().trim(),
                                        pluginContext.get(PASSWORD).toString().trim(),
                                        (short) 1,TraceOrgSDKUtil.getIntegerValue(context.get("metric-collect-timeout")));

                                // A false return from init is reported as a credentials failure,
                                // and Status drops back to 4.
                                if (service.init()) {
                                    _logger.debug(String.format("MySQL Database service init success. for host %s on port %s", host, port));

                                    // When a specific schema is given, discovery only confirms
                                    // that it exists. Without one, it lists every schema the user
                                    // can see.
                                    if (pluginContext.containsKey("mysql-database")) {
                                        if (null != pluginContext.get("mysql-database")
                                                && !"".equals(pluginContext.get("mysql-database").toString().trim())) {

                                            String database = pluginContext.get("mysql-database").toString().trim();

                                            // the name goes into a quoted string literal, so quotes and backslashes are escaped
                                            List<HashMap<String, Object>> rows = service.executeDatabaseQuery(MYSQL_GET_DATABASE_QUERY.replace("@@@",
                                                    database.replace("\\", "\\\\").replace("'", "''")));

                                            // An empty or null result means the schema lookup
                                            // found nothing, so the "not found" error-code is set
                                            // with Status 4.
                                            if (null != rows && 0 < rows.size()) {
                                                for (HashMap<String, Object> row : rows) {
                                                    // The match ignores case and trims the returned
                                                    // name, so a row for "Sales" confirms a requested
                                                    // "sales".
                                                    if (row.containsKey("SCHEMA_NAME") && null != row.get("SCHEMA_NAME")
                                                            && !"".equals(row.get("SCHEMA_NAME"))
                                                            && database.equalsIgnoreCase(row.get("SCHEMA_NAME").toString().trim())) {
                                                        result.put("Status", (short) 1);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                result.put("Status", (short) 4);
                                                result.put("error-code", String.format("Database : " + database + " was not found on %s using user %s",
                                                        host, pluginContext.get(USERNAME).toString().trim()));
                                            }
                                        } else {
                                            _logger.warn("database is null or empty string");
                                        }
                                    } else {
                                        // Each entry is a formatted node string built by
                                        // getMySQLDatabases. A null return means no schemas were
                                        // listed.
                                        List<String> discoveredNodes = getMySQLDatabases(service, host);

                                        if (null != discoveredNodes && 0 < discoveredNodes.size()) {
                                            // The lowercase "status" key is separate from the
                                            // numeric "Status" key, and both are set on success.
                                            result.put("result", discoveredNodes);
                                            result.put("status", "success");
                                            result.put("Status", (short) 1);
                                        } else {
                                            _logger.warn(String.format("failed discover databases using user %s",
                                                    pluginContext.get(USERNAME).toString().trim()));
                                            // Listing no schemas is treated as a failure, but no
                                            // error-code is added here.
                                            result.put("Status", (short) 4);
                                        }
                                    }
                                } else {
                                    _logger.warn(String.format("failed to connect to MySQL Database database on host %s on port %s", host, port));
                                    result.put("error-code", String.format("Invalid Credentials [%s]", host));
                                    result.put("Status", (short) 4);
                                }
                            }
                            else {
                                _logger.warn(String.format("failed to connect to MySQL Database database on host %s on port %s", host, port));
                                // For example, port 3306 on host db1 gives "Port [3306] not
                                // available on [db1]".
                                result.put("error-code", String.format("Port [%s] not available on [%s]",port,host));
                                result.put("Status", (short) 4);
                            }
                        }

                        else {
                            // Reached only when the optional ping check ran and failed.
                            result.put("error-code", String.format("Ping Failed [%s]", host));
                            result.put("Status", (short) 4);
                        }
                    } else {
                        _logger.warn("Host, Port, UserName, Password and / or Database Not found.");
                    }
                } else {
                    _logger.warn("pluginContext is null.");
                }
            } else {
                _logger.warn("context is null.");
            }
        } catch (Exception exception) {
            _logger.error(exception);

            // The exception message travels in its own key, next to a generic error-code that
            // names the host, which may still be null if the failure came before the host was
            // read.
            result.put("error-exception", exception.getMessage());
            result.put("error-code", "Failed to connect  MySQL Database " + host);

            _logger.warn("failed to discover MySQL Database " + host);
        } finally {
            // Runs on every path once a service exists, including a failed init and an exception,
            // so the connection is always released.
            if (null != service) {
                service.destroy();
            }
        }
        // host is null here when validation failed before it was read.
        _logger.debug(String.format("MySQL Database discovery result %s of %s ", result.toString(), host));
        return result;
    }

    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // metrics stays null on every failure path, so callers get null with no error details; the
        // reason only appears in the log.
        HashMap<String, Object> metrics = null;
        TraceOrgDatabaseUtil service = null;
        String host = null;
        boolean isTableMonitoringEnabled = false;
        try {
            if (null != context) {
                HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

                if (null != pluginContext) {
                    _logger.debug("MySQL Server metric collection request started :");

                    boolean isHostFound = pluginContext.containsKey(HOST) && null != pluginContext.get(HOST)
                            && !"".equalsIgnoreCase(pluginContext.get(HOST).toString().trim());
                    boolean isPortFound = pluginContext.containsKey(PORT)
                            && 0 != Integer.parseInt(pluginContext.get(PORT).toString().trim());
                    boolean isUsernameFound = pluginContext.containsKey(USERNAME) && null != pluginContext.get(USERNAME)
                            && !"".equalsIgnoreCase(pluginContext.get(USERNAME).toString().trim());
                    boolean isPasswordFound = pluginContext.containsKey(PASSWORD) && null != pluginContext.get(PASSWORD);
                    boolean isDatabaseFound = pluginContext.containsKey(DATABASE_NAME) && null != pluginContext.get(DATABASE_NAME)
                            && !"".equalsIgnoreCase(pluginContext.get(DATABASE_NAME).toString().trim());

                    if (isHostFound && isPortFound && isUsernameFound && isPasswordFound && isDatabaseFound) {
                        host = pluginContext.get(HOST).toString().trim();
                        // getIntegerValue is applied after Integer.parseInt has already accepted
                        // the same text in the port check above.
                        int port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get(PORT).toString().trim());

                        String databaseName = pluginContext.get(DATABASE_NAME).toString().trim();

                        service = new TraceOrgDatabaseUtil(host, port,databaseName,
                                pluginContext.get(USERNAME).toString().trim(),
                                pluginContext.get(PASSWORD).toString().trim(),
                                (short) 1,TraceOrgSDKUtil.getIntegerValue(context.get("metric-collect-timeout")));

                        // Unlike discover, collect does no ping or port test; a failed init only
                        // logs, and the method returns null.
                        if (service.init()) {
                            // The schema to measure comes from "mysql-database", which can differ
                            // from the DATABASE_NAME used to connect.
                            String database = pluginContext.get("mysql-database").toString().trim();

                            // Table monitoring is on only for the value "yes", ignoring case and
                            // surrounding spaces. Any other value keeps the per-table queries from
                            // running.
                            if (pluginContext.containsKey("table-monitoring")
                                    && "yes".equalsIgnoreCase(pluginContext.get("table-monitoring").toString().trim())) {
                                isTableMonitoringEnabled = true;
                            }

                            // The user name is passed only so the helper can log it.
                            metrics = getMySQLDatabasePerformanceMetrics(service, database,
                                    pluginContext.get(USERNAME).toString().trim(), isTableMonitoringEnabled);

                            if (null != metrics && !metrics.isEmpty()) {
                                _logger.debug(String.format("MySQL Server metric collection details %s of %s:%s", metrics.toString(), host, port));
                            }
                        } else {
                            _logger.warn(String.format("service init failed. for host %s on port %s", host, port));
                        }
                    } else {
                        _logger.warn("Host, Port, UserName, Password and / or Database Not found.");
                    }
                } else {
                    _logger.warn("pluginContext is null.");
                }
            } else {
                _logger.warn("context is null.");
            }
        } catch (Exception exception) {
            _logger.error(exception);
            _logger.warn("failed to collect metric of MySQL Database " + host);
        } finally {
            if (null != service) {
                service.destroy();
            }
        }
        return metrics;
    }

    /**
     * Builds database totals from SHOW TABLE STATUS. When table monitoring is on, it also builds
     * one map per table and enriches those maps with row counts and index statistics from
     * information_schema. It returns null when the status query yields no rows. Otherwise it
     * returns at least "Database Size (Bytes)", "Database Name" and "Database Tables", plus
     * "Tables" when per-table maps exist.
     */
    private HashMap<String, Object> getMySQLDatabasePerformanceMetrics(TraceOrgDatabaseUtil service, String database, String user, boolean isTableMonitoringEnabled) throws Exception {

        // escaped forms of the name for a backtick-quoted identifier and for a quoted string literal
        String databaseIdentifier = database.replace("`", "``");
        String databaseLiteral = database.replace("\\", "\\\\").replace("'", "''");

        // For example, a schema named my`db gives SHOW TABLE STATUS FROM `my``db`, so the embedded
        // backtick stays inside the identifier.
        List<HashMap<String, Object>> resultList = service.executeDatabaseQuery(MYSQL_SHOW_TABLE_STATUS_QUERY.replace("@@@", databaseIdentifier));
        HashMap<String, Object> metrics = null;
        HashMap<String, Object> table = null;
        List<HashMap<String, Object>> tables = null;

        if (null != resultList && !resultList.isEmpty()) {

            metrics = new HashMap<>();
            if (isTableMonitoringEnabled) {
                // The list is created only when table monitoring is on. Later code relies on it
                // being null otherwise.
                tables = new ArrayList<>(resultList.size());
            }
            // Summed as a double across tables and converted to a long once at the end.
            double databaseSize = 0;

            for (HashMap<String, Object> result : resultList) {
                if (isTableMonitoringEnabled) {
                    table = new HashMap<>();
                }

                if (result.containsKey("DATA_LENGTH") && null != result.get("DATA_LENGTH") && !"".equals(result.get("DATA_LENGTH"))) {
                    // The database size counts only data bytes; index bytes are not added. For
                    // example, tables with DATA_LENGTH 16384 and 49152 give a Database Size of
                    // 65536.
                    databaseSize = databaseSize + TraceOrgSDKUtil.getDoubleValue(result.get("DATA_LENGTH").toString().trim());

                    if (isTableMonitoringEnabled) {
                        table.put("Table Data (Bytes)",TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(result.get("DATA_LENGTH").toString().trim())));
                    }
                }

                if (isTableMonitoringEnabled) {
                    if (result.containsKey("TABLE_NAME") && null != result.get("TABLE_NAME")
                            && !"".equals(result.get("TABLE_NAME"))) {
                        table.put("Table",TraceOrgSDKUtil.getStringValue(result.get("TABLE_NAME")).trim());
                    }

                    if (result.containsKey("INDEX_LENGTH") && null != result.get("INDEX_LENGTH")
                            && !"".equals(result.get("INDEX_LENGTH"))) {
                        table.put("Table Index Length (Bytes)",TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(result.get("INDEX_LENGTH").toString().trim())));
                    }

                    if (result.containsKey("DATA_FREE") && null != result.get("DATA_FREE") && !"".equals(result.get("DATA_FREE"))) {
                        table.put("Table Free Data (Bytes)",TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getLongValue(result.get("DATA_FREE").toString().trim())));
                    }

                    if (result.containsKey("ENGINE") && null != result.get("ENGINE") && !"".equals(result.get("ENGINE"))) {
                        table.put("Table Engine", result.get("ENGINE").toString().trim());
                    }

                    // Table size is set only when both data and index lengths were present. For
                    // example, data 16384 plus index 32768 gives 49152.
                    if (0 < table.size()) {
                        if (table.containsKey("Table Data (Bytes)") && table.containsKey("Table Index Length (Bytes)")) {
                            table.put("Table Size (Bytes)",
                                    TraceOrgSDKUtil.getLongValue((TraceOrgSDKUtil.getLongValue(table.get("Table Data (Bytes)").toString().trim())
                                            + TraceOrgSDKUtil.getLongValue(table.get("Table Index Length (Bytes)").toString().trim()))));
                        }
                    }

                    // A row that filled no fields adds no map, so the list can hold fewer entries
                    // than there are tables.
                    if (0 < table.size()) {
                        tables.add(table);
                    }
                }
            }

            metrics.put("Database Size (Bytes)",TraceOrgSDKUtil.convertToLongValue(databaseSize));
            metrics.put("Database Name", database);
            // Counts every status row, including rows whose table map was skipped for being empty.
            metrics.put("Database Tables", resultList.size());
        } else {
            _logger.debug(String.format("No Table Status found for Database %s for user %s", database, user));
        }

        // All per-table enrichment needs at least one table map, so both information_schema
        // queries are skipped when the list is empty.
        if (isTableMonitoringEnabled) {
            if (null != tables && !tables.isEmpty()) {
                resultList = service.executeDatabaseQuery(MYSQL_GET_ROW_COUNT_QUERY.replace("@@@", databaseLiteral));

                if (null != resultList && !resultList.isEmpty()) {

                    for (HashMap<String, Object> result : resultList) {

                        // isTableFound makes sure that only the first case-insensitive name match
                        // receives the row count, even if two maps carry names that differ only in
                        // case.
                        boolean isTableFound = false;
                        for (HashMap<String, Object> tableDetails : tables) {
                            if (tableDetails.containsKey("Table") && !isTableFound
                                    && null != tableDetails.get("Table")
                                    && !"".equals(tableDetails.get("Table").toString().trim())) {
                                if (result.get("TABLE_NAME").toString().trim()
                                        .equalsIgnoreCase(tableDetails.get("Table").toString().trim())) {
                                    // A missing, empty or "null" TABLE_ROWS value is stored as 0,
                                    // so every matched table gets a "Table Rows" entry.
                                    if (null != result.get("TABLE_ROWS")
                                            && !"".equals(result.get("TABLE_ROWS").toString().trim())
                                            && !"null".equalsIgnoreCase(result.get("TABLE_ROWS").toString().trim())) {
                                        tableDetails.put("Table Rows", TraceOrgSDKUtil.getLongValue(result.get("TABLE_ROWS").toString().trim()));
                                    } else {
                                        tableDetails.put("Table Rows", 0);
                                    }
                                    isTableFound = true;
                                }
                            }
                        }
                    }
                }

                // This query runs even if the row-count query returned nothing. Tables get no
                // cardinality or index entries only when this query itself is empty.
                resultList = service.executeDatabaseQuery(MYSQL_SHOW_INDEX_COUNT_QUERY.replace("@@@", databaseLiteral));

                if (null != resultList && !resultList.isEmpty()) {
                    // Each table is compared against every statistics row, so the work grows with
                    // tables times rows.
                    String tableName = null;
                    for (HashMap<String, Object> tableDetails : tables) {
                        if (tableDetails.containsKey("Table")) {
                            tableName = tableDetails.get("Table").toString().trim();

                            long cardinalityDetail = 0;
                            int numberOfIndexes = 0;

                            for (HashMap<String, Object> result : resultList) {
                                // Because the query uses DISTINCT on table, index and cardinality
                                // together, each distinct combination counts once toward
                                // numberOfIndexes.
                                if (result.containsKey("TABLE_NAME") && tableName.equalsIgnoreCase(result.get("TABLE_NAME").toString().trim())) {
                                    if (null != result.get("CARDINALITY")
                                            && !"".equals(result.get("CARDINALITY").toString().trim())
                                            && !"null".equalsIgnoreCase(result.get("CARDINALITY").toString().trim())) {
                                        // A null or empty CARDINALITY adds nothing to the sum, but
                                        // the row still counts toward numberOfIndexes on the next
                                        // line.
                                        cardinalityDetail = cardinalityDetail + TraceOrgSDKUtil.getLongValue(result.get("CARDINALITY").toString().trim());
                                    }
                                    numberOfIndexes = numberOfIndexes + 1;
                                }
                            }

                            if (0 != numberOfIndexes) {
                                // The result is an average using long integer division. For
                                // example, cardinalities 10 and 25 over two rows give 35 / 2 = 17.
                                tableDetails.put("Table Cardinality",TraceOrgSDKUtil.convertToLongValue(cardinalityDetail / numberOfIndexes));
                            } else {
                                tableDetails.put("Table Cardinality", 0);
                            }

                            tableDetails.put("Table Indices", numberOfIndexes);
                        }
                    }
                }
            } else {
                _logger.debug("tables is null or empty");
            }
        }

        // metrics is null only when the status query was empty, because the success branch always
        // adds three keys.
        if (null == metrics || 0 >= metrics.size()) {
            metrics = null;
        } else {
            // "Tables" is attached only when table monitoring produced at least one table map.
            if (isTableMonitoringEnabled && null != tables && !tables.isEmpty()) {
                metrics.put("Tables", tables);
            }
        }
        return metrics;
    }

    /**
     * The plugin holds nothing between calls, because each connection is closed in the finally
     * block of the call that opened it.
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception{

    }

    private List<String> getMySQLDatabases(TraceOrgDatabaseUtil service, String host) throws Exception{
        List<String> discoveredNodes = null;
        List<HashMap<String, Object>> rows = service.executeDatabaseQuery(MYSQL_SHOW_DATABASES_QUERY);

        if (null != rows && 0 < rows.size()) {
            discoveredNodes = new ArrayList<>();

            // The host is resolved once before the loop and reused for every schema row.
            String hostValue = TraceOrgSDKUtil.resolveHost(host);
            String ipValue = TraceOrgSDKUtil.resolveIp(host);

            for (HashMap<String, Object> row : rows) {
                if (row.containsKey("SCHEMA_NAME") && null != row.get("SCHEMA_NAME")
                        && !"".equals(row.get("SCHEMA_NAME"))) {
                    discoveredNodes.add("host" + " :" + hostValue + ", " + "ip" + " :" + ipValue + ", "
                            + "mysql-database" + " :" + row.get("SCHEMA_NAME").toString().trim());
                }
            }
        }

        // An empty list is returned as null, which discover checks for.
        if (null != discoveredNodes && 0 < discoveredNodes.size()) {
            return discoveredNodes;
        } else {
            return null;
        }
    }

    /**
     * Returns one sample node for the configured host without connecting. It uses the compact
     * "host:x,ip:y" format, which has no spaces and no schema part.
     */
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();

        HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
        // The "host" key is read here without the presence checks that discover makes.
        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
        result.put("status", "success");
        List<String> nodes = new ArrayList<>();
        nodes.add("host" + ":" + TraceOrgSDKUtil.resolveHost(host) + "," + "ip" + ":" + TraceOrgSDKUtil.resolveIp(host));
        result.put("result", nodes);
        return result;
    }

    /**
     * Produces sample metrics with the same keys that getMySQLDatabasePerformanceMetrics returns.
     * Values vary from call to call because a fresh Random is used.
     */
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> metricDetails = new HashMap<>();

        Random random = new Random();
        // For example, nextInt(50) + 500 gives a value from 500 through 549.
        metricDetails.put("Database Size (Bytes)", random.nextInt(50) + 500);
        metricDetails.put("Database Name", "DATABASE");
        metricDetails.put("Database Tables", 4);
        metricDetails.put("Tables", tablesDetails(random));

        return metricDetails;
    }

    /**
     * Builds four sample table maps. Each array supplies entry i to the map for table[i].
     */
    private List<HashMap<String, Object>> tablesDetails(Random random){
        List<HashMap<String, Object>> tableDetails = new ArrayList<>();

        // The loop takes its bound from tableData.length, so every array here must hold at least
        // four values.
        int[] tableData = new int[]{random.nextInt(100) + 50, random.nextInt(150) +100, random.nextInt(200) +150, random.nextInt(50)+1000};
        int[] tableIndex = new int[]{random.nextInt(10) + 50, random.nextInt(15) + 100, random.nextInt(20) + 150, random.nextInt(5)+1000};
        int[] freeData = new int[]{random.nextInt(10) + 50, random.nextInt(100) + 50, random.nextInt(200) + 10, random.nextInt(50) + 20};
        int[] tableSize = new int[]{random.nextInt(50) + 50, random.nextInt(40) + 100, random.nextInt(60) + 50, random.nextInt(100) + 100};
        int[] tableRow = new int[]{random.nextInt(15) + 150, random.nextInt(15) + 110, random.nextInt(10) + 50, random.nextInt(5) + 100};
        int[] tableCardinality = new int[]{random.nextInt(15) + 100, random.nextInt(20) + 150, random.nextInt(15) + 50, random.nextInt(15) + 10};
        int[] tableIndices = new int[]{random.nextInt(5) + 50, random.nextInt(10) + 100, random.nextInt(30) + 50, random.nextInt(50) + 100};
        String[] table = new String[]{"information_schema", "performance_schema", "mysql", "test"};

        for (int index = 0; index < tableData.length; index++) {
            HashMap<String, Object> metric = new HashMap<>();
            metric.put("Table", table[index]);
            metric.put("Table Data (Bytes)", tableData[index]);
            metric.put("Table Index Length (Bytes)", tableIndex[index]);
            metric.put("Table Free Data (Bytes)", freeData[index]);
            metric.put("Table Engine", "");
            // Sample table size is drawn from its own range and not computed from data plus index,
            // unlike real collection.
            metric.put("Table Size (Bytes)", tableSize[index]);
            metric.put("Table Rows", tableRow[index]);
            metric.put("Table Cardinality", tableCardinality[index]);
            metric.put("Table Indices", tableIndices[index]);
            tableDetails.add(metric);
        }

        return tableDetails;
    }

}
