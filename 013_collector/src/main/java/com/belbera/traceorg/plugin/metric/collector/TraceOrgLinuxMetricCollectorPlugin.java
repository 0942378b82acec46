/*
 * Collects Linux host metrics over SSH for a monitoring plugin and turns command output into maps
 * of named metric values. discover checks ping, port and credentials through the Python engine and
 * reports a host/ip node. collect opens one SSH session, runs a fixed series of shell commands and
 * fills one metric map through private helpers, each of which parses one command's text. parse
 * builds the same shapes from a result map produced elsewhere. The helpers share that map as their
 * state, so later steps read what earlier ones wrote, such as uptime for interface rates and CPU
 * Cores for per-process CPU; the test methods return randomised maps of the same shape without
 * connecting.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.python.engine.TraceOrgPythonEngineUtil;
import com.belbera.traceorg.redis.client.TraceOrgRedisClientUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgPythonMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.sshutil.TraceOrgSSHUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Each public entry point takes a context map whose "plugin-context" entry holds host, port,
 * credentials and selection lists. When the context or plugin-context is missing, discover returns
 * only its initial status and collect and parse return null.
 */
public class TraceOrgLinuxMetricCollectorPlugin implements TraceOrgPythonMetricCollectorPlugin {
  /**
   * One logger for the whole plugin; most helper methods catch their own exceptions and log them
   * here instead of rethrowing.
   */
  private final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgLinuxMetricCollectorPlugin.class, "Linux Metric Collector");

  public TraceOrgLinuxMetricCollectorPlugin() {
  }

  /**
   * Nothing is prepared ahead of time; each call to discover or collect reads what it needs from
   * its own context.
   */
  public void init(HashMap<String, Object> context) throws Exception {

  }

  /**
   * Returns a map whose short "Status" records how far the check got: 0 at the start, 1 once ping
   * passed or was skipped, 4 when ping failed. Text outcomes go to "status" and "error-code".
   * Without a username the method stops at "No credentials found", and any exception is reported
   * as invalid credentials together with the exception message.
   */
  public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
    HashMap<String, Object> result = new HashMap<>();
    boolean status = true;

    result.put("Status", (short)0);

    String host = null;

    if (context != null) {
      HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
      if (pluginContext != null) {
        try {
          host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

          if (pluginContext.get("username") != null) {
            _logger.debug("discovery request:" + host);
            int port = 22;

            if (pluginContext.get("port") != null) {
              port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
            }

            // Ping is checked only when the context asks for it with the exact value "yes";
            // otherwise status stays true and the port check runs directly. A "nmap-ping" value of
            // "yes" picks the nmap-based probe over the plain one.
            if (context.get("ping-check-required") != null && context.get("ping-check-required").equals("yes")) {
              if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
              } else {
                status = TraceOrgNetworkUtil.isHostReachable(host);
              }
            }

            if (status) {
              // A fresh map replaces the one holding Status 0, so a host that passed the ping step
              // carries Status 1 whatever fails afterwards.
              result = new HashMap<>();

              result.put("Status", (short)1);

              // The configured port (22 unless given) is tested before the Python engine is
              // called, so an unreachable port yields a port error without any login attempt.
              status = TraceOrgNetworkUtil.isPortReachable(host, port);

              if (status) {
                String output = TraceOrgPythonEngineUtil.discover(context);

                // Any non-blank engine output other than a lone newline counts as success; the
                // single node string has the form host:<name>,ip:<address>, built from the
                // resolved host value.
                if (output != null && output.trim().length() > 0 && !output.equals("\n")) {
                  result.put("status", "success");

                  List<String> nodes = new ArrayList<>();

                  nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + "," + "ip:" + TraceOrgSDKUtil.resolveIp(host));

                  result.put("result", nodes);
                } else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("authentication")) {
                  result.put("error-code", String.format("Invalid Credentials [%s]", host));
                } else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("ssh")) {
                  result.put("error-code", "SSH Connection not establish");
                } else if (TraceOrgPythonEngineUtil.getError(context) != null && TraceOrgPythonEngineUtil.getError(context).toLowerCase().contains("timeout")) {
                  result.put("error-code", "Timeout");
                } else {
                  result.put("error-code", "Failed to discover " + host);
                }
              } else {
                // Only the port failure also sets "status" to "failed"; the engine failure
                // branches leave "status" unset.
                result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
                result.put("status", "failed");
              }
            } else {
              // A ping failure sets Status 4 and skips both the port check and the engine call.
              result.put("error-code", String.format("Ping Failed [%s]", host));

              result.put("Status", (short)4);
            }
          } else {
            _logger.info("No credentials found");
            result.put("error-code", "No credentials found");
          }
        } catch (Exception exception) {
          _logger.error(exception);

          result.put("error-exception", exception.getMessage());
          result.put("error-code", String.format("Invalid Credentials [%s]", host));

          _logger.warn("failed to discover " + host);
        }
      }
    }

    _logger.debug(String.format("discovery result %s of %s ", result.toString(), host));

    return result;
  }

  /**
   * Opens one SSH session, fills a metric map from a fixed series of commands and destroys the
   * session in finally. Returns null when the context lacks a username or host, when session init
   * fails, or when an exception escapes before the map exists. An exception thrown later is
   * logged, and the partly filled map is still returned.
   */
  public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
    HashMap<String, Object> metricDetails = null;

    TraceOrgSSHUtil sshUtil = null;

    int port = 22;

    String host = null;

    // The "private-key-name" value is appended to this path, so keys are looked up by file name
    // inside a keys directory under the current directory.
    String filePath = TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "keys" + TraceOrgSDKConstants.PATH_SEPARATOR;

    if (context != null) {
      HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
      if (pluginContext != null) {
        _logger.debug("metric collection request:" + pluginContext.get("host"));

        try {
          if (pluginContext.get("username") != null && pluginContext.get("host") != null) {
            host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

            if (pluginContext.get("port") != null) {
              port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
            }

            // The constructor depends on what the plugin context supplies: a key with a non-blank
            // pass phrase, a key alone with the pass phrase passed as given, or username and
            // password only. A key name that is blank after trimming falls through to password
            // login.
            if (pluginContext.get("private-key-name") != null && pluginContext.get("pass-phrase") != null
              && pluginContext.get("private-key-name").toString().trim().length() > 0
              && pluginContext.get("pass-phrase").toString().trim().length() > 0) {
              String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));

              sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));

            } else if (pluginContext.get("private-key-name") != null && pluginContext.get("private-key-name").toString().trim().length() > 0) {

              String privateKeyFilePath = filePath + TraceOrgSDKUtil.getStringValue(pluginContext.get("private-key-name"));
              sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), privateKeyFilePath, TraceOrgSDKUtil.getStringValue(pluginContext.get("pass-phrase")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));

            } else {
              sshUtil = new TraceOrgSSHUtil(host, port, TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")), TraceOrgSDKUtil.getIntegerValue(pluginContext.get("metric-collect-timeout")));
            }

            // Nothing is collected unless init succeeds; otherwise the result stays null.
            if (sshUtil.init()) {
              metricDetails = new HashMap<>();

              // Order matters here: System Uptime (Seconds) must be stored before the network
              // step, because interface rates read it. CPU Cores must be stored before the process
              // step, because per-process CPU is divided by it.
              setCPUDetails(metricDetails, sshUtil);

              metricDetails.put("Disk Volumes", getLogicalDiskDetails(metricDetails, sshUtil));
              setMemoryDetails(metricDetails, sshUtil);

              String output = sshUtil.executeCommand(" cat /proc/uptime");

              if (output != null && !output.equalsIgnoreCase("\n")) {
                // /proc/uptime holds seconds since boot as its first space-separated field, so for
                // "86400.52 170000.10" the token "86400.52" is converted. The formatted Uptime is
                // derived only when that conversion left a value.
                metricDetails.put("System Uptime (Seconds)", TraceOrgSDKUtil.convertToLongValue(output.split(" ")[0].trim()));

                if (metricDetails.containsKey("System Uptime (Seconds)") && metricDetails.get("System Uptime (Seconds)") != null) {
                  metricDetails.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(metricDetails.get("System Uptime (Seconds)")))));
                }
              }

              metricDetails.put("Disks", getDiskIODetails(sshUtil));

              setNetworkCardDetails(sshUtil, metricDetails, TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")));

              // wc -l counts every line ps prints, header line included.
              output = sshUtil.executeCommand("ps aux | wc -l");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("Running Processes", TraceOrgSDKUtil.convertToLongValue(output.trim()));
              }

              // nlwp is the thread count of each process; tail drops the header and awk sums the
              // column, so processes with 1, 4 and 12 threads give 17.
              output = sshUtil.executeCommand("ps -eo nlwp | tail -n +2 | awk '{ num_threads += $1 } END { print num_threads }'");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("Threads", TraceOrgSDKUtil.convertToLongValue(output.trim()));
              }

              // Splitting on tabs leaves each value joined to the next label, so "vendor_id\t:
              // V\nmodel name\t: M\n..." becomes "vendor_id", ": V\nmodel name" and ": M\n...". A
              // value is taken from the element after its label, with ":" removed and the text cut
              // at the first newline. The loop stops at the first model name, so later processors
              // are ignored.
              output = sshUtil.executeCommand("cat /proc/cpuinfo | awk '/vendor_id/ || /model name/'");

              if (output != null && !output.equals("\n")) {
                String[] counterValue = output.split("\\t");

                for (int index = 0; index < counterValue.length; index++) {
                  if (counterValue[index].contains("vendor_id")) {
                    metricDetails.put("Vendor ", counterValue[index + 1].replace(":", "").split("\\n")[0].trim());
                  }

                  if (counterValue[index].contains("model name")) {
                    metricDetails.put("Model", counterValue[index + 1].replace(":", "").split("\\n")[0].trim());

                    break;
                  }
                }
              }

              // Each uname query gives one line, stored trimmed under its own key only when the
              // command printed more than a bare newline.
              output = sshUtil.executeCommand("uname -o");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("OS Name", output.trim());
              }

              output = sshUtil.executeCommand("uname -p");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("CPU Type", output.trim());
              }

              output = sshUtil.executeCommand("uname -n");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("System Name", output.trim());
              }

              output = sshUtil.executeCommand("uname -r");
              if (output != null && !output.equals("\n")) {
                metricDetails.put("OS Version", output.trim());
              }

              // awk keeps vmstat columns 1, 2, 11 and 12 (run queue, blocked, interrupts, context
              // switches). The header rows hold no four consecutive integers, so find lands on the
              // data row: "1 0 250 480" gives queue 1, blocked 0, 250 interrupts/sec and 480
              // switches/sec.
              output = sshUtil.executeCommand("vmstat | awk '{print $1\" \"$2\" \"$11\" \"$12}'");

              if (output != null && !output.equals("\n")) {
                Pattern pattern = Pattern.compile("(?:.*)[\\s]+(?:.*)[\\s]+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");

                Matcher matcher = pattern.matcher(output);

                if (matcher.find()) {
                  metricDetails.put("Processor Queue Length", TraceOrgSDKUtil.convertToLongValue(matcher.group(1)));
                  metricDetails.put("Blocked Processes", TraceOrgSDKUtil.convertToLongValue(matcher.group(2)));
                  metricDetails.put("Interrupts/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(3)));
                  metricDetails.put("Context Switches/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(4)));
                }
              }

              // The first field of /proc/sys/fs/file-nr is the system-wide count of allocated file
              // handles.
              output = sshUtil.executeCommand("cat /proc/sys/fs/file-nr | awk '{print $1}'");

              if (output != null && !output.equals("\n")) {
                metricDetails.put("Open File Descriptors", TraceOrgSDKUtil.convertToLongValue(output.trim()));
              }

              // Counts the lines mentioning "processor"; the stored value is later the divisor for
              // per-process CPU.
              output = sshUtil.executeCommand("cat /proc/cpuinfo | grep processor | wc -l");

              if (output != null && !output.equals("\n")) {
                metricDetails.put("CPU Cores", TraceOrgSDKUtil.convertToLongValue(output.trim()));
              }

              // the user name is single-quoted so the shell treats it as one literal argument
              output = sshUtil.executeCommand("chage -l '" + TraceOrgSDKUtil.getStringValue(pluginContext.get("username")).replace("'", "'\\''") + "'");

              if (output != null && !output.equals("\n")) {
                // chage prints a line such as "Password expires : never"; the text after the colon
                // is stored as is and then converted into remaining days.
                Pattern pattern = Pattern.compile("Password expires\\s+:\\s+(.*)");
                Matcher matcher = pattern.matcher(output);

                if (matcher.find()) {
                  metricDetails.put("Password Expiry Date", TraceOrgSDKUtil.getStringValue(matcher.group(1)));
                  setPasswordExpiryDays(metricDetails);
                }
              }

              // A non-blank "processes" list, holding names or "*" for every command top shows,
              // takes precedence over "process-ids". Ids are comma-separated and each is looked up
              // on its own, so "812, 1040" gives two lookups with trimmed ids.
              if (pluginContext.get("processes") != null && pluginContext.get("processes").toString().trim().length() > 0) {
                metricDetails.put("Processes", getProcessDetails(sshUtil, pluginContext.get("processes").toString(), metricDetails));
              } else if (pluginContext.get("process-ids") != null && pluginContext.get("process-ids").toString().trim().length() > 0) {
                List<HashMap<String, Object>> processes = new ArrayList<>();

                for (String processId : pluginContext.get("process-ids").toString().trim().split(",")) {
                  setProcessDetails(sshUtil, TraceOrgSDKUtil.getLongValue(processId.trim()), processes, metricDetails);
                }

                metricDetails.put("Processes", processes);
              }

              // Services are reported only when a list is given; getServicesDetails explains how
              // plain names and "*" patterns are handled.
              if (pluginContext.get("services") != null && pluginContext.get("services").toString().trim().length() > 0) {
                metricDetails.put("Services", getServicesDetails(sshUtil, pluginContext.get("services").toString()));
              }

              // Ping metrics are merged last, so any key they share with earlier entries
              // overwrites the earlier value.
              if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
                metricDetails.putAll(TraceOrgNetworkUtil.getPingDetailsUsingNMap(host));
              } else {
                metricDetails.putAll(TraceOrgNetworkUtil.getPingDetails(host));
              }

              _logger.debug(String.format("metric details of %s : %s", host, metricDetails.toString()));
            }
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

    return metricDetails;
  }

  /**
   * Builds metrics from a precomputed "result" map in the context instead of running commands. A
   * result carrying "error-code" is returned unchanged. Otherwise a shallow copy is enriched, with
   * raw text entries replaced by parsed lists. Returns null when the host or the result is
   * missing; exceptions are logged rather than rethrown.
   */
  public HashMap<String, Object> parse(HashMap<String, Object> context) throws Exception {
    HashMap<String, Object> metrics = null;

    if (context != null) {
      HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));

      try {
        if (pluginContext != null && pluginContext.get("host") != null) {
          if (context.containsKey("result") && context.get("result") != null) {
            HashMap<String, Object> result = (HashMap) context.get("result");

            if (!result.containsKey("error-code")) {
              metrics = new HashMap<>(result);

              if (metrics.containsKey("System Uptime (Seconds)") && metrics.containsKey("System Uptime (Seconds)") && metrics.get("System Uptime (Seconds)") != null) {
                metrics.put("Uptime", TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil.convertToLongValue(TraceOrgSDKUtil.getStringValue(metrics.get("System Uptime (Seconds)")))));
              }

              // The raw interface text is removed from the copy so that only the parsed interface
              // rows and network totals remain; the key is read exactly as "netword-card".
              if (metrics.containsKey("netword-card")) {
                String output = TraceOrgSDKUtil.getStringValue(metrics.remove("netword-card"));

                setNetworkCardDetails(metrics, TraceOrgSDKUtil.getIntegerValue(context.get("monitor_id")), output);
              }

              // The process step reads "CPU Cores" from the same map to scale each process's CPU,
              // so that key must already be in the result.
              if (metrics.containsKey("process-details")) {
                getProcessDetails(metrics);
              }

              if (metrics.containsKey("Password Expiry Date")) {
                setPasswordExpiryDays(metrics);
              }

            } else {
              metrics = result;
            }

            _logger.debug(String.format("metric details of %s : %s", TraceOrgSDKUtil.getStringValue(pluginContext.get("host")), metrics.toString()));
          }
        }
      } catch (Exception exception) {
        _logger.error(exception);
      }
    }

    return metrics;
  }

  /**
   * Expects "Password Expiry Date" to be present. "never", in any case, maps to the value 999. Any
   * other text goes to java.util.Date's string constructor, and integer division by 86,400,000 ms
   * truncates toward zero: 10.5 days ahead gives 10, and 2.5 days past gives -2. Text the
   * constructor rejects is logged, and no remaining-days entry is written.
   */
  private void setPasswordExpiryDays(HashMap<String, Object> metrics) {
    if (!metrics.get("Password Expiry Date").toString().equalsIgnoreCase("never")) {
      Date passwordExpiryDate;

      try {
        passwordExpiryDate = new Date(metrics.get("Password Expiry Date").toString());
      } catch (IllegalArgumentException exception) {
        _logger.warn("unable to read password expiry date " + metrics.get("Password Expiry Date"));

        return;
      }
      Date currentDate = new Date();

      long timeDifference = passwordExpiryDate.getTime() - currentDate.getTime();
      long daysDifference = timeDifference / (1000 * 60 * 60 * 24);

      metrics.put("Password Expiry Remaining Days", daysDifference);
    } else {
      metrics.put("Password Expiry Remaining Days", 999);
    }
  }

  /**
   * No data is held between calls, so this always returns null.
   */
  public HashMap<String, Object> getData() throws Exception {
    return null;
  }

  /**
   * No resources outlive a call; collect already destroys its SSH session in finally.
   */
  public void destroy(HashMap<String, Object> context) throws Exception {
  }

  /**
   * Whichever probe finds the header word "idle" fixes the column read as idle in a one-second
   * per-CPU sample taken with Average lines removed; the other fields are columns 4, 6, 7, 8 and
   * 3. If no probe finds it, vmstat 1 3 columns 13 to 15 go to the non-mpstat parser instead.
   */
  private void setCPUDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshClient) throws Exception {
    if (sshClient != null) {
      // the %idle column of mpstat moves between versions, so columns 11, 12 and 13 are probed in turn
      String output = sshClient.executeCommand("mpstat -P ALL | awk '{print $11}'");

      if (output != null && !output.equals("\n") && output.contains("idle")) {
        output = sshClient.executeCommand("mpstat -P ALL 1 1 | grep -vE -i 'Average'| awk '{print $11\" \"$4\" \"$6\" \"$7\" \"$8\" \"$3 }'");
        setCPUDetails(metricDetails, output, "mpstat", sshClient);
      } else {
        output = sshClient.executeCommand("mpstat -P ALL | awk '{print $12}'");

        if (output != null && !output.equals("\n") && output.contains("idle")) {
          output = sshClient.executeCommand("mpstat -P ALL 1 1 | grep -vE -i 'Average'| awk '{print $12\" \"$4\" \"$6\" \"$7\" \"$8\" \"$3}'");
          setCPUDetails(metricDetails, output, "mpstat", sshClient);
        } else {
          output = sshClient.executeCommand(" mpstat -P ALL | awk '{print $13}'");

          if (output != null && !output.equals("\n") && output.contains("idle")) {
            output = sshClient.executeCommand("mpstat -P ALL 1 1 | grep -vE -i 'Average'| awk '{print $13\" \"$4\" \"$6\" \"$7\" \"$8\" \"$3}'");
            setCPUDetails(metricDetails, output, "mpstat", sshClient);
          } else {
            output = sshClient.executeCommand("vmstat 1 3 | grep -v procs | grep -v r | awk {'print $13\" \"$14\" \"$15'}");
            setCPUDetails(metricDetails, output, "non-mpstat", sshClient);
          }
        }
      }
    }
  }

  /**
   * Parses the sampled text according to cpuType and writes per-core rows and host-wide CPU
   * percentages into metricDetails. Any exception is logged, and values already written stay in
   * the map.
   */
  private void setCPUDetails(HashMap<String, Object> metricDetails, String output, String cpuType, TraceOrgSSHUtil sshClient) {
    int processors = 0;
    long totalCPUIdle = 0, totalCPUUser = 0, totalCPUSystem = 0, totalCPUIO = 0, totalCPUInterrupt = 0;

    try {
      if (cpuType.equalsIgnoreCase("mpstat")) {
        if (output != null && !output.equals("\n")) {
          List<HashMap<String, Object>> cpuCores = new ArrayList<>();
          HashMap<String, Object> row;

          // Each per-CPU line must be five decimals followed by an integer CPU number. The
          // aggregate line, whose CPU column reads "all", therefore never matches, and only
          // numbered cores become rows: "90.00 5.00 3.00 1.00 0.50 2" is core 2 at 90 percent
          // idle.
          Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+)");

          Matcher matcher = pattern.matcher(output);

          while (matcher.find()) {
            ++processors;

            row = new HashMap<>();

            row.put("CPU Core Idle (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(1).trim()));

            row.put("CPU Core User (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()));

            row.put("CPU Core System (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()));

            row.put("CPU Core I/O (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()));

            row.put("CPU Core Interrupt (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()));

            // Core utilization is 100 minus the converted idle value, so idle 90 gives 10.
            row.put("CPU Core Utilization (%)", 100 - TraceOrgSDKUtil.getLongValue(row.get("CPU Core Idle (%)")));

            row.put("CPU Core", matcher.group(6).trim());

            totalCPUIdle = totalCPUIdle + TraceOrgSDKUtil.convertToLongValue(matcher.group(1).trim());
            totalCPUUser = totalCPUUser + TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
            totalCPUSystem = totalCPUSystem + TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());
            totalCPUIO = totalCPUIO + TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim());
            totalCPUInterrupt = totalCPUInterrupt + TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim());

            cpuCores.add(row);
          }

          if (processors > 0) {
            if (cpuCores.size() > 0) {
              metricDetails.put("CPU Logical Cores", cpuCores);
            }

            // A second, host-wide one-second sample is taken and only its Average line is kept;
            // its columns 3, 5, 6, 7 and 12 map in order to User, System, I/O, Interrupt and Idle.
            String cpuAverage = sshClient.executeCommand("mpstat  1 1 | grep 'Average'| awk '{print $3\" \"$5\" \"$6\" \"$7\" \"$12}'");

            pattern = Pattern.compile("(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)\\s(\\d+\\.\\d+)");

            matcher = pattern.matcher(cpuAverage.replace("\\n", ""));

            if (matcher.find()) {
              metricDetails.put("User CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(1).trim()));
              metricDetails.put("System CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()));
              metricDetails.put("I/O CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()));
              metricDetails.put("Interrupt CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()));
              metricDetails.put("Idle CPU (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()));

              metricDetails.put("CPU (%)", 100 - TraceOrgSDKUtil.getLongValue(metricDetails.get("Idle CPU (%)")));
            } else {
              // Used when the Average line does not parse: integer means of the per-core sums.
              // Cores idle at 90 and 70 give 160 / 2 = 80 idle and CPU (%) 20.
              metricDetails.put("Idle CPU (%)", totalCPUIdle / processors);
              metricDetails.put("User CPU (%)", totalCPUUser / processors);
              metricDetails.put("System CPU (%)", totalCPUSystem / processors);
              metricDetails.put("I/O CPU (%)", totalCPUIO / processors);
              metricDetails.put("Interrupt CPU (%)", totalCPUInterrupt / processors);

              metricDetails.put("CPU (%)", 100 - TraceOrgSDKUtil.getLongValue(metricDetails.get("Idle CPU (%)")));
            }
          }
        }
      } else {
        if (output != null && !output.equals("\n")) {

          // After the header lines are filtered out, exactly three vmstat lines must remain; only
          // the last is read, since the first vmstat sample covers the time since boot. Tokens are
          // user, system and idle, and a missing token becomes 0.
          String[] cpuOutput = output.split("\\n");

          if (cpuOutput.length == 3) {
            output = cpuOutput[2].trim();

            StringTokenizer stringTokenizerOutput = new StringTokenizer(output);

            metricDetails.put("User CPU (%)", TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0));

            metricDetails.put("System CPU (%)", TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0));

            metricDetails.put("Idle CPU (%)", TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0));

            metricDetails.put("CPU (%)", 100 - TraceOrgSDKUtil.getLongValue(metricDetails.get("Idle CPU (%)")));
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }
  }

  /**
   * Reads local file systems from df in KiB, skipping the header and any tmpfs, cdrom or none
   * lines. Returns one row per volume with sizes in MB and writes the totals into metricDetails.
   * Returns null when the command gives null or a bare newline.
   */
  private List<HashMap<String, Object>> getLogicalDiskDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshUtil) throws Exception {
    List<HashMap<String, Object>> diskUsageDetails = null;

    long overAllUsage = 0, overAllFree = 0, overAllSize = 0, overAllPercentage = 0;

    if (sshUtil != null) {
      String output = sshUtil.executeCommand("df -l -k | grep -vE '^Filesystem|tmpfs|cdrom|none' | awk '{ print $1\" \"$2\" \"$3\" \"$4\" \"$5\" \"$6}'");

      if (output != null && !output.equals("\n")) {
        diskUsageDetails = new ArrayList();
        // Groups are device, size, used, available, use% and mount point; the percent sign is
        // required, so lines without it are skipped.
        Pattern pattern = Pattern.compile("(.*)[\\s\\n\\r]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)[\\s]+(\\d+)%[\\s]+(.*)");
        Matcher matcher = pattern.matcher(output);

        while (matcher.find()) {
          HashMap<String, Object> row = new HashMap();

          // KiB become MB by integer division, so 10485760 KiB is 10240 MB, and volumes under 1024
          // KiB give 0 and are left out.
          long volumeCapacity = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) / 1024;

          if (volumeCapacity > 0) {
            row.put("Disk Volume", matcher.group(1).trim());

            row.put("Disk Volume Capacity (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) / 1024);

            row.put("Disk Volume Used (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()) / 1024);

            row.put("Disk Volume Free (MB)", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()) / 1024);

            row.put("Disk Volume Utilization (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()));

            row.put("Disk Volume Mount Path", matcher.group(6).trim());

            overAllSize = overAllSize + (long)row.get("Disk Volume Capacity (MB)");

            overAllUsage = overAllUsage + (long)row.get("Disk Volume Used (MB)");

            overAllFree = overAllFree + (long)row.get("Disk Volume Free (MB)");

            overAllPercentage = overAllPercentage + (long)row.get("Disk Volume Utilization (%)");

            diskUsageDetails.add(row);
          }
        }

        // The overall percentage is recomputed from the MB totals rather than averaged: 2048 of
        // 10240 MB plus 10240 of 20480 MB gives 12288 * 100 / 30720 = 40. Totals are written only
        // when some space is in use.
        if (overAllSize > 0 && overAllUsage != 0 && diskUsageDetails.size() > 0) {
          overAllPercentage = (overAllUsage * 100) / overAllSize;

          metricDetails.put("Disk Capacity (MB)", overAllSize);
          metricDetails.put("Used Disk (MB)", overAllUsage);
          metricDetails.put("Free Disk (MB)", overAllFree);
          metricDetails.put("Disk (%)", overAllPercentage);
        }
      }
    }

    return diskUsageDetails;
  }

  /**
   * Fills installed, used, free and overall memory, buffer and cache sizes, and swap figures in MB
   * from several free invocations.
   */
  private void setMemoryDetails(HashMap<String, Object> metricDetails, TraceOrgSSHUtil sshClient) throws Exception {
    if (sshClient != null) {
      String output = sshClient.executeCommand("free -m |grep -i mem |awk '{print $2\"  \" $3\"  \" $6\"  \" $7}'");

      if (output != null && !output.equals("\n")) {
        StringTokenizer stringTokenizerOutput = new StringTokenizer(output);

        long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
        long usedMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
        long buffMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
        buffMem += TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);

        // Columns 6 and 7 of the Mem line are subtracted from used; a positive result keeps this
        // reading. Tokens 7985 6000 500 1500 give used 4000, Memory 50% (400000 / 7985), free
        // 3985, overall used 6000, overall free 1985 and overall 75%.
        usedMem = usedMem - buffMem;

        if (usedMem > 0) {
          long perUsage = 0;

          if (totalMem > 0) {
            perUsage = (usedMem * 100) / totalMem;
          }

          long freeMem = totalMem - usedMem;

          metricDetails.put("Installed Memory (MB)", totalMem);
          metricDetails.put("Used Memory (MB)", usedMem);
          metricDetails.put("Free Memory (MB)", freeMem);
          metricDetails.put("Memory (%)", perUsage);

          metricDetails.put("Overall Used Memory (MB)", usedMem + buffMem);

          metricDetails.put("Overall Free Memory (MB)", totalMem - (usedMem + buffMem));

          if (totalMem > 0) {
            metricDetails.put("Overall Memory (%)", (usedMem + buffMem) * 100 / totalMem);
          }
        } else {
          // Otherwise the Mem line is read again as columns 2, 3, 4, 6 and 7: total, used, free,
          // column 6 and available. Available becomes Free Memory, free becomes Overall Free
          // Memory, and the overall percentage adds column 6 to used: 7985 total, 2000 used and
          // 1000 in column 6 give 300000 / 7985 = 37.
          output = sshClient.executeCommand("free -m |grep -i mem |awk '{print $2\"  \" $3\"  \" $4\"  \" $6\"  \" $7}'");

          stringTokenizerOutput = new StringTokenizer(output);

          totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
          usedMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
          long freeMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
          buffMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
          long availMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);

          long perUsage = 0;

          if (totalMem > 0) {
            perUsage = (usedMem * 100) / totalMem;
          }

          metricDetails.put("Installed Memory (MB)", totalMem);
          metricDetails.put("Used Memory (MB)", usedMem);
          metricDetails.put("Free Memory (MB)", availMem);
          metricDetails.put("Memory (%)", perUsage);

          metricDetails.put("Overall Used Memory (MB)", usedMem);

          metricDetails.put("Overall Free Memory (MB)", freeMem);

          if (totalMem > 0) {
            metricDetails.put("Overall Memory (%)", (usedMem + buffMem) * 100 / totalMem);
          }
        }
      }

      // free without -m reports KiB, hence the division by 1024, so 204800 gives 200. If this
      // prints nothing usable, free -m supplies the same columns already in MB.
      output = sshClient.executeCommand("free -w |grep -i mem |awk '{print $6\"  \" $7}'");

      if (output != null && !output.equals("\n")) {
        StringTokenizer stringTokenizerOutput = new StringTokenizer(output);

        long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
        long usedMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);

        metricDetails.put("Buffered Memory (MB)", totalMem / 1024);
        metricDetails.put("Cached Memory (MB)", usedMem / 1024);
      } else {
        output = sshClient.executeCommand("free -m |grep -i mem |awk '{print $6\"  \" $7}'");

        if (output != null && !output.equals("\n")) {
          StringTokenizer stringTokenizerOutput = new StringTokenizer(output);

          long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
          long usedMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);

          metricDetails.put("Buffered Memory (MB)", totalMem);
          metricDetails.put("Cached Memory (MB)", usedMem);
        }
      }

      // The swap line gives total and used MB. A zero total reports 0% and 0 free instead of
      // dividing; 2048 total with 512 used gives 25% and 1536 free.
      output = sshClient.executeCommand("free -m | grep -i swap |awk '{print $2\"  \" $3}'");

      if (output != null && !output.equals("\n")) {
        StringTokenizer stringTokenizerOutput = new StringTokenizer(output);

        long totalMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);
        long usedMem = TraceOrgSDKUtil.convertToLongValue(stringTokenizerOutput.hasMoreTokens() ? stringTokenizerOutput.nextToken() : 0);

        long perUsage;

        if (totalMem == 0) {
          perUsage = 0;
        } else {
          perUsage = (usedMem * 100) / totalMem;
        }

        metricDetails.put("Swap Memory (MB)", totalMem);
        metricDetails.put("Used Swap Memory (MB)", usedMem);
        metricDetails.put("Free Swap Memory (MB)", totalMem > 0 ? totalMem - usedMem : 0);
        metricDetails.put("Swap Memory (%)", perUsage);
      }
    }
  }

  /**
   * Returns one row per device from extended iostat with KiB units. The column-14 probe decides
   * whether column 14 or column 12 is read as "Disk I/O Time (%)"; the other fields are columns 1,
   * 4, 5, 6, 7 and 9.
   */
  private List<HashMap<String, Object>> getDiskIODetails(TraceOrgSSHUtil sshUtil) throws Exception {
    List<HashMap<String, Object>> diskIODetails = null;

    if (sshUtil != null) {
      String output = sshUtil.executeCommand("iostat -d -xk | grep -vE 'Linux|Device' | awk '{print $14}'");

      if (output.replace("\\n", "").replace("\\r", "").trim().length() > 0) {
        output = sshUtil.executeCommand(" iostat -d -xk | grep -vE 'Linux|Device' |awk '{print $1\" \"$4\" \"$5\" \"$6\" \"$7\" \"$9\" \"$14}'");
      } else {
        output = sshUtil.executeCommand("iostat -d -xk | grep -vE 'Linux|Device' |awk '{print $1\" \"$4\" \"$5\" \"$6\" \"$7\" \"$9\" \"$12}'");
      }

      if (output != null && !output.equals("\n")) {
        HashMap<String, Object> row;

        diskIODetails = new ArrayList();

        // Every numeric field must carry a fractional part, and only its integer part is captured:
        // "sda 1.50 2.75 12.00 40.25 0.10 3.20" gives reads 1, writes 2, 12 and 40 KiB/s, queue 0
        // and 3 percent.
        Pattern pattern = Pattern.compile("(.+)\\s(\\d+)(?:\\.\\d+)\\s(\\d+)(?:\\.\\d+)\\s(\\d+)(?:\\.\\d+)\\s(\\d+)(?:\\.\\d+)\\s(\\d+)(?:\\.\\d+)\\s(\\d+)(?:\\.\\d+)");

        Matcher matcher = pattern.matcher(output);

        while (matcher.find()) {
          row = new HashMap();

          row.put("Disk", matcher.group(1).trim());

          row.put("Disk Reads/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()));

          row.put("Disk Writes/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()));

          // Ops/sec sums the integer read and write rates. Byte rates multiply KiB/s by 1024, so
          // 12 KiB/s becomes 12288 bytes/sec.
          row.put("Disk I/O Ops/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim()) + TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim()));

          row.put("Disk Byte Reads/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(4).trim()) * 1024);

          row.put("Disk Byte Writes/sec", TraceOrgSDKUtil.convertToLongValue(matcher.group(5).trim()) * 1024);

          row.put("Disk Bytes/sec", TraceOrgSDKUtil.getLongValue(row.get("Disk Byte Writes/sec")) + TraceOrgSDKUtil.getLongValue(row.get("Disk Byte Reads/sec")));

          row.put("Disk Queue Length", TraceOrgSDKUtil.convertToLongValue(matcher.group(6).trim()));

          row.put("Disk I/O Time (%)", TraceOrgSDKUtil.convertToLongValue(matcher.group(7).trim()));


          diskIODetails.add(row);
        }
      }
    }

    return diskIODetails;
  }

  /**
   * Runs ifconfig and turns each interface's cumulative RX and TX byte counters into bit rates.
   * The text-only overload below repeats the same parsing for output gathered elsewhere, so a
   * change to one needs the same change in the other.
   */
  private void setNetworkCardDetails(TraceOrgSSHUtil sshClient, HashMap<String, Object> metricDetails, int monitorId) throws Exception {
    if (sshClient != null) {
      String output = sshClient.executeCommand("/sbin/ifconfig ");

      List<HashMap<String, Object>> networkInterfaceDetails = new ArrayList<>();

      if (output != null && !output.equals("")) {
        // The first pattern fits the layout with HWaddr, "inet addr", Bcast and "RX bytes:", so it
        // matches only interfaces that show a broadcast address.
        Pattern pattern = Pattern.compile("(\\S+)[\\s\\w]+:Ethernet\\s+HWaddr.*inet addr:\\S+\\s+Bcast:\\S+.*RX bytes:(\\d+).*TX bytes:(\\d+)");

        // Indented continuation lines are folded into the line above, so each interface block
        // becomes one line and ".*" cannot run into the next interface.
        Matcher matcher = pattern.matcher(output.replaceAll("\\n[ \\t]+", " "));

        HashMap<String, Object> interfaceDetails;

        // uptime stays -1 when System Uptime (Seconds) is absent; it is passed to calculateRate
        // with every counter.
        long ingressUtilization, egressUtilization, uptime = -1;

        if (TraceOrgSDKUtil.isMapValueNotBlank(metricDetails, "System Uptime (Seconds)")) {
          uptime = TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"));
        }

        String interfaceName;

        while (matcher.find()) {
          interfaceName = matcher.group(1).trim();

          interfaceDetails = new HashMap<>(0);
          interfaceDetails.put("Interface", interfaceName);

          ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
          egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());

          // Counters are bytes, so they are multiplied by 8 before calculateRate, which is keyed
          // per monitor and interface, as in "42_interface-in-traffic_eth0". Only positive results
          // are stored, and the combined traffic appears only when both directions were stored.
          ingressUtilization = ingressUtilization * 8;
          egressUtilization = egressUtilization * 8;

          ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
          if (ingressUtilization > 0) {
            interfaceDetails.put("Interface IN Traffic (bps)", ingressUtilization);
          }

          egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
          if (egressUtilization > 0) {
            interfaceDetails.put("Interface OUT Traffic (bps)", egressUtilization);
          }

          if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null
            && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
            interfaceDetails.put("Interface Traffic (bps)", ingressUtilization + egressUtilization);
          }

          networkInterfaceDetails.add(interfaceDetails);
        }

        // The layout "name: flags ... ether ... RX packets N bytes M ... TX packets N bytes M" is
        // tried only when the first pattern found nothing, so one output never yields the same
        // interface twice.
        if (networkInterfaceDetails.size() == 0) {
          pattern = Pattern.compile("([\\w.]+):.*ether.*RX packets\\s+\\d+\\s+bytes\\s+(\\d+).*"
            + "TX packets\\s+\\d+\\s+bytes\\s+(\\d+)");

          matcher = pattern.matcher(output.replaceAll("\\n[ \\t]+", " "));

          while (matcher.find()) {
            interfaceName = matcher.group(1).trim();

            interfaceDetails = new HashMap<>(0);
            interfaceDetails.put("Interface", interfaceName);

            ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
            egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());

            ingressUtilization = ingressUtilization * 8;
            egressUtilization = egressUtilization * 8;

            ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
            if (ingressUtilization > 0) {
              interfaceDetails.put("Interface IN Traffic (bps)", ingressUtilization);
            }

            egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
            if (egressUtilization > 0) {
              interfaceDetails.put("Interface OUT Traffic (bps)", egressUtilization);
            }

            if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null
              && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
              interfaceDetails.put("Interface Traffic (bps)", ingressUtilization + egressUtilization);
            }

            networkInterfaceDetails.add(interfaceDetails);
          }
        }
      }

      // Totals and the Interfaces list are written only when at least one interface matched.
      if (networkInterfaceDetails.size() > 0) {
        long networkINTraffic = 0;
        long networkOUTTraffic = 0;

        for (HashMap<String, Object> networkInterfaceDetail : networkInterfaceDetails) {
          networkINTraffic += TraceOrgSDKUtil.getLongValue(networkInterfaceDetail.get("Interface IN Traffic (bps)"));
          networkOUTTraffic += TraceOrgSDKUtil.getLongValue(networkInterfaceDetail.get("Interface OUT Traffic (bps)"));
        }

        metricDetails.put("Network IN Traffic (bps)", networkINTraffic);
        metricDetails.put("Network OUT Traffic (bps)", networkOUTTraffic);
        metricDetails.put("Network Traffic (bps)", networkINTraffic + networkOUTTraffic);

        metricDetails.put("Interfaces", networkInterfaceDetails);
      }
    }
  }

  /**
   * Same parsing as the SSH overload, applied to ifconfig text that parse passes in; exceptions
   * are caught and logged here instead of propagating.
   */
  private void setNetworkCardDetails(HashMap<String, Object> metricDetails, int monitorId, String output) throws Exception {
    try {
      List<HashMap<String, Object>> networkInterfaceDetails = new ArrayList<>();

      if (output != null && !output.equals("")) {
        Pattern pattern = Pattern.compile("(\\S+)[\\s\\w]+:Ethernet\\s+HWaddr.*inet addr:\\S+\\s+Bcast:\\S+.*RX bytes:(\\d+).*TX bytes:(\\d+)");

        Matcher matcher = pattern.matcher(output.replaceAll("\\n[ \\t]+", " "));

        HashMap<String, Object> interfaceDetails;

        long ingressUtilization, egressUtilization, uptime = -1;

        if (TraceOrgSDKUtil.isMapValueNotBlank(metricDetails, "System Uptime (Seconds)")) {
          uptime = TraceOrgSDKUtil.getLongValue(metricDetails.get("System Uptime (Seconds)"));
        }

        String interfaceName;

        while (matcher.find()) {
          interfaceName = matcher.group(1).trim();

          interfaceDetails = new HashMap<>(0);
          interfaceDetails.put("Interface", interfaceName);

          ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
          egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());

          ingressUtilization = ingressUtilization * 8;
          egressUtilization = egressUtilization * 8;

          ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
          if (ingressUtilization > 0) {
            interfaceDetails.put("Interface IN Traffic (bps)", ingressUtilization);
          }

          egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
          if (egressUtilization > 0) {
            interfaceDetails.put("Interface OUT Traffic (bps)", egressUtilization);
          }

          if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null
            && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
            interfaceDetails.put("Interface Traffic (bps)", ingressUtilization + egressUtilization);
          }

          networkInterfaceDetails.add(interfaceDetails);
        }

        if (networkInterfaceDetails.size() == 0) {
          pattern = Pattern.compile("([\\w.]+):.*ether.*RX packets\\s+\\d+\\s+bytes\\s+(\\d+).*"
            + "TX packets\\s+\\d+\\s+bytes\\s+(\\d+)");

          matcher = pattern.matcher(output.replaceAll("\\n[ \\t]+", " "));

          while (matcher.find()) {
            interfaceName = matcher.group(1).trim();

            interfaceDetails = new HashMap<>(0);
            interfaceDetails.put("Interface", interfaceName);

            ingressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(2).trim());
            egressUtilization = TraceOrgSDKUtil.convertToLongValue(matcher.group(3).trim());

            ingressUtilization = ingressUtilization * 8;
            egressUtilization = egressUtilization * 8;

            ingressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-in-traffic_" + interfaceName, ingressUtilization, uptime);
            if (ingressUtilization > 0) {
              interfaceDetails.put("Interface IN Traffic (bps)", ingressUtilization);
            }

            egressUtilization = TraceOrgRedisClientUtil.calculateRate(monitorId + "_interface-out-traffic_" + interfaceName, egressUtilization, uptime);
            if (egressUtilization > 0) {
              interfaceDetails.put("Interface OUT Traffic (bps)", egressUtilization);
            }

            if (interfaceDetails.containsKey("Interface IN Traffic (bps)") && interfaceDetails.get("Interface IN Traffic (bps)") != null
              && interfaceDetails.containsKey("Interface OUT Traffic (bps)") && interfaceDetails.get("Interface OUT Traffic (bps)") != null) {
              interfaceDetails.put("Interface Traffic (bps)", ingressUtilization + egressUtilization);
            }

            networkInterfaceDetails.add(interfaceDetails);
          }
        }
      }

      if (networkInterfaceDetails.size() > 0) {
        long networkINTraffic = 0;
        long networkOUTTraffic = 0;

        for (HashMap<String, Object> networkInterfaceDetail : networkInterfaceDetails) {
          networkINTraffic += TraceOrgSDKUtil.getLongValue(networkInterfaceDetail.get("Interface IN Traffic (bps)"));
          networkOUTTraffic += TraceOrgSDKUtil.getLongValue(networkInterfaceDetail.get("Interface OUT Traffic (bps)"));
        }

        metricDetails.put("Network IN Traffic (bps)", networkINTraffic);
        metricDetails.put("Network OUT Traffic (bps)", networkOUTTraffic);
        metricDetails.put("Network Traffic (bps)", networkINTraffic + networkOUTTraffic);

        metricDetails.put("Interfaces", networkInterfaceDetails);
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }
  }

  /**
   * Turns the requested names into a grep alternation and delegates to the four-argument overload.
   * For "*", top's column 12 is read and every line after the COMMAND header is collected, so
   * "java" and "sshd" become "java\|sshd". Otherwise asterisks are dropped and commas become "\|",
   * so "java*,ssh" becomes "java\|ssh".
   */
  private List<HashMap<String, Object>> getProcessDetails(TraceOrgSSHUtil sshClient, String processes, HashMap<String, Object> metricDetails) {
    StringBuilder processList = null;
    List<HashMap<String, Object>> processMetrics = null;

    try {
      if (sshClient != null) {
        processMetrics = new ArrayList<>();

        if (processes.trim().equals("*")) {
          String output = sshClient.executeCommand("top -b -n 1 | awk '{print $12}'");

          if (output != null && !output.equals("")) {

            processList = new StringBuilder();
            StringTokenizer tokenizer = new StringTokenizer(output, "\n");
            String result;
            boolean commandFound = false;

            while (tokenizer.hasMoreTokens()) {
              result = tokenizer.nextToken();

              if (result.trim().equalsIgnoreCase("COMMAND")) {
                commandFound = true;
              }

              if (commandFound && !result.trim().equalsIgnoreCase("COMMAND")) {
                processList.append(result.trim()).append(",");
              }
            }
          }

          if (processList != null && processList.length() > 0) {
            // The trailing comma is deleted before commas become "\|", so the pattern has no empty
            // last alternative.
            processMetrics = getProcessDetails(sshClient, processList.deleteCharAt(processList.lastIndexOf(",")).toString().replace(",", "\\|"), processMetrics, metricDetails);
          }
        } else {
          processMetrics = getProcessDetails(sshClient, processes.replace("*", "").replace(",", "\\|"), processMetrics, metricDetails);
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return processMetrics;
  }

  /**
   * Counterpart used by parse. It reads raw top, free, pidstat and ps text left in the map under
   * the four process-* keys, removes those keys and stores the rows under "Processes". All four
   * must be non-empty, or the map is left unchanged.
   */
  private void getProcessDetails(HashMap<String, Object> metricDetails) {
    List<HashMap<String, Object>> processDetails = null;

    Pattern pattern = Pattern.compile("(\\w.*)\\s+(\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)\\s+(.*)");
    long processMemory = 0;

    try {
      if (metricDetails.get("process-details") != null && !TraceOrgSDKUtil.getStringValue(metricDetails.get("process-details")).isEmpty()
        && metricDetails.get("process-memory-details") != null && !TraceOrgSDKUtil.getStringValue(metricDetails.get("process-memory-details")).isEmpty()
        && metricDetails.get("process-state-details") != null && !TraceOrgSDKUtil.getStringValue(metricDetails.get("process-state-details")).isEmpty()
        && metricDetails.get("process-thread-details") != null && !TraceOrgSDKUtil.getStringValue(metricDetails.get("process-thread-details")).isEmpty()) {

        String output = TraceOrgSDKUtil.getStringValue(metricDetails.remove("process-details"));

        if (output != null && !output.equals("")) {
          HashMap<String, Object> row;
          Matcher matcher;

          processDetails = new ArrayList<>();

          String memoryOutput = TraceOrgSDKUtil.getStringValue(metricDetails.remove("process-memory-details"));
          String pidStatOutput = TraceOrgSDKUtil.getStringValue(metricDetails.remove("process-state-details"));
          String pidThreadCount = TraceOrgSDKUtil.getStringValue(metricDetails.remove("process-thread-details"));
          HashMap<Integer, String> processDiskIODetails = getProcessDiskIODetails(pidStatOutput);
          HashMap<Integer, Integer> processThreadCountDetails = getPidThreadCount(pidThreadCount);

          matcher = pattern.matcher(output);

          int processInstances = 1;
          int count = 0;

          while (matcher.find()) {
            count++;
            String processName = matcher.group(5).trim();

            row = new HashMap<>();
            HashMap<String, HashMap<String, Object>> processMetrics = new HashMap<>();

            // Rows after the first get "#" plus their match position, counted across all names:
            // matches sshd, java, java become "sshd", "java#2" and "java#3", so repeated names
            // stay distinct.
            if (count > 1) {
              processMetrics.put(processName + "#" + count, row);
              row.put("Process", processName + "#" + count);
            } else {
              processMetrics.put(processName, row);
              row.put("Process", processName);
            }

            int processId = TraceOrgSDKUtil.getIntegerValue(matcher.group(2));
            row.put("Process User", matcher.group(1));
            row.put("Process Id", processId);


            if (processThreadCountDetails.size() > 0 && processThreadCountDetails.containsKey(processId)) {
              row.put("Process Threads", processThreadCountDetails.get(processId));
            }

            float processCPU = TraceOrgSDKUtil.getFloatValue(matcher.group(3).trim());

            // Per-process CPU divides top's %CPU by "CPU Cores", so 150.0 on 4 cores gives 37.5
            // before conversion; "Process CPU Time (%)" keeps the undivided value.
            row.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(processCPU / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("CPU Cores"))));

            row.put("Process CPU Time (%)", TraceOrgSDKUtil.convertToLongValue(processCPU));

            if (memoryOutput != null && !memoryOutput.equals("")) {
              // Memory in KB is %MEM of the free -m total times 1024: 2.5% of 8000 MB is 8192000 *
              // 2.5 / 100 = 204800 KB.
              processMemory = TraceOrgSDKUtil.convertToLongValue(memoryOutput.trim()) * 1024;
            }

            if (processMemory != -1) {
              float processMemoryKB = (TraceOrgSDKUtil.getFloatValue(matcher.group(4)) * processMemory) / 100f;
              row.put("Process Memory (KB)", TraceOrgSDKUtil.convertToLongValue(processMemoryKB));
            }

            row.put("Process Instances", processInstances);

            // Disk I/O comes from the pid-keyed "reads,writes" strings built by
            // getProcessDiskIODetails. The KiB/s sum is turned into bytes, and a process without
            // an entry reports 0.
            if (processDiskIODetails.size() > 0 && processDiskIODetails.containsKey(processId) && processDiskIODetails.get(processId).trim().length() > 0) {
              long processDiskReads = TraceOrgSDKUtil.convertToLongValue(processDiskIODetails.get(processId).split(",")[0].trim());
              long processDiskWrites = TraceOrgSDKUtil.convertToLongValue(processDiskIODetails.get(processId).split(",")[1].trim());

              row.put("Process I/O (Bytes/sec)", (processDiskReads + processDiskWrites) * 1024);
            } else {
              row.put("Process I/O (Bytes/sec)", 0);
            }

            // processMetrics is created for each match and holds one row, so each match appends
            // exactly one row.
            if (processMetrics.size() > 0) {
              processDetails.addAll(processMetrics.keySet().stream().map(processMetrics::get).collect(Collectors.toList()));
            }
          }
        }
      }

      if (processDetails != null && !processDetails.isEmpty()) {
        metricDetails.put("Processes", processDetails);
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }
  }

  /**
   * Returns the service names known to the host and also adds rows to serviceMetrics for lines
   * that already state a service's condition. systemctl unit files are used only when service
   * --status-all prints nothing. Returns null when neither command gave output or an exception
   * occurred.
   */
  private HashSet<String> getServices(TraceOrgSSHUtil sshClient, List<HashMap<String, Object>> serviceMetrics) {
    HashSet<String> services = null;

    try {
      String output = sshClient.executeCommand("service --status-all");

      if (output != null && !output.equals("") && !output.equals("\r\n") && !output.equals("\n")) {
        services = new HashSet<>();

        StringTokenizer tokenizer = new StringTokenizer(output, "\n");
        String name;

        while (tokenizer.hasMoreTokens()) {
          name = tokenizer.nextToken();

          // Bracketed lines such as " [ + ]  cron" keep the text starting two characters past the
          // last "]", trimmed, giving "cron".
          if (name.length() > 0 && name.indexOf("]") > 0) {
            name = name.substring(name.lastIndexOf("]") + 2);
            services.add(name.trim());
          } else if (name.length() > 0 && (name.contains("is disabled") || name.contains("is stopped") || name.contains("is running"))) {

            HashMap<String, Object> row = new HashMap<>();
            // The greedy first group makes "is" match its last occurrence. "sshd (pid 1234) is
            // running..." gives name "sshd (pid 1234)" and state "running". "foo is disabled"
            // matches the "is" inside "disabled", leaving "foo is d" and "abled", which is why
            // that case strips "is d".
            Pattern pattern = Pattern.compile("(.*)\\s*is\\s*(\\w+)");
            Matcher matcher = pattern.matcher(name);

            if (matcher.find()) {
              String serviceName = matcher.group(1).trim();
              String serviceStatus = matcher.group(2).trim();

              if (serviceName.contains("pid") && serviceStatus.contains("running")) {
                row.put("Service", serviceName.replaceAll("\\(pid.*", "").replace("(", "").trim());
                row.put("Service Status", "Running");
              } else {
                row.put("Service", serviceName);
                if (serviceStatus.equalsIgnoreCase("stopped")) {
                  row.put("Service Status", "Stopped");
                } else if (serviceStatus.equalsIgnoreCase("abled")) {
                  row.put("Service", serviceName.replace("is d", "").trim());
                  row.put("Service Status", "Disabled");
                } else {
                  row.put("Service Status", serviceStatus);
                }
              }

              if (row.size() == 2) {
                serviceMetrics.add(row);
              }
            }
          }
        }
      } else {
        // Unit names such as "cron.service" lose their ".service" suffix before being added.
        output = sshClient.executeCommand("systemctl list-unit-files | grep 'service' | awk '{print $1}'");

        if (output != null && !output.equals("\r\n") && !output.equals("\n")) {
          services = new HashSet<>();

          StringTokenizer tokenizer = new StringTokenizer(output, "\n");
          String service;

          while (tokenizer.hasMoreTokens()) {
            service = tokenizer.nextToken().replace(".service", "");
            services.add(service);
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return services;
  }

  /**
   * A comma list of names or "*" patterns yields one row per requested name. A pattern such as
   * "ssh*" is checked by substring against every known service name, so it can pick up both "ssh"
   * and "sshd". A bare "*" request returns an empty list. Rows that getServices adds while listing
   * services are included as well.
   */
  private List<HashMap<String, Object>> getServicesDetails(TraceOrgSSHUtil sshClient, String services) {
    List<HashMap<String, Object>> serviceMetrics = null;

    try {
      if (sshClient != null) {
        serviceMetrics = new ArrayList<>();

        if (!services.equalsIgnoreCase("*")) {
          HashSet<String> serviceList = getServices(sshClient, serviceMetrics);

          for (String serviceName : services.split(",")) {
            if (serviceName.contains("*")) {
              // The lambda needs an effectively final reference to the same list.
              List<HashMap<String, Object>> finalServiceDetails = serviceMetrics;

              serviceList.forEach((service) -> {
                if (service.contains(serviceName.replace("*", "").trim())) {
                  setServiceDetails(sshClient, service, finalServiceDetails);
                }
              });
            } else {
              setServiceDetails(sshClient, serviceName, serviceMetrics);
            }
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return serviceMetrics;
  }

  /**
   * Queries one service's status and appends a row whose "Service Status" is Running or Stopped;
   * exceptions are logged and no row is added.
   */
  private void setServiceDetails(TraceOrgSSHUtil sshClient, String serviceName, List<HashMap<String, Object>> serviceMetrics) {
    try {
      if (serviceName != null && serviceName.trim().length() > 0) {
        try {
          // the service name may come from remote output, so it is passed single-quoted
          String quotedServiceName = "'" + serviceName.trim().replace("'", "'\\''") + "'";

          String commandToExecute = "service " + quotedServiceName + " status";

          String partialResult = sshClient.executeCommand(commandToExecute);

          // An empty reply to the plain service command is retried with /sbin/service.
          if (partialResult.equalsIgnoreCase("") || partialResult.equalsIgnoreCase("\n") || partialResult.equalsIgnoreCase("\r\n")) {
            partialResult = sshClient.executeCommand("/sbin/service " + quotedServiceName + " status");
          }

          HashMap<String, Object> row = new HashMap<>();

          row.put("Service", serviceName);

          int index, pid = -1;
          String token, result = partialResult;

          // For multi-line replies, the first line that names the service and says "running" is
          // preferred; if no line does, the whole reply is examined.
          if (partialResult.split("\n").length > 1) {
            for (String output : partialResult.split("\n")) {
              if (output.contains(serviceName) && output.contains("running")) {
                result = output;
                break;
              }
            }
          }

          // When a pid is present, it is parsed from "(pid N)", so "sshd (pid  1234) is
          // running..." gives 1234. If no pid is parsed, the status is Stopped.
          if (result.contains("pid") && result.contains("running.")) {
            StringTokenizer stringToken = new StringTokenizer(result, "\n");

            while (stringToken.hasMoreTokens()) {
              token = stringToken.nextToken();
              if (token.length() > 0) {
                if (token.contains("running")) {
                  row.put("Service Status", "Running");
                }

                if (token.contains("pid")) {
                  index = token.indexOf("(pid") + 4;

                  token = token.substring(index, token.indexOf(")"));
                  String[] tokens = token.trim().split(" ");

                  if (tokens.length > 0) {
                    pid = Integer.parseInt(tokens[0]);
                  }
                }
              }
            }

            if (pid == -1) {
              row.put("Service Status", "Stopped");
            }
          } else if (!result.contains("start/running") && !result.contains("running") || result.contains("not running")) {
            row.put("Service Status", "Stopped");
          } else {
            row.put("Service Status", "Running");
          }

          if (row.size() > 0) {
            serviceMetrics.add(row);
          }
        } catch (Exception exception) {
          _logger.error(exception);
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }
  }

  /**
   * Greps one top snapshot for the alternation and builds one row per matching line. awk reorders
   * the fields to user, pid, %CPU, %MEM and command so the shared pattern can read them. Memory,
   * pidstat and per-thread ps output are each fetched once and reused for every row.
   */
  private List<HashMap<String, Object>> getProcessDetails(TraceOrgSSHUtil sshClient, String process, List<HashMap<String, Object>> processDetails, HashMap<String, Object> metricDetails) {
    Pattern pattern = Pattern.compile("(\\w.*)\\s+(\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)\\s+(.*)");
    long processMemory = 0;

    try {
      if (process != null && process.trim().length() > 0) {
        // process names may come from remote output, so single quotes are escaped inside the quoted grep pattern
        String output = sshClient.executeCommand("top -b -n 1 | grep '" + process.replace("'", "'\\''") + "' | awk '{print $2\" \"$1\" \"$9\" \"$10\" \"$12}'");

        if (output != null && !output.equals("")) {
          Matcher matcher = pattern.matcher(output);

          // The Mem total in MB from free -m, read once, is the base for every row's memory
          // figure.
          String memoryOutput = sshClient.executeCommand("free -m |grep -i mem |awk '{print $2}'");
          String pidStatOutput = sshClient.executeCommand("pidstat -d | awk '{print $4\" \"$5\" \"$6}'");
          // ps -e -T prints one line per thread with the owning PID first; getPidThreadCount
          // counts those lines.
          String pidThreadCount = sshClient.executeCommand("ps -e -T | awk '{print $1}'");
          HashMap<Integer, String> processDiskIODetails = getProcessDiskIODetails(pidStatOutput);
          HashMap<Integer, Integer> processThreadCountDetails = getPidThreadCount(pidThreadCount);

          // Either helper returns null on empty input; empty maps let the lookups below run
          // without null checks.
          if (processDiskIODetails == null) {
            processDiskIODetails = new HashMap<>();
          }

          if (processThreadCountDetails == null) {
            processThreadCountDetails = new HashMap<>();
          }

          HashMap<String, Object> row;

          int processInstances = 1;
          int count = 0;

          while (matcher.find()) {
            count++;
            String processName = matcher.group(5).trim();

            row = new HashMap<>();
            HashMap<String, HashMap<String, Object>> processMetrics = new HashMap<>();
            if (count > 1) {
              processMetrics.put(processName + "#" + count, row);
              row.put("Process", processName + "#" + count);
            } else {
              processMetrics.put(processName, row);
              row.put("Process", processName);
            }

            int processId = TraceOrgSDKUtil.getIntegerValue(matcher.group(2));
            row.put("Process User", matcher.group(1));
            row.put("Process Id", processId);


            if (processThreadCountDetails.size() > 0 && processThreadCountDetails.containsKey(processId)) {
              row.put("Process Threads", processThreadCountDetails.get(processId));
            }

            float processCPU = TraceOrgSDKUtil.getFloatValue(matcher.group(3).trim());

            row.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(processCPU / TraceOrgSDKUtil.convertToLongValue(metricDetails.get("CPU Cores"))));

            row.put("Process CPU Time (%)", TraceOrgSDKUtil.convertToLongValue(processCPU));

            if (memoryOutput != null && !memoryOutput.equals("")) {
              processMemory = TraceOrgSDKUtil.convertToLongValue(memoryOutput.trim()) * 1024;
            }

            if (processMemory != -1) {
              float processMemoryKB = (TraceOrgSDKUtil.getFloatValue(matcher.group(4)) * processMemory) / 100f;
              row.put("Process Memory (KB)", TraceOrgSDKUtil.convertToLongValue(processMemoryKB));
            }

            row.put("Process Instances", processInstances);

            if (processDiskIODetails.size() > 0 && processDiskIODetails.containsKey(processId) && processDiskIODetails.get(processId).trim().length() > 0) {
              long processDiskReads = TraceOrgSDKUtil.convertToLongValue(processDiskIODetails.get(processId).split(",")[0].trim());
              long processDiskWrites = TraceOrgSDKUtil.convertToLongValue(processDiskIODetails.get(processId).split(",")[1].trim());

              row.put("Process I/O (Bytes/sec)", (processDiskReads + processDiskWrites) * 1024);
            } else {
              row.put("Process I/O (Bytes/sec)", 0);
            }

            if (processMetrics.size() > 0) {
              processDetails.addAll(processMetrics.keySet().stream().map(processMetrics::get).collect(Collectors.toList()));
            }
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return processDetails;
  }

  /**
   * Maps pid to "reads,writes" from pidstat -d columns 4 to 6, so "1040 12.50 3.00" becomes 1040
   * mapped to "12.50,3.00". Lines without a pid followed by two decimal-like numbers, such as
   * headers, are skipped, and a later line for the same pid replaces the earlier one. Returns null
   * for empty input.
   */
  private HashMap<Integer, String> getProcessDiskIODetails(String output) {
    HashMap<Integer, String> result = null;

    try {
      if (output != null && !output.equals("")) {
        Pattern ioDiskPattern = Pattern.compile("(\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)");
        Matcher ioProcessDiskMatcher;
        String[] diskIODetails = output.split("\n");

        result = new HashMap<>();

        for (int index = 0; index < diskIODetails.length; index++) {
          ioProcessDiskMatcher = ioDiskPattern.matcher(diskIODetails[index]);

          if (ioProcessDiskMatcher.find()) {
            result.put(TraceOrgSDKUtil.getIntegerValue(ioProcessDiskMatcher.group(1)), ioProcessDiskMatcher.group(2) + "," + ioProcessDiskMatcher.group(3));
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return result;
  }

  /**
   * Counts how often each pid appears as the first number on a line. With one ps line per thread,
   * pid 812 appearing five times gives 5 threads. The PID header has no digits and is skipped.
   * Returns null for empty input.
   */
  private HashMap<Integer, Integer> getPidThreadCount(String output) {
    HashMap<Integer, Integer> result = null;

    try {
      if (output != null && !output.equals("")) {
        result = new HashMap<>();

        Pattern pidThreadCountPattern = Pattern.compile("(\\d+)");
        Matcher pidThreadCountMatcher;
        String[] pidThreadCount = output.split("\n");

        int processId;

        for (int index = 0; index < pidThreadCount.length; index++) {
          pidThreadCountMatcher = pidThreadCountPattern.matcher(pidThreadCount[index]);

          if (pidThreadCountMatcher.find()) {
            processId = TraceOrgSDKUtil.getIntegerValue(pidThreadCountMatcher.group(1));

            if (result.containsKey(processId)) {
              result.put(processId, result.get(processId) + 1);
            } else {
              result.put(processId, 1);
            }
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }

    return result;
  }

  /**
   * Looks up one pid and appends a row, fetching thread count and I/O for that pid alone instead
   * of sharing them as the list path does. "Process Id" is the argument itself, and Process CPU
   * (%) is set only when CPU Cores is positive.
   */
  private void setProcessDetails(TraceOrgSSHUtil sshClient, long processId, List<HashMap<String, Object>> processes, HashMap<String, Object> metricDetails) {
    Pattern pattern = Pattern.compile("(\\w.*)\\s+(\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)\\s+(.*)");
    Pattern ioDiskPattern = Pattern.compile("(\\d+)\\s+(\\d+)(?:.\\d+)\\s+(\\d+)(?:.\\d+)");
    long processMemory = 0;

    try {
      // -p limits top to this pid, and awk uses the same field order as the list path so the
      // shared pattern applies.
      String output = sshClient.executeCommand("top -b -n 1 -p " + processId + " | awk '{print $2\" \"$1\" \"$9\" \"$10\" \"$12}'");

      if (output != null && !output.equals("")) {
        Matcher matcher = pattern.matcher(output);
        Matcher ioProcessDiskMatcher;
        String memoryOutput = sshClient.executeCommand("free -m |grep -i mem |awk '{print $2}'");

        HashMap<String, Object> row;

        while (matcher.find()) {
          String processName = matcher.group(5).trim();

          row = new HashMap<>();
          row.put("Process", processName);
          row.put("Process User", matcher.group(1));

          row.put("Process Id", processId);

          // ps hH prints one header-less line per thread, so the line count is the thread count.
          output = sshClient.executeCommand("ps hH p " + matcher.group(2) + " | wc -l");

          if (output != null && !output.equals("")) {
            row.put("Process Threads", TraceOrgSDKUtil.convertToLongValue(output.trim()));
          }

          float processCPU = TraceOrgSDKUtil.getFloatValue(matcher.group(3).trim());

          long cpuCores = TraceOrgSDKUtil.convertToLongValue(metricDetails.get("CPU Cores"));

          if (cpuCores > 0) {
            row.put("Process CPU (%)", TraceOrgSDKUtil.convertToLongValue(processCPU / cpuCores));
          }

          row.put("Process CPU Time (%)", TraceOrgSDKUtil.convertToLongValue(processCPU));

          if (memoryOutput != null && !memoryOutput.equals("")) {
            processMemory = TraceOrgSDKUtil.convertToLongValue(memoryOutput.trim()) * 1024;
          }

          if (processMemory != -1) {
            float processMemoryKB = (TraceOrgSDKUtil.getFloatValue(matcher.group(4)) * processMemory) / 100f;

            row.put("Process Memory (KB)", TraceOrgSDKUtil.convertToLongValue(processMemoryKB));
          }

          // Only pidstat lines whose first number equals this pid are used, and fractional parts
          // are dropped: "812 4.20 1.80" gives (4 + 1) * 1024 = 5120 bytes/sec.
          output = sshClient.executeCommand("pidstat -p " + processId + " -d | awk '{print $4\" \"$5\" \"$6}'");

          if (output != null && !output.equals("")) {
            ioProcessDiskMatcher = ioDiskPattern.matcher(output);

            while (ioProcessDiskMatcher.find()) {
              if (row.get("Process Id").toString().equals(ioProcessDiskMatcher.group(1).trim())) {
                long processDiskReads = TraceOrgSDKUtil.convertToLongValue(ioProcessDiskMatcher.group(2).trim());
                long processDiskWrites = TraceOrgSDKUtil.convertToLongValue(ioProcessDiskMatcher.group(3).trim());

                row.put("Process I/O (Bytes/sec)", (processDiskReads + processDiskWrites) * 1024);
              }
            }
          }

          if (row.size() > 0) {
            processes.add(row);
          }
        }
      }
    } catch (Exception exception) {
      _logger.error(exception);
    }
  }

  /**
   * Returns the success shape of discover for the context's host, without ping, port or credential
   * checks.
   */
  public HashMap<String, Object> testDiscover(HashMap<String, Object> context) throws Exception {
    HashMap<String, Object> result = new HashMap<>();

    HashMap<String, Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
    String host = TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));

    result.put("status", "success");

    List<String> nodes = new ArrayList<>();

    nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + "," + "ip:" + TraceOrgSDKUtil.resolveIp(host));

    result.put("result", nodes);

    return result;
  }

  /**
   * Builds a map shaped like collect's output from random and fixed values without any connection;
   * the argument is not read. The helper calls also write their aggregate keys into the same map.
   */
  public HashMap<String, Object> testCollect(HashMap<String, Object> hashMap) throws Exception {
    HashMap<String, Object> metricDetails = new HashMap<>();

    Random random = new Random();

    metricDetails.put("RTT (ms)", random.nextInt(20));

    metricDetails.put("Disk Volumes", testGetDiskVolumeDetail(metricDetails, random));

    metricDetails.put("System Uptime (Seconds)", 86400);

    metricDetails.put("Uptime", "1 day 0 hour 0 minute");

    metricDetails.put("Disks", testGetDiskIODetail(random));

    // Swap total is drawn from 1000..5999 MB and used from 0..999, so free stays positive; the
    // percentage is integer-divided, so 500 of 2000 gives 25.
    int swapMem = random.nextInt(5000) + 1000;

    metricDetails.put("Swap Memory (MB)", swapMem);

    int usedSwapMem = random.nextInt(1000);

    metricDetails.put("Used Swap Memory (MB)", usedSwapMem);

    metricDetails.put("Free Swap Memory (MB)", swapMem - usedSwapMem);

    metricDetails.put("Swap Memory (%)", usedSwapMem * 100 / swapMem);

    metricDetails.put("Buffered Memory (MB)", swapMem / 1024);

    metricDetails.put("Cached Memory (MB)", usedSwapMem / 1024);

    // Used memory is drawn from 3000..3999 of a fixed 7985 MB, so 3500 gives 3500 * 100 / 7985 =
    // 43%.
    int totalMem = 7985;

    metricDetails.put("Installed Memory (MB)", totalMem);

    int usedMem = random.nextInt(1000) + 3000;
    metricDetails.put("Used Memory (MB)", usedMem);

    metricDetails.put("Free Memory (MB)", totalMem - usedMem);

    metricDetails.put("Memory (%)", usedMem * 100 / totalMem);

    int buffMem = random.nextInt(1000);
    metricDetails.put("Overall Used Memory (MB)", usedMem + buffMem);

    metricDetails.put("Overall Free Memory (MB)", totalMem - (usedMem + buffMem));

    metricDetails.put("Overall Memory (%)", (usedMem + buffMem) * 100 / totalMem);

    metricDetails.put("Interfaces", testGetInterfaceDetail(metricDetails, random));

    metricDetails.put("Running Processes", random.nextInt(700));

    metricDetails.put("Threads", random.nextInt(700));

    metricDetails.put("Vendor", "");

    metricDetails.put("Model", "Intel(R) Core(TM) i3-2100 CPU @ 3.10GHz");

    metricDetails.put("OS Name", "GNU/Linux");

    metricDetails.put("CPU Type", "x86_64");

    metricDetails.put("System Name", "sampleappsystems");

    metricDetails.put("OS Version", "4.4.0-79-generic");

    metricDetails.put("Processor Queue Length", random.nextInt(10));

    metricDetails.put("Blocked Processes", random.nextInt(10));

    metricDetails.put("Interrupts/sec", random.nextInt(20));

    metricDetails.put("Context Switches/sec", random.nextInt(50));

    metricDetails.put("Open File Descriptors", random.nextInt(15000));

    metricDetails.put("CPU Cores", random.nextInt(18) + 2);

    metricDetails.put("CPU Logical Cores", testGetCPUCoreDetails(metricDetails, random));

    metricDetails.put("Processes", testGetProcessDetails(random));

    metricDetails.put("Services", testGetServicesDetails());

    return metricDetails;
  }

  /**
   * Builds one random core row and copies its values to the host-wide CPU keys. CPU (%) is 100
   * minus idle, while the core's own utilization is drawn separately.
   */
  public List<HashMap<String, Object>> testGetCPUCoreDetails(HashMap<String, Object> metricDetails, Random random) {
    List<HashMap<String, Object>> coreDetails = new ArrayList<>();

    HashMap<String, Object> metric = new HashMap<>();

    metric.put("CPU Core", random.nextInt(100));

    metric.put("CPU Core Interrupt (%)", random.nextInt(100));

    metric.put("CPU Core I/O (%)", random.nextInt(100));

    metric.put("CPU Core System (%)", random.nextInt(100));

    metric.put("CPU Core User (%)", random.nextInt(100));

    metric.put("CPU Core Idle (%)", random.nextInt(100));

    metric.put("CPU Core Utilization (%)", random.nextInt(100));

    coreDetails.add(metric);

    metricDetails.put("Idle CPU (%)", metric.get("CPU Core Idle (%)"));
    metricDetails.put("User CPU (%)", metric.get("CPU Core User (%)"));
    metricDetails.put("System CPU (%)", metric.get("CPU Core System (%)"));
    metricDetails.put("I/O CPU (%)", metric.get("CPU Core I/O (%)"));
    metricDetails.put("Interrupt CPU (%)", metric.get("CPU Core Interrupt (%)"));

    metricDetails.put("CPU (%)", 100 - TraceOrgSDKUtil.getLongValue(metricDetails.get("Idle CPU (%)")));

    return coreDetails;
  }

  /**
   * Builds one row per fixed name with random ids and figures; the "#" suffixes follow the
   * numbering collect gives repeated processes.
   */
  public List<HashMap<String, Object>> testGetProcessDetails(Random random) {
    String[] name = {"cmd", "sampleapp#3", "sampleapp#4", "sampleapp#5", "khelper#34", "khelper#35", "khelper#67", "khelper#38", "khelper#54", "khelper#84", "khelper#52", "khelper#56", "khelper#45", "khelper#55", "khelper#134", "acpid#82", "acpid#83", "acpid#84", "atd#84", "atd#85", "atd#86", "atd#87", "atd#88", "atd#89", "atd#90", "atd#91", "atd#92", "awk#80", "awk#81", "awk#82", "awk#83", "awk#84", "awk#85", "awk#86", "awk#87", "awk#88", "awk#89", "awk#90", "awk#91", "clickhouse+#86", "clickhouse+#87", "clickhouse+#88", "clickhouse+#89", "clickhouse+#90"};
    ArrayList<String> processesName = new ArrayList<>(Arrays.asList(name));
    List<HashMap<String, Object>> processDetails = new ArrayList<>();
    HashMap<String, Object> metric;

    for (String process : processesName) {
      metric = new HashMap<>();

      metric.put("Process", process);

      metric.put("Process User", "");

      metric.put("Process Id", random.nextInt(1000));

      metric.put("Process Threads", random.nextInt(400) + 100);

      metric.put("Process CPU (%)", random.nextInt(100));

      metric.put("Process CPU Time (%)", random.nextInt(100));

      metric.put("Process Memory (KB)", random.nextInt(1000));

      metric.put("Process Instances", random.nextInt(50));

      metric.put("Process I/O (Bytes/sec)", random.nextInt(50));

      processDetails.add(metric);
    }

    return processDetails;
  }

  /**
   * IN is (2000..3999) * 1024 and OUT is (1000..1999) * 1024 bps, so draws of 3000 and 1500 give
   * 3072000 and 1536000; the same figures become the network totals.
   */
  public List<HashMap<String, Object>> testGetInterfaceDetail(HashMap<String, Object> metricDetails, Random random) {
    List<HashMap<String, Object>> interfaceDetail = new ArrayList<>();

    HashMap<String, Object> metric = new HashMap<>();

    int inTraffic = (random.nextInt(2000) + 2000) * 1024;
    int outTraffic = (random.nextInt(1000) + 1000) * 1024;

    metric.put("Interface", "eth0");

    metric.put("Interface IN Traffic (bps)", inTraffic);

    metric.put("Interface OUT Traffic (bps)", outTraffic);

    metric.put("Interface Traffic (bps)", inTraffic + outTraffic);

    interfaceDetail.add(metric);

    metricDetails.put("Network IN Traffic (bps)", inTraffic);
    metricDetails.put("Network OUT Traffic (bps)", outTraffic);
    metricDetails.put("Network Traffic (bps)", inTraffic + outTraffic);

    return interfaceDetail;
  }

  /**
   * Builds one fixed device row with each figure drawn from 0..49; the byte total is drawn on its
   * own rather than summed.
   */
  public List<HashMap<String, Object>> testGetDiskIODetail(Random random) {
    List<HashMap<String, Object>> diskIODetail = new ArrayList<>();

    HashMap<String, Object> metric = new HashMap<>();

    metric.put("Disk", "udev");

    metric.put("Disk Reads/sec", random.nextInt(50));

    metric.put("Disk Writes/sec", random.nextInt(50));

    metric.put("Disk Byte Reads/sec", random.nextInt(50));

    metric.put("Disk Byte Writes/sec", random.nextInt(50));

    metric.put("Disk Queue Length", random.nextInt(50));

    metric.put("Disk I/O Time (%)", random.nextInt(50));

    metric.put("Disk Bytes/sec", random.nextInt(50));

    diskIODetail.add(metric);

    return diskIODetail;
  }

  /**
   * Each volume's used MB is its minimum plus a draw within its range, so index 0 lies in
   * 1000..1299 of 4987 MB, and 1200 gives 1200 * 100 / 4987 = 24%. Totals sum all four volumes.
   */
  public List<HashMap<String, Object>> testGetDiskVolumeDetail(HashMap<String, Object> metricDetails, Random random) {
    List<HashMap<String, Object>> diskDetails = new ArrayList<>();

    String[] disks = {"udev", "/dev/sda1", "/dev/mapper/vg0-sampleapp", "/dev/dm-0"};
    int[] diskCapacity = {4987, 360, 77478, 14992};
    int[] minDiskVolume = {1000, 50, 35000, 5000};
    int[] diskVolumeRange = {300, 20, 5000, 1000};

    long overAllSize = 0, overAllUsed = 0;
    int total, used;
    HashMap<String, Object> metric;

    for (int index = 0; index < disks.length; index++) {
      metric = new HashMap<>();

      total = diskCapacity[index];

      overAllSize += total;

      metric.put("Disk Volume", disks[index]);

      metric.put("Disk Volume Capacity (MB)", total);

      used = random.nextInt(diskVolumeRange[index]) + minDiskVolume[index];

      overAllUsed += used;

      metric.put("Disk Volume Used (MB)", used);

      metric.put("Disk Volume Free (MB)", total - used);

      metric.put("Disk Volume Utilization (%)", used * 100 / total);

      diskDetails.add(metric);
    }

    metricDetails.put("Disk Capacity (MB)", overAllSize);
    metricDetails.put("Used Disk (MB)", overAllUsed);
    metricDetails.put("Free Disk (MB)", overAllSize - overAllUsed);
    metricDetails.put("Disk (%)", (overAllUsed * 100) / overAllSize);

    return diskDetails;
  }

  /**
   * Each array element, status words included, becomes its own service row, and every row is
   * reported as Running.
   */
  public List<HashMap<String, Object>> testGetServicesDetails() {
    String[] name = {"acpid", "Running", "apparmor", "Stopped", "atd", "Running", "clickhouse-server", "Running", "cron", "Running", "dbus", "Running", "friendly-recovery", "Stopped", "grub-common", "Stopped", "sampleapp", "Running", "procps", "Stopped", "redis-cli", "Stopped", "redis-server", "Stopped", "resolvconf", "Running", "rsync", "Stopped", "rsyslog", "Running", "ssh", "Running", "sudo", "Stopped", "sysstat", "Stopped", "udev", "Running", "unattended-upgrades", "Stopped", "urandom", "Stopped", "x11-common", "Stopped"};
    ArrayList<String> services = new ArrayList<>(Arrays.asList(name));
    List<HashMap<String, Object>> serviceDetails = new ArrayList<>();
    HashMap<String, Object> metric;

    for (String service : services) {
      metric = new HashMap<>();

      metric.put("Service", service);

      metric.put("Service Status", "Running");

      serviceDetails.add(metric);
    }

    return serviceDetails;
  }
}
