/*
 * Finds and measures one named process on a remote Linux host for a monitoring plugin framework.
 * discover first checks that the host answers a ping (through nmap or a plain check) and that the
 * port is open, then passes the whole context to a Python engine and unpacks the serialized result
 * it returns. collect builds an SSH session from the "plugin-context" map, counts CPU cores, and
 * has getProcessDetails walk the pgrep matches until one command line fits, reading user, PID,
 * threads, CPU, memory and disk I/O from shell commands; the session is destroyed in a finally
 * block. parse copies a finished result map and adds uptime text and password expiry days. Result
 * maps carry a short "Status": 0 at the start, 1 for success, 4 for failure.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.sshutil.TraceOrgSSHUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceOrgLinuxProcessMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {

    /**
     * Shared by every method; the methods that catch exceptions log them here and return what they
     * have instead of rethrowing.
     */
    private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgLinuxProcessMetricCollectorPlugin.class, "Linux Process Metric Collector");

    /**
     * Plugin discovery method
     * @param context - Plugin Context
     * @return Process details
     * @throws Exception Raise if exception occurs during the discovery
     */
    @Override
    public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
        // The map starts with Status 0, so a null context or a missing plugin-context returns just
        // that single entry.
        HashMap<String, Object> result = new HashMap<>();
        HashSet<Object> resultList = null;
        // Holds the ping outcome first and is then reused for the port check, so a port test only
        // runs after the host has answered.
        boolean status = false;
        TraceOrgSSHUtil sshUtil = null;
        result.put("Status", (short) 0);
        // process stays "" when the key is absent, so nothing below receives a null name.
        String host = null, process = "";
        if (context != null) {
            // getMapValue turns the "plugin-context" entry into a map; when it yields null the
            // method returns the default result untouched.
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                try {
                    host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                    if(pluginContext.get("process")!=null)
                        process = TraceOrgSDKUtil.getStringValue(pluginContext.get("process"));
                    // Only the presence of a username is checked, not its value; without one the
                    // result gets a credentials error-code and Status stays 0.
                    if (pluginContext.get("username") != null) {
                        // Defaults to the SSH port when the context gives none.
                        int port = 22;
                        if(pluginContext.get("port")!=null)
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        // The "nmap-ping" flag is read from the outer context, not plugin-context,
                        // and must equal "yes" exactly (case-sensitive); any other value or
                        // absence uses the plain reachability check.
                        if(context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes"))
                            status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
                        else
                            status = TraceOrgNetworkUtil.isHostReachable(host);
                        if(status) {

                            status = TraceOrgNetworkUtil.isPortReachable(host, port);
                            if(status) {

                                // The engine receives the full context, not only the values read
                                // above; a null, empty or whitespace-only reply takes the
                                // blank-result branch.
                                String resultFromPython = TraceOrgPythonEngineUtil.discover(context);
                                if (resultFromPython != null && resultFromPython.trim().length() > 0) {
                                    // The deserialized map replaces result completely, so the
                                    // Status 0 set earlier is kept only if the reply carries it,
                                    // and a null return here becomes the method's return value.
                                    result = TraceOrgSDKUtil.deserialize(resultFromPython);
                                    if (result != null && !result.isEmpty() && result.containsKey("result")) {
                                        resultList = new HashSet<>();
                                        // The "result" entry arrives as serialized text; toString
                                        // feeds it to deserializeHashSet and the set is written
                                        // back under the same key.
                                        resultList = (HashSet<Object>) TraceOrgSDKUtil.deserializeHashSet(result.get("result").toString());
                                        result.put("result", resultList);
                                    }
                                } else {
                                    _logger.debug("Getting Blank Result for the host [" + host + "]");
                                    result.put("error-code", String.format("error-exception for the port : %s of host : %s", port, host));
                                }
                            }else{
                                // A closed port records an error-code but leaves Status at 0,
                                // unlike a failed ping below.
                                result.put("error-code", String.format("Port [%s] not available on [%s]",port, host));
                            }
                        }else{
                            result.put("error-code", String.format("Ping Failed [%s]",host));
                            // Ping failure is the only branch here that sets Status 4.
                            result.put("Status", (short) 4);

                        }
                    } else {
                        _logger.warn("No valid credentials found [" + host + "]");
                        result.put("error-code", "No valid credentials found ["+ host + "]");
                    }
                } catch (Exception exception) {
                    // Any exception, whether from reachability, the Python call or
                    // deserialization, is reported as "Invalid Credentials". Its message goes
                    // under error-exception, added to whichever result map is current at that
                    // moment.
                    _logger.error(exception);
                    result.put("error-exception", exception.getMessage());
                    result.put("error-code", String.format("Invalid Credentials [%s]",host));
                    _logger.warn("failed to discover " + host);
                }
            }

        }
        return result;
    }

    /**
     * Set the process Discovery details
     * @param processes - Process details
     * @param result - Result details
     * @param host - Host details
     * @param processName - Process Name
     */
    private void setProcessDiscovery(HashMap<String, String> processes, HashMap<String, Object> result, String host, String processName){
        try{
            // A null map throws here, and the catch below only logs it, leaving result without
            // Status or error-code.
            if (processes.size() > 0) {
                result.put("status", "success");
                // Two keys are written on success: lowercase "status" as text and "Status" as the
                // short code 1.
                result.put("Status", (short) 1);
                List<String> nodes = new ArrayList<>();
                // Each key becomes one node string. For example, key "sshd@" holding
                // "/usr/sbin/sshd -D" gives "host:<host>,ip:<ip> ,process-command:/usr/sbin/sshd
                // -D,process:sshd", so keys that differ only by "@" suffixes yield nodes with the
                // same process name.
                for(String process: processes.keySet()) {
                    // Empty names are skipped and produce no node.
                    if(process.length() > 0) {
                        // For names containing "belbera-" both the command and the process field
                        // use the name with "@" suffixes removed, instead of the stored command
                        // line.
                        if(process.contains("belbera-")){
                            nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host) + " ,process-command:" + process.replace("@","") + ",process:" + process.replace("@",""));
                            continue;
                        }

                        // Ordinary names keep their stored command line as the process-command
                        // value.
                        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host) + " ,process-command:" + processes.get(process) + ",process:" + process.replace("@",""));

                    }
                }
                // Stored as a List here, while discover stores a HashSet under the same key.
                result.put("result", nodes);
            } else {
                // "all" in any letter case and a null name both get the generic message; any other
                // name is quoted in the message. Every empty case ends with Status 4.
                if(processName != null && processName.equalsIgnoreCase("all")){
                    result.put("error-code",String.format("Failed to discover processes [%s]",host));
                    _logger.warn(String.format("Failed to discover processes [%s]",host));
                }else if(processName != null){
                    result.put("error-code",String.format("Failed to discover process %s on [%s]",processName,host));
                    _logger.warn(String.format("Failed to discover process %s on [%s]",processName,host));
                }else {
                    result.put("error-code",String.format("Failed to discover processes [%s]",host));
                    _logger.warn(String.format("Failed to discover processes [%s]",host));
                }
                result.put("Status", (short) 4);
            }
        }catch(Exception exception){
            _logger.error(exception);
        }
    }

    /**
     * Checks whether specified process is exists or not
     * @param sshUtil - SSH Utility Object
     * @param result - Result details
     * @param process - Process details
     * @param processCommand - Process command details
     * @param host - Host details
     */
    private void checkProcessExist(TraceOrgSSHUtil sshUtil, HashMap<String, Object> result, String process, String processCommand, String host){
        try{
            // Matches "user pid cpu mem rest" lines from the ps/awk command below, requiring a
            // fractional part after cpu and mem. For example, "root 1234 0.5 1.2 foo" matches with
            // user "root" and pid "1234", while the ps header line has no digits and cannot match.
            Pattern pattern = Pattern.compile("(\\w.*)\\s+(\\d+)\\s+(\\d+)(?:.\\d+)\\s+(\\d+)(?:.\\d+)\\s+(.*)");
            boolean processExists = false;
            String output;
            // A null or blank name skips every check and writes nothing to result.
            if (process != null && process.trim().length() > 0) {
                // The name is wrapped in single quotes and each embedded quote becomes '\'' so the
                // shell sees one word; pgrep prints one PID per line.
                output = sshUtil.executeCommand("pgrep '" + process.replace("'", "'\\''") + "' | awk '{print $1}'");
                if (output != null && !output.equals("\\n")) {
                    StringTokenizer processIdTokens = new StringTokenizer(output, "\n");
                    while (processIdTokens.hasMoreTokens()) {
                        String processIdToken = processIdTokens.nextToken().trim();
                        // Empty tokens, bare carriage returns and a "COMMAND" header are skipped
                        // before any PID parsing.
                        if (!processIdToken.equalsIgnoreCase("COMMAND") && !processIdToken.equalsIgnoreCase("\r") && !processIdToken.equalsIgnoreCase("")) {
                            int pid = TraceOrgSDKUtil.getIntegerValue(processIdToken);
                            // The full argument list is fetched per PID because pgrep matches only
                            // the process name. Its first line is the "COMMAND" header, which the
                            // test below filters out.
                            String argumentOutput = sshUtil.executeCommand("ps -p " + pid + " -o args");
                            if (argumentOutput != null && !argumentOutput.equals("")) {
                                StringTokenizer argumentOutputTokenizer = new StringTokenizer(argumentOutput, "\n");
                                while (argumentOutputTokenizer.hasMoreTokens()) {
                                    String argumentOutputToken = argumentOutputTokenizer.nextToken().trim();
                                    if (!argumentOutputToken.equalsIgnoreCase("COMMAND") && !argumentOutputToken.equalsIgnoreCase("\r") && !argumentOutputToken.equalsIgnoreCase("")) {
                                        // contains("") is true, so an empty processCommand accepts
                                        // any command line.
                                        if (argumentOutputToken.contains(processCommand)){
                                            output = sshUtil.executeCommand("ps -up '" + pid + "'| awk '{print $1\" \"$2\" \"$3\" \"$4\" \"$12}'");
                                            Matcher matcher = pattern.matcher(output);
                                            if (matcher.find()) {
                                                processExists=true;
                                                // This break leaves only the argument loop; the
                                                // check after it also stops the PID loop, so the
                                                // first matching PID decides the outcome.
                                                break;
                                            }
                                        }else
                                            continue;
                                    }
                                    else {
                                        continue;
                                    }
                                }
                            }
                        }else {
                            continue;
                        }
                        if(processExists){
                            break;
                        }
                    }
                }
                // Exactly one outcome is written when a name was given: Status 1, or Status 4
                // together with a "not running" error-code.
                if(processExists)
                    result.put("Status", (short) 1);
                else {
                    result.put("error-code",String.format("Linux process %s on host %s is not running",process,host));
                    _logger.warn(String.format("Linux process %s on host %s is not running",process,host));
                    result.put("Status", (short) 4);
                }
            }

        }catch (Exception exception){
            // Exceptions are only logged, so result may be left without any Status.
            _logger.error(exception);
        }
    }


    /**
     * Get list of processes details
     * @param sshUtil - SSH Utility Object
     * @param process - Process details
     * @param processCommand - Process command details
     * @return process name mapped to its command line
     */
    private HashMap<String, String> getProcesses(TraceOrgSSHUtil sshUtil, String process, String processCommand){
        // Stays null when the listing command prints nothing or throws before the map is created,
        // so callers must handle a null return.
        HashMap<String, String> processes = null;
        Matcher matcher;
        // Reads "pid name" pairs: for example, "1234 sshd" gives pid 1234 and name "sshd". find()
        // tolerates leading spaces, and a header such as "PID CMD" has no digits and is skipped.
        Pattern pattern = Pattern.compile("(\\d+)\\s+(.*)");
        // 0 keeps every command line found; 1 keeps only entries whose arguments contain
        // processCommand and stores processCommand itself as the value.
        short discoveryType = 0;
        try {
            String output = null;
            // The null pattern of the two filters picks the listing. An empty string counts as
            // given, and grep '' matches every line.
            if (process == null && processCommand == null) {
                output = sshUtil.executeCommand("ps -A | awk '{print $1\" \"$4}'");
            }else if(process != null && processCommand != null){
                output = sshUtil.executeCommand("ps -A | grep '" + process.replace("'", "'\\''") + "' | awk '{print $1\" \"$4}'");
                discoveryType = 1;
            }else if(process != null){
                output = sshUtil.executeCommand("ps -A | grep '" + process.replace("'", "'\\''") + "' | awk '{print $1\" \"$4}'");
            }else{
                // With only a command filter, top in batch mode with full command lines is
                // searched instead of ps, and awk prints its first and twelfth fields.
                output = sshUtil.executeCommand("top -b -c -n 1 | grep '" + processCommand.replace("'", "'\\''") + "' | awk '{print $1\" \"$12}'");
                discoveryType = 1;
            }
            if (output != null && !output.equals("")) {
                processes = new HashMap<String, String>();
                StringTokenizer tokenizer = new StringTokenizer(output, "\n");
                while (tokenizer.hasMoreTokens()) {
                    String result = tokenizer.nextToken();
                    matcher = pattern.matcher(result);
                    if (matcher.find()) {
                        int processId = TraceOrgSDKUtil.getIntegerValue(matcher.group(1).trim());
                        String processName = matcher.group(2).trim();
                        // Zero or unparsable PIDs, empty names and any line naming grep, such as
                        // the pipeline's own grep, are dropped before further SSH calls.
                        if (processId > 0 && processName.length() > 0 && !processName.contains("grep")) {
                            String argumentOutput = sshUtil.executeCommand("ps -p " + processId + " -o args");
                            if (argumentOutput != null && !argumentOutput.equals("")) {
                                StringTokenizer argumentOutputTokenizer = new StringTokenizer(argumentOutput, "\n");
                                // The builder is new for each PID, so a second PID whose name is
                                // already stored is saved under the name plus one "@".
                                StringBuilder stringBuilder = new StringBuilder();
                                while (argumentOutputTokenizer.hasMoreTokens()) {
                                    String argumentOutputToken = argumentOutputTokenizer.nextToken().trim();
                                    if (!argumentOutputToken.equalsIgnoreCase("COMMAND") && !argumentOutputToken.equalsIgnoreCase("\r") && !argumentOutputToken.equalsIgnoreCase("")) {
                                        // In type 1 a first PID whose arguments lack
                                        // processCommand stores nothing, so a later PID with the
                                        // same name can still take the plain key.
                                        if (!processes.containsKey(processName)) {
                                            if(discoveryType == 1 && argumentOutputToken.contains(processCommand)) {
                                                processes.put(processName, processCommand);
                                            }else if(discoveryType == 0)
                                                processes.put(processName, argumentOutputToken.trim());
                                        } else {
                                            // duplicate process names are kept apart by "@" suffixes
                                            stringBuilder.append("@");
                                            if(discoveryType == 1 && argumentOutputToken.contains(processCommand)) {
                                                processes.put(processName+ stringBuilder, processCommand);
                                            }else if(discoveryType == 0)
                                                processes.put(processName + stringBuilder, argumentOutputToken.trim());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }catch(Exception exception){
            // The map filled so far is returned after an error, so it may be partial.
            _logger.error(exception);
        }
        return processes;
    }

    /**
     * Initialize the method
     * @param context - Plugin Context
     * @throws Exception if exception occurs while execution plugin initialization method
     */
    @Override
    public void init(HashMap<String, Object> context) throws Exception {
    }

    /**
     * Returns sample metric details for testing
     * @param context - Plugin context
     * @return Metric Details
     * @throws Exception if exception occurs while collecting metrics
     */
    @Override
    public HashMap<String, Object> testCollect(HashMap<String, Object> context) throws Exception {
        // Produces random sample values without any remote call. Its keys ("Threads", "CPU (%)",
        // "Memory (MB)") differ from the "Process ..." keys that collect returns.
        HashMap<String, Object> metricDetails = new HashMap<>();
        Random random = new Random();
        int usedMem = random.nextInt(10000);
        // usedMem lies in 0..9999 and totalMem in 10000..30000, so the integer ratio below stays
        // in 0..99; for example, 5000*100/20000 gives 25.
        int totalMem = random.nextInt(20001) + 10000;

        metricDetails.put("Process" , "ecryptfs-kthrea");
        metricDetails.put("Process Command Line" , "[ecryptfs-kthrea]");
        metricDetails.put("Process User" , "root");
        metricDetails.put("Process Id" , 56);
        // Ranges: threads 250..1749, CPU 0..99, I/O 1000..50999.
        metricDetails.put("Threads" , random.nextInt(1500) + 250);
        metricDetails.put("CPU (%)" , random.nextInt(100));
        // CPU Time reuses the memory ratio rather than a separate random value.
        metricDetails.put("CPU Time (%)" , (usedMem*100)/totalMem);
        metricDetails.put("Memory (%)" , (usedMem*100)/totalMem);
        metricDetails.put("Memory (MB)" , usedMem);
        metricDetails.put("Process I/O (Bytes/sec)" , random.nextInt(50000) + 1000);

        return metricDetails;
    }

    /**
     * Getting discovery Results
     * @param context - Plugin Context
     * @return Discovery Results
     * @throws Exception if exception occurs while fetching results
     */
    @Override
    public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
        HashMap<String, Object> result = new HashMap<>();

        // There are no null checks here: a null context, a missing plugin-context or a missing
        // host throws straight to the caller.
        HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
        String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

        // Only the lowercase text key is set; no short Status is written.
        result.put("status","success");

        List<String> nodes = new ArrayList<>();
        // A single node with host and ip only, without the process fields that discovery nodes
        // carry.
        nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:" + TraceOrgSDKUtil.resolveIp(host));

        result.put("result", nodes);

        return result;
    }

    /**
     * Collects Metric Details
     * @param context - Plugin context
     * @return Metric Details
     * @throws Exception if exception occurs while collecting metrics
     */
    @Override
    public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
        // Stays null unless a process is matched, so the caller sees null for missing input,
        // connection failure or no match.
        HashMap<String, Object> metricDetails = null;
        TraceOrgSSHUtil sshUtil = null;
        int port = 22;
        String host = null;
        String output;
        // Key files are looked up under a "keys" directory in the current directory; the path ends
        // with a separator so the key name can be appended directly.
        String filePath = TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "keys"+TraceOrgSDKConstants.PATH_SEPARATOR;
        if (context != null) {
            HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                _logger.debug("metric collection request:" + pluginContext.get("host"));
                try {
                    // Needs a username plus either process or process-command. A context with only
                    // process-command passes here but stops at the blank-process test below.
                    if (pluginContext.get("username") != null && (pluginContext.get("process")!=null || pluginContext.get("process-command")!=null)) {
                        host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                        if(pluginContext.get("port")!=null)
                            port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
                        // Picks the constructor: a key file with a pass phrase, a key file alone
                        // (pass-phrase passed through as given), or username and password only.
                        // All three take the "metric-collect-timeout" value.
                        if(pluginContext.get("private-key-name")!=null && pluginContext.get("pass-phrase")!=null && pluginContext.get("private-key-name").toString().trim().length()>0 && pluginContext.get("pass-phrase").toString().trim().length()>0){
                            String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")),TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        }else if(pluginContext.get("private-key-name")!=null && pluginContext.get("private-key-name").toString().trim().length()>0){
                            String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")),TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        }else {
                            sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
                        }
                        // Absent values become "", and an empty processCommand later matches any
                        // command line.
                        String process = pluginContext.get("process") != null ? pluginContext.get("process").toString() : "";
                        String processCommand = pluginContext.get("process-command") != null ? pluginContext.get("process-command").toString() : "";
                        // The name is tested before init, so a blank name opens no connection;
                        // init must return true before any command runs.
                        if (process.trim().length() > 0 && sshUtil.init()) {
                            // /proc/cpuinfo has one "processor" line per logical CPU, so a
                            // 4-thread host yields "4".
                            output = sshUtil.executeCommand("cat /proc/cpuinfo | grep processor | wc -l");
                            // An empty or newline-only reply leaves metricDetails null instead of
                            // dividing by an unknown core count.
                            if (output != null && !output.equals("\n") && output.trim().length() > 0) {
                                short cpuCores = TraceOrgSDKUtil.getShortValue(output.trim());
                                metricDetails = getProcessDetails(sshUtil, process, cpuCores, processCommand);
                            }
                        }
                    }else{
                        _logger.warn("Host, Port, Process, Username and/or Password not found");
                    }

                } catch (Exception exception) {
                    _logger.error(exception);
                    _logger.warn("failed to collect linux metric " + host);
                } finally {
                    if (sshUtil != null) {
                        sshUtil.destroy();
                    }
                }
            }
        }
        _logger.debug("Linux Process Metric Details : " + metricDetails);
        return metricDetails;
    }

    /**
     * Get the metric details for the specified process
     * @param sshClient - SSH Client object
     * @param process - Process Name
     * @param cpuCores - CPU Cores
     * @param processCommand - Process Command
     * @return return the metric details of the specified process
     */
    private HashMap<String, Object> getProcessDetails(TraceOrgSSHUtil sshClient, String process, short cpuCores, String processCommand) {
        String output;
        StringTokenizer processIdTokens;
        StringTokenizer tokenizer;
        String processIdToken, argumentOutputToken, argumentOutput, result;
        // Like the existence check, but it captures cpu and mem with their fractions: "root 1234
        // 12.5 3.4 x" gives user "root", pid "1234", cpu "12.5" and mem "3.4".
        Pattern pattern = Pattern.compile("(\\w.*)\\s+(\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)\\s+(.*)");
        // Matches "pid read write" and drops the fractions: "1234 8.00 16.00" gives pid "1234",
        // reads "8" and writes "16".
        Pattern diskIOPattern = Pattern.compile("(\\d+)\\s+(\\d+)(?:.\\d+)\\s+(\\d+)(?:.\\d+)");
        Matcher processDiskMatcher;
        // Stays 0 if the free command prints nothing; the -1 test below still passes then, so
        // Memory (%) is stored and Memory (KB) comes out as 0.
        long processMemory = 0L;
        HashMap<String, Object> metricDetails = null;
        int pid;
        try {
            if (process != null && process.trim().length() > 0) {
                // Same quoting as elsewhere: the name stays a single shell word even when it
                // contains quotes.
                output = sshClient.executeCommand("pgrep '" + process.replace("'", "'\\''") + "' | awk '{print $1}'");
                if (output != null && !output.equals("\\n")) {
                    processIdTokens = new StringTokenizer(output, "\n");
                    while (processIdTokens.hasMoreTokens()) {
                        processIdToken = processIdTokens.nextToken().trim();
                        if (!processIdToken.equalsIgnoreCase("COMMAND") && !processIdToken.equalsIgnoreCase("\r") && !processIdToken.equalsIgnoreCase("")) {
                            pid = TraceOrgSDKUtil.getIntegerValue(processIdToken);
                            argumentOutput = sshClient.executeCommand("ps -p " + pid + " -o args");
                            if (argumentOutput != null && !argumentOutput.equals("")) {
                                StringTokenizer argumentOutputTokenizer = new StringTokenizer(argumentOutput, "\n");
                                while (argumentOutputTokenizer.hasMoreTokens()) {
                                    argumentOutputToken = argumentOutputTokenizer.nextToken().trim();
                                    if (!argumentOutputToken.equalsIgnoreCase("COMMAND") && !argumentOutputToken.equalsIgnoreCase("\r") && !argumentOutputToken.equalsIgnoreCase("")) {
                                        // The first argument line containing processCommand is
                                        // accepted; an empty command accepts any line.
                                        if (argumentOutputToken.contains(processCommand)) {
                                            output = sshClient.executeCommand("ps -up '" + pid + "'| awk '{print $1\" \"$2\" \"$3\" \"$4\" \"$12}'");
                                            Matcher matcher = pattern.matcher(output);
                                            if (matcher.find()) {
                                                // A new map is made for each match; the check after
                                                // the PID body stops the search once one is filled.
                                                metricDetails = new HashMap<>();
                                                metricDetails.put("Process", process);
                                                // For command lines with this marker only the first
                                                // space-separated word is kept, so "A --flag" is
                                                // recorded as "A".
                                                if (argumentOutputToken!=null && argumentOutputToken.contains("belbera-")){
                                                    metricDetails.put("Process Command Line",argumentOutputToken.split(" ")[0]);
                                                }else {
                                                    metricDetails.put("Process Command Line", argumentOutputToken);
                                                }
                                                metricDetails.put("Process User", matcher.group(1));
                                                // Stored as the matched string, which is why the
                                                // pidstat rows below are compared through toString.
                                                metricDetails.put("Process Id", matcher.group(2));
                                                // "ps hH p" prints one line per thread with no
                                                // header, so wc -l gives the thread count directly.
                                                output = sshClient.executeCommand("ps hH p " + matcher.group(2) + " | wc -l");
                                                if (output != null && !output.equals(""))
                                                    metricDetails.put("Process Threads", TraceOrgSDKUtil.convertToLongValue(output.trim()));
                                                // The ps CPU figure is relative to one core, so it
                                                // is divided by the core count: 150.0 on 4 cores is
                                                // about 37 for Process CPU (%), while CPU Time (%)
                                                // keeps 150.
                                                float processCPU = TraceOrgSDKUtil.getFloatValue(matcher.group(3).trim());
                                                metricDetails.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(processCPU / cpuCores));
                                                metricDetails.put("Process CPU Time (%)", TraceOrgSDKUtil.convertToLongValue(processCPU));

                                                // "free -m" reports total memory in MB, and the
                                                // factor 1024 turns it into KB: 8000 MB becomes
                                                // 8,192,000 KB.
                                                String memoryOutput = sshClient.executeCommand("free -m |grep -i mem |awk '{print $2}'");
                                                if (memoryOutput != null && !memoryOutput.equals(""))
                                                    processMemory = 1024L * TraceOrgSDKUtil.convertToLongValue(memoryOutput.trim());
                                                if (processMemory != -1) {
                                                    metricDetails.put("Process Memory (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4)));
                                                    // Resident KB equals the memory percent times total
                                                    // KB divided by 100: 3.4 × 8,192,000 / 100 = 278,528
                                                    // KB.
                                                    float processMemoryKB = (TraceOrgSDKUtil.getFloatValue(matcher.group(4)) * processMemory) / 100;
                                                    metricDetails.put("Process Memory (KB)", TraceOrgSDKUtil.convertToLongValue(processMemoryKB));
                                                }

                                                // awk's three printed fields are expected in the
                                                // pid/read/write order of diskIOPattern; any row
                                                // that does not fit is ignored.
                                                output = sshClient.executeCommand("pidstat -p " + matcher.group(2) + " -d | awk '{print $4\" \"$5\" \"$6}'");
                                                if (output != null && !output.equals("")) {
                                                    tokenizer = new StringTokenizer(output, "\n");
                                                    while (tokenizer.hasMoreTokens()) {
                                                        result = tokenizer.nextToken();
                                                        processDiskMatcher = diskIOPattern.matcher(result);
                                                        while (processDiskMatcher.find()) {
                                                            // Only rows whose first number equals the stored
                                                            // Process Id count, and each such row overwrites the
                                                            // earlier value, so the last matching row wins.
                                                            if (metricDetails.get("Process Id").toString().equals(processDiskMatcher.group(1).trim())) {
                                                                long processDiskReads = TraceOrgSDKUtil.convertToLongValue(processDiskMatcher.group(2).trim());
                                                                long processDiskWrites = TraceOrgSDKUtil.convertToLongValue(processDiskMatcher.group(3).trim());
                                                                // Read and write rates are summed and multiplied by
                                                                // 1024 to turn KB into bytes: 8 + 16 gives 24,576.
                                                                metricDetails.put("Process I/O (Bytes/sec)", (processDiskReads + processDiskWrites) * 1024L);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Stops at the first PID that produced metrics; a PID with no matching
                        // command line moves on to the next one.
                        if (metricDetails != null && metricDetails.size() > 0)
                            break;
                    }
                }
            }
        }catch(Exception exception){
            // An exception after the map is created returns it with the fields gathered so far.
            _logger.error(exception);
        }
        return metricDetails;
    }

    /**
     * Returns null; this plugin provides nothing through getData.
     */
    @Override
    public HashMap<String, Object> getData() throws Exception {
        return null;
    }

    /**
     * Destroy the method
     * @param context - Plugin Context
     * @throws Exception if exception occurs while execution plugin destroy method
     */
    @Override
    public void destroy(HashMap<String, Object> context) throws Exception {

    }

    /**
     * Parse the metric details
     * @param context - Plugin Context
     * @return Parsed metric details
     * @throws Exception if exception occurs while collecting metrics
     */
    @Override
    public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
        // Stays empty when the context, plugin-context, host or result is missing, or when the
        // result cannot be cast to a map.
        HashMap<String, Object> metrics = new HashMap<>();
        HashMap<String, Object> pluginContext;
        String host = "";
        String process = "";
        if (context != null) {
            pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
            if (pluginContext != null) {
                host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
                // process is read only for the log messages.
                process = TraceOrgSDKUtil.getStringValue(pluginContext.get("process"));
            }
            _logger.debug(String.format("Metric collection request for the process %s of host : %s ", process, host));
            try {
                if (pluginContext !=null && host !=null &&  context.containsKey("result")  && context.get("result") != null) {
                    HashMap<String, Object> result = (HashMap<String, Object>)context.get("result");
                    // A result carrying error-code is returned as the same map object, without any
                    // derived fields.
                    if(!result.containsKey("error-code")){
                        // Copied so the derived keys below do not change the map held in the
                        // context.
                        metrics = new HashMap<>(result);
                        // The uptime value goes through getStringValue and convertToLongValue
                        // before formatTime, so numbers and numeric strings are both accepted.
                        if (metrics.get("System Uptime (Seconds)") != null)
                            metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(metrics.get("System Uptime (Seconds)")))));
                        if (metrics.get("Password Expiry Date") != null)
                            setPasswordExpiryDays(metrics);
                    }else{
                        metrics = result;
                    }
                    _logger.debug(String.format("Metric details for the process '%s' of host '%s' : '%s'", process, host, TraceOrgSDKUtil.getJSON(metrics)));
                } else {
                    _logger.debug(String.format("Getting blank metric details for the process  '%s' of host '%s' ", process, host));
                }
            } catch (Exception exception) {
                _logger.error(exception);
                _logger.debug("Failed to collect linux process metric ");
            }
        }
        return metrics;
    }
    /**
     * Set the password expiry remaining details
     * @param metrics Metric Details
     */
    private void setPasswordExpiryDays(HashMap<String, Object> metrics) {
        // "never" in any letter case stores the sentinel 999 instead of a computed count.
        if (!metrics.get("Password Expiry Date").toString().equalsIgnoreCase("never")) {
            // Parsed with the legacy Date(String) constructor, which throws
            // IllegalArgumentException on text it cannot read; parse catches that and logs it.
            Date passwordExpiryDate = new Date(metrics.get("Password Expiry Date").toString());
            Date currentDate = new Date();
            long timeDifference = passwordExpiryDate.getTime() - currentDate.getTime();
            // A day is 86,400,000 ms, and long division truncates toward zero: 129,600,000 ms left
            // gives 1, and expired dates give zero or a negative count.
            long daysDifference = (timeDifference / (1000 * 60 * 60 * 24));
            metrics.put("Password Expiry Remaining Days", daysDifference);
        } else {
            // The sentinel is stored as an Integer, while the computed branch stores a Long.
            metrics.put("Password Expiry Remaining Days", 999);
        }
    }
}
