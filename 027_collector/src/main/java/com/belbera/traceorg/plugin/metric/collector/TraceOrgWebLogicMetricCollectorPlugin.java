/*
 * Discovers and polls a WebLogic server over JMX for the plugin framework. discover checks
 * reachability with an optional nmap ping and then a TCP port check. It also requires two client
 * jars under plugin-lib and tries a JMX connection, reporting a numeric Status and error text in
 * its result map. collect opens a connection described by buildWebLogicJMXContext and reads memory
 * and runtime uptime first. It then reads thread-pool, JMS, SAF agent, JTA and server attributes,
 * and finally calls the per-resource helpers, which derive per-second rates from the uptime
 * already stored in the shared metrics map. Each call builds and destroys its own connection, and
 * nothing is kept between calls.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.jmxutil.TraceOrgJMXUtil;
import com.belbera.traceorg.networkutil.TraceOrgNetworkUtil;
import com.belbera.traceorg.sdk.plugin.metric.TraceOrgMetricCollectorPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXServiceURL;

/**
 * Implements the collector plugin contract with the logger as its only field, so discover and
 * collect for different hosts share no state.
 */
public class TraceOrgWebLogicMetricCollectorPlugin implements TraceOrgMetricCollectorPlugin {
	/**
	 * Shared logger tagged with the collector name; it records reachability and connection
	 * failures as warnings and dumps the final result maps at debug level.
	 */
	private static final TraceOrgLogger _logger = new TraceOrgLogger(
			TraceOrgWebLogicMetricCollectorPlugin.class, "WebLogic Metric Collector");

	/**
	 * Nothing to prepare here: connections are opened per call inside discover and collect.
	 */
	@Override
	public void init(HashMap<String, Object> context) throws Exception {

	}

	@Override
	public HashMap<String, Object> discover(HashMap<String, Object> context) throws Exception {
		// Map returned to the caller. "Status" starts at 0 and stays 0 when the context,
		// plugin-context, host or port is missing, and in that case no error-code is set either.
		HashMap<String, Object> result = new HashMap<>();
		// Reachability flag, true by default, so that when no ping check is requested the flow
		// goes straight to the port check.
		boolean status = true;
		TraceOrgJMXUtil jmxUtil = null;
		String host = null;
		result.put("Status", (short) 0);
		try {
			if (context != null) {
				// Connection settings (host, port, optional username and password) live in the
				// nested plugin-context map, while flags such as ping-check-required and the
				// timeout sit on the outer context.
				HashMap<String,Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
				if (pluginContext != null) {
					host=TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					if (host != null && pluginContext.get("port") != null) {
						
						int port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
						// The nmap ping runs only when both flags equal the string "yes". If
						// ping-check-required is "yes" but nmap-ping is absent or any other value,
						// the host is treated as reachable and only the port test decides.
						if (context.get("ping-check-required") != null
								&& context.get("ping-check-required").equals("yes")) {
							if (context.get("nmap-ping") != null && context.get("nmap-ping").equals("yes")) {
								status = TraceOrgNetworkUtil.isHostReachableUsingNMap(host);
							} else {
								status = true;
							}
						}

						if (status) {
							// A failed TCP check on the configured port sets Status 4 below, the
							// same code used for a failed ping; the two cases differ only in the
							// error-code text.
							status = TraceOrgNetworkUtil.isPortReachable(host, port);
							if (status) {
								// Status 1 is set as soon as the port answers, before the jar
								// check and the JMX connection, so a missing jar or a failed JMX
								// connection still reports Status 1 together with an error-code.
								result.put("Status", (short) 1);
								// Timeout in seconds, default 60; buildWebLogicJMXContext turns it
								// into milliseconds for the JMX request wait.
								int timeout=60;
								if(context.containsKey("metric-collect-timeout"))
									timeout=TraceOrgSDKUtil.getIntegerValue(context.get("metric-collect-timeout"));

								// Credentials are passed only when both username and password are
								// present; if either one is missing, the connection is built with
								// neither.
								if (pluginContext.get("username") != null
										&& pluginContext.get("password")!= null) {
									HashMap<String, Object> jmxContext = buildWebLogicJMXContext(host, port,
											TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")),timeout);
									jmxUtil = new TraceOrgJMXUtil(
											(JMXServiceURL) jmxContext.get("serviceURL"),
											(Hashtable) jmxContext.get("context"));
								} else {
									HashMap<String, Object> jmxContext = buildWebLogicJMXContext(host, port, null,
											null,timeout);
									jmxUtil = new TraceOrgJMXUtil(
											(JMXServiceURL) jmxContext.get("serviceURL"),
											(Hashtable) jmxContext.get("context"));
								}
								
								// Both client jars must exist under plugin-lib in the current
								// directory before a connection is attempted. If either is absent,
								// discovery stops with an error-code and init is never called.
								File pluginLibWLClient=new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR+"plugin-lib"+TraceOrgSDKConstants.PATH_SEPARATOR+"wlclient.jar");
								File pluginLibWLJmxClient=new File(TraceOrgSDKConstants.CURRENT_DIR+TraceOrgSDKConstants.PATH_SEPARATOR+"plugin-lib"+TraceOrgSDKConstants.PATH_SEPARATOR+"wljmxclient.jar");
												
								if(!pluginLibWLClient.exists() || !pluginLibWLJmxClient.exists()) {
									_logger.warn(
											"wljmxclient and wlclient Required To Discover WebLogic Monitor" + host);
									result.put("error-code",
											"wljmxclient and wlclient Required To Discover WebLogic Monitor "+host);	
								}
								else 
								{
									// On success the discovered node is a single string of the
									// form host:<name>,ip:<address>, built from the configured
									// host by resolveHost and resolveIp. The lowercase "status"
									// key, separate from the numeric "Status", is set to success.
									if (jmxUtil.init()) {
										result.put("status", "success");
										List<String> nodes = new ArrayList<>();
										nodes.add("host:" + TraceOrgSDKUtil.resolveHost(host) + ",ip:"
												+ TraceOrgSDKUtil.resolveIp(host));
										result.put("result", nodes);
									} else {
										_logger.warn("failed to establish jmx connection " + host);
										result.put("error-code", "Failed to establish JMX connection "+host);
									}	
								}								
							} else {
								_logger.warn(String.format("Port [%s] not available on [%s]", port, host));
								result.put("error-code", String.format("Port [%s] not available on [%s]", port, host));
								result.put("Status", (short) 4);
							}
						} else {
							result.put("error-code", String.format("Ping Failed [%s]", host));
							_logger.warn(String.format("Ping Failed [%s]", host));
							result.put("Status", (short) 4);
						}
					}
				}
			}
		} catch (Exception exception) {
			// Any exception on this path, not only a login failure, is reported with the same
			// Invalid Credentials text plus the exception message; Status keeps whatever value it
			// had reached, 0 or 1.
			result.put("error-code", String.format("Invalid Credentials [%s]", host));
			result.put("error-exception", exception.getMessage());
			_logger.error(exception);
		} finally {
			// The JMX helper is released on every exit path, including the missing-jar branch
			// where init was never called.
			if (jmxUtil != null)
				jmxUtil.destroy();
		}

		_logger.debug(String.format("discovery result %s of %s ", result.toString(), host));
		return result;

	}

	@Override
	public HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception {
		// Stays null unless init succeeds, so callers get null for a missing context or
		// plugin-context, a failed connection, or an exception thrown before init. An exception
		// after init leaves a partly filled map.
		HashMap<String, Object> metricDetails = null;
		TraceOrgJMXUtil jmxUtil = null;
		String host = null;

		if (context != null) {
			HashMap<String,Object> pluginContext = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
			if (pluginContext != null) {
				try {
					host=TraceOrgSDKUtil.getStringValue(pluginContext.get("host"));
					int port = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("port"));
					int timeout=60;
					if(context.containsKey("metric-collect-timeout"))
						timeout=TraceOrgSDKUtil.getIntegerValue(context.get("metric-collect-timeout"));

					if (pluginContext.get("username") != null
							&& pluginContext.get("password") != null) {
						HashMap<String, Object> jmxContext = buildWebLogicJMXContext(host, port,
								TraceOrgSDKUtil.getStringValue(pluginContext.get("username")), TraceOrgSDKUtil.getStringValue(pluginContext.get("password")),timeout);
						jmxUtil = new TraceOrgJMXUtil((JMXServiceURL) jmxContext.get("serviceURL"),
								(Hashtable) jmxContext.get("context"));
					} else {
						HashMap<String, Object> jmxContext = buildWebLogicJMXContext(host, port, null, null,timeout);
						jmxUtil = new TraceOrgJMXUtil((JMXServiceURL) jmxContext.get("serviceURL"),
								(Hashtable) jmxContext.get("context"));
					}
					// Metric groups are read in a fixed order because later steps depend on
					// earlier ones. Memory comes first, then Runtime uptime, whose seconds value
					// is reused for every per-second rate here and, through the shared
					// metricDetails map, inside the helper methods.
					if (jmxUtil.init()) {
						metricDetails = new HashMap<>();
						// Maps each JMX attribute name to the label used as its key in the result.
						// getMBeanDetails returns values keyed by these labels, so the map is
						// cleared and refilled for each MBean type.
						HashMap<String, String> attributes = new HashMap<>();
						setMemoryMetrics(jmxUtil, metricDetails);
						/* server attributes */

						attributes.clear();
						attributes.put("Uptime", "System Uptime (Seconds)");
						HashMap<String, Object> metrics = jmxUtil.getMBeanDetails("*:type=Runtime,*", attributes);
						long uptime = 0;
						if (metrics != null) {
							// The raw uptime is read twice before its label is overwritten: once
							// for the formatted "Uptime" string and once for the seconds value.
							// Swapping these two puts would run convertToSeconds on an already
							// converted number.
							if (metrics.get("System Uptime (Seconds)") != null) {
								metrics.put("Uptime",
										TraceOrgSDKUtil.formatTime(TraceOrgSDKUtil
												.convertToSeconds(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)")))));
								metrics.put("System Uptime (Seconds)", TraceOrgSDKUtil
										.convertToSeconds(TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"))));
								// Stays 0 when the Runtime MBean gives no uptime, which disables
								// every rate below, since each rate is guarded by uptime > 0.
								uptime = TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"));
							}
							metricDetails.putAll(metrics);
						}

						attributes.put("PendingUserRequestCount", "Pending Requests");
						attributes.put("CompletedRequestCount", "Completed Requests");
						attributes.put("SharedCapacityForWorkManagers", "Shared Capacity WorkManagers");
						attributes.put("ExecuteThreadIdleCount", "Idle Threads");
						attributes.put("HoggingThreadCount", "Hogging Threads");
						attributes.put("StandbyThreadCount", "Standby Threads");
						attributes.put("QueueLength", "Request Queue Length");
						attributes.put("Throughput", "Requests/sec");
						attributes.put("ExecuteThreadTotalCount", "Threads");
						// Results are merged only when non-empty, so an absent ThreadPoolRuntime
						// MBean simply leaves these labels out of the result.
						metrics = jmxUtil.getMBeanDetails("*:Type=ThreadPoolRuntime,*", attributes);
						if (metrics != null && metrics.size() > 0)
							metricDetails.putAll(metrics);

						/* JMS */

						attributes.clear();
						attributes.put("ConnectionsTotalCount", "JMS Connections");
						attributes.put("ConnectionsCurrentCount", "JMS Active Connections");
						attributes.put("JMSServersCurrentCount", "JMS Active Servers");
						attributes.put("JMSServersTotalCount", "JMS Servers");
						metrics = jmxUtil.getMBeanDetails("*:Type=JMSRuntime,*", attributes);
						if (metrics != null && metrics.size() > 0) {
							// Rates are cumulative counters divided by uptime with integer
							// division, giving whole-number averages since start. For example,
							// 7200 connections over 3600 s gives 2, while 100 over 3600 s gives 0.
							if (uptime > 0 && metrics.get("JMS Connections") != null) {
								metrics.put("JMS Connections/sec",
										TraceOrgSDKUtil.getLongValue(metrics.get("JMS Connections")) / uptime);
							}
							metricDetails.putAll(metrics);
						}
						/* SAF AGENTS */

						attributes.clear();
						attributes.put("BytesPendingCount", "SAF Agent Pending Bytes");
						attributes.put("MessagesPendingCount", "SAF Agent Pending Messages");
						attributes.put("BytesCurrentCount", "SAF Agent Bytes");
						attributes.put("BytesReceivedCount", "SAF Agent Received Bytes");
						attributes.put("ConversationsTotalCount", "SAF Agent Conversations");
						attributes.put("ConversationsCurrentCount", "SAF Agent Active Conversations");
						attributes.put("FailedMessagesTotal", "SAF Agent Failed Messages");
						attributes.put("MessagesCurrentCount", "SAF Agent Current Messages");
						attributes.put("MessagesReceivedCount", "SAF Agent Received Messages");
						attributes.put("RemoteEndpointsCurrentCount", "SAF Agent Active Remote Endpoints");
						attributes.put("RemoteEndpointsTotalCount", "SAF Agent Remote Endpoints");

						// This form returns one attribute map per matching MBean, keyed by that
						// MBean's name string, instead of a single flattened map.
						HashMap<String, HashMap<String, Object>> resources = jmxUtil.getMBeanDetails(
								"*:Type=SAFAgentRuntime,*", "*", attributes);
						List<HashMap<String, Object>> resourceMetrics = new ArrayList<>();
						if (resources != null && !resources.isEmpty()) {
							for (String resource : resources.keySet()) {
								// The agent label is the value of the last comma-separated
								// key=value pair of the MBean name: "d:Type=T,Name=Agent1" yields
								// "Agent1". If that last part has no '=', the index throws and the
								// outer catch ends collection with whatever was gathered so far.
								resources.get(resource).put("SAF Agent", resource.split(",")[resource.split(",").length - 1]
										.split("=")[1].trim());
								if (uptime > 0 && resources.get(resource).get("SAF Agent Remote Endpoints") != null) {
									resources.get(resource).put("SAF Agent Remote Endpoints/sec",
											TraceOrgSDKUtil.getLongValue(resources.get(resource).get("SAF Agent Remote Endpoints")) / uptime);
								}

								if (uptime > 0 && resources.get(resource).get("SAF Agent Conversations") != null) {
									resources.get(resource).put("SAF Agent Conversations/sec",
											TraceOrgSDKUtil.getLongValue(resources.get(resource).get("SAF Agent Conversations")) / uptime);
								}
								resourceMetrics.add(resources.get(resource));
							}

							// SAF agents are stored as a list of per-agent maps under one key,
							// unlike the single-MBean groups, which are merged flat into
							// metricDetails.
							metricDetails.put("SAF Agents", resourceMetrics);
						}
						/* JTA */

						attributes.clear();
						attributes.put("ActiveTransactionsTotalCount", "Active Transactions");
						attributes.put("TransactionCommittedTotalCount", "Committed Transactions");
						attributes.put("TransactionHeuristicsTotalCount", "Heuristics Transactions");
						attributes.put("TransactionRolledBackAppTotalCount", "Application Rollback Transactions");
						attributes.put("TransactionRolledBackResourceTotalCount", "Resource Rollback Transactions");
						attributes.put("TransactionAbandonedTotalCount", "Abandoned Transactions");
						attributes.put("TransactionRolledBackSystemTotalCount", "System Rollback Transactions");
						attributes.put("TransactionRolledBackTimeoutTotalCount", "Timeout Rollback Transactions");
						attributes.put("TransactionRolledBackTotalCount", "Rolled Back Transactions");
						attributes.put("TransactionTotalCount", "Transactions");
						attributes.put("AverageCommitTime", "Average Transaction Commit Time (ms)");
						metrics = jmxUtil.getMBeanDetails("*:Type=JTARuntime,*", attributes);
						if (metrics != null && metrics.size() > 0) {
							if (uptime > 0 && metrics.get("Transactions") != null) {
								metrics.put("Transactions/sec",
										TraceOrgSDKUtil.getLongValue(metrics.get("Transactions")) / uptime);
							}
							metricDetails.putAll(metrics);
						}
						attributes.clear();
						attributes.put("CurrentDirectory", "Installation Directory");
						attributes.put("WeblogicVersion", "Version");
						// Installation directory and version come from ServerRuntime and are
						// merged flat like the other single-MBean groups.
						metrics = jmxUtil.getMBeanDetails("*:Type=ServerRuntime,*", attributes);
						if (metrics != null && metrics.size() > 0) {
							metricDetails.putAll(metrics);
						}
						/* JDBC Pool metrics */

						setJDBCPoolMetrics(jmxUtil, metricDetails);
						/* Persistent Stores */

						setPersistentStoreMetrics(jmxUtil, metricDetails);
						/* Work Managers */

						setWorkManagerMetrics(jmxUtil, metricDetails);
						/* Server Channels */
						setServerChannelMetrics(jmxUtil, metricDetails);

						// Each helper called above catches and logs its own failures, so a broken
						// resource group does not stop the remaining groups from being collected
						// before this dump.
						_logger.debug(String.format("metric details %s of %s", metricDetails.toString(), host));
					} 

				} catch (Exception exception) {
					// Errors are logged but not rethrown, so collect returns null or a partial map
					// rather than propagating the failure, even though its signature allows
					// throwing.
					_logger.error(exception);
					_logger.warn("failed to collect metric " + host);

				} finally {
					if (jmxUtil != null)
						jmxUtil.destroy();
				}
			}
		}
		return metricDetails;
	}

	/*-------server channels---------*/

	private void setServerChannelMetrics(TraceOrgJMXUtil jmxUtil, HashMap<String, Object> metrics) {
		// The "Name" to "Channel" mapping also acts as the filter below: only channels that report
		// a name are kept.
		HashMap<String, String> attributes = new HashMap<String, String>();
		try {
			attributes.put("Name", "Channel");
			attributes.put("PublicURL", "Channel URL");
			attributes.put("Protocol", "Channel Protocol");
			attributes.put("AcceptCount", "Channel Connections");
			attributes.put("BytesReceivedCount", "Channel Received Bytes");
			attributes.put("BytesSentCount", "Channel Sent Bytes");
			attributes.put("ConnectionsCount", "Channel Active Connections");
			attributes.put("MessagesReceivedCount", "Channel Received Messages");
			attributes.put("MessagesSentCount", "Channel Sent Messages");

			HashMap<String, HashMap<String, Object>> resourceMetrics = jmxUtil
					.getMBeanDetails("*:Type=ServerChannelRuntime,*", "*", attributes);
			if (resourceMetrics != null && resourceMetrics.size() > 0) {
				List<HashMap<String, Object>> channels = new ArrayList<HashMap<String, Object>>();
				// Uptime comes from the shared metrics map filled earlier in collect, so this
				// method must run after the Runtime MBean has been read; otherwise no rates or
				// totals are added.
				long uptime = 0;
				if (metrics.get("System Uptime (Seconds)") != null)
					uptime = TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"));
				for (String resource : resourceMetrics.keySet()) {
					HashMap<String, Object> channelMetrics = resourceMetrics.get(resource);
					if (channelMetrics != null && channelMetrics.containsKey("Channel")) {
						// Running totals of sent plus received values; each part is added only
						// when that counter is present and uptime is positive.
						long bytes = 0;
						long messages = 0;
						if (uptime > 0 && channelMetrics.get("Channel Connections") != null) {
							channelMetrics.put("Channel Connections/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Connections")) / uptime);
						}

						if (uptime > 0 && channelMetrics.get("Channel Sent Bytes") != null) {
							channelMetrics.put("Channel Sent Bytes/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Sent Bytes")) / uptime);
							bytes = TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Sent Bytes"));
						}

						if (uptime > 0 && channelMetrics.get("Channel Received Bytes") != null) {
							channelMetrics.put("Channel Received Bytes/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Received Bytes")) / uptime);
							bytes += TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Received Bytes"));
						}

						if (uptime > 0 && channelMetrics.get("Channel Sent Messages") != null) {
							channelMetrics.put("Channel Sent Messages/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Sent Messages")) / uptime);
							messages = TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Sent Messages"));
						}

						if (uptime > 0 && channelMetrics.get("Channel Received Messages") != null) {
							channelMetrics.put("Channel Received Messages/sec", TraceOrgSDKUtil
									.getLongValue(channelMetrics.get("Channel Received Messages")) / uptime);
							messages += TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Received Messages"));
						}

						// Combined totals and their rates are written only when uptime is
						// positive. For example, 3000 bytes sent and 600 received over 60 s give
						// Channel Bytes 3600 and Channel Bytes/sec 60. A missing counter
						// contributes 0 to its total.
						if (uptime > 0) {

							channelMetrics.put("Channel Bytes", bytes);
							channelMetrics.put("Channel Bytes/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Bytes")) / uptime);

							channelMetrics.put("Channel Messages", messages);
							channelMetrics.put("Channel Messages/sec",
									TraceOrgSDKUtil.getLongValue(channelMetrics.get("Channel Messages")) / uptime);

						}

						channels.add(channelMetrics);

					}
				}
				// The Channels key is left out entirely when no channel passed the filter, rather
				// than stored as an empty list.
				if (channels.size() > 0)
					metrics.put("Channels", channels);
			}
		} catch (Exception exception) {
			// Failures are logged and swallowed so that collect goes on with the remaining groups.
			_logger.error(exception);
		}
	}

	/*-------work managers---------*/

	private void setWorkManagerMetrics(TraceOrgJMXUtil jmxUtil, HashMap<String, Object> metrics) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		try {
			// The "Name" to "Work Manager" mapping is the filter: entries with no returned name
			// are dropped.
			attributes.put("Name", "Work Manager");
			attributes.put("CompletedRequests", "Work Manager Requests");
			attributes.put("PendingRequests", "Work Manager Pending Requests");
			attributes.put("StuckThreadCount", "Work Manager Stuck Threads");

			HashMap<String, HashMap<String, Object>> resourceMetrics = jmxUtil
					.getMBeanDetails("*:Type=WorkManagerRuntime,*", "*", attributes);
			if (resourceMetrics != null && resourceMetrics.size() > 0) {
				List<HashMap<String, Object>> workManagers = new ArrayList<HashMap<String, Object>>();
				for (String module : resourceMetrics.keySet()) {
					HashMap<String, Object> workManagerMetrics = resourceMetrics.get(module);
					// Uptime is re-read from the shared metrics map for each work manager and is
					// the same value every time; only the Requests/sec rate depends on it.
					long uptime = 0;
					if (metrics.get("System Uptime (Seconds)") != null)
						uptime = TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"));
					if (workManagerMetrics != null && workManagerMetrics.containsKey("Work Manager")) {
						if (uptime > 0 && workManagerMetrics.get("Work Manager Requests") != null) {
							workManagerMetrics.put("Work Manager Requests/sec",
									TraceOrgSDKUtil.getLongValue(workManagerMetrics.get("Work Manager Requests")) / uptime);
						}
						workManagers.add(workManagerMetrics);

					}
				}
				if (workManagers.size() > 0)
					metrics.put("Work Managers", workManagers);
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/*-------Persistent Stores---------*/

	private void setPersistentStoreMetrics(TraceOrgJMXUtil jmxUtil, HashMap<String, Object> metrics) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		try {
			// Only stores that report a Name are kept, and each counter gets a /sec rate from the
			// stored uptime when both the counter and a positive uptime are available.
			attributes.put("Name", "Persistent Store");
			attributes.put("CreateCount", "Persistent Store Creates");
			attributes.put("DeleteCount", "Persistent Store Deletes");
			attributes.put("ReadCount", "Persistent Store Reads");
			attributes.put("UpdateCount", "Persistent Store Updates");
			attributes.put("ObjectCount", "Persistent Store Objects");
			attributes.put("PhysicalWriteCount", "Persistent Store Writes");

			HashMap<String, HashMap<String, Object>> resourceMetrics = jmxUtil
					.getMBeanDetails("*:Type=PersistentStoreRuntime,*", "*", attributes);
			if (resourceMetrics != null && resourceMetrics.size() > 0) {
				List<HashMap<String, Object>> persistentStores = new ArrayList<HashMap<String, Object>>();
				long uptime = 0;
				if (metrics.get("System Uptime (Seconds)") != null)
					uptime = TraceOrgSDKUtil.getLongValue(metrics.get("System Uptime (Seconds)"));
				for (String module : resourceMetrics.keySet()) {
					HashMap<String, Object> persistentStoreMetrics = resourceMetrics.get(module);
					if (persistentStoreMetrics != null && persistentStoreMetrics.containsKey("Persistent Store")) {
						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Creates") != null) {
							persistentStoreMetrics.put("Persistent Store Creates/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Creates")) / uptime);
						}

						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Deletes") != null) {
							persistentStoreMetrics.put("Persistent Store Deletes/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Deletes")) / uptime);
						}

						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Reads") != null) {
							persistentStoreMetrics.put("Persistent Store Reads/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Reads")) / uptime);
						}

						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Updates") != null) {
							persistentStoreMetrics.put("Persistent Store Updates/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Updates")) / uptime);
						}

						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Objects") != null) {
							persistentStoreMetrics.put("Persistent Store Objects/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Objects")) / uptime);
						}

						if (uptime > 0 && persistentStoreMetrics.get("Persistent Store Writes") != null) {
							persistentStoreMetrics.put("Persistent Store Writes/sec", TraceOrgSDKUtil
									.getLongValue(persistentStoreMetrics.get("Persistent Store Writes")) / uptime);
						}

						persistentStores.add(persistentStoreMetrics);

					}
				}
				if (persistentStores.size() > 0)
					metrics.put("Persistent Stores", persistentStores);
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/*-------JDBC---------*/

	private void setJDBCPoolMetrics(TraceOrgJMXUtil jmxUtil, HashMap<String, Object> metrics) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		try {
			// JDBC pools get no derived rates; this helper drops entries with no Name and gathers
			// the rest into a list under JDBC Pools.
			attributes.put("Name", "JDBC Pool");
			attributes.put("ActiveConnectionsCurrentCount", "JDBC Pool Active Connections");
			attributes.put("ConnectionDelayTime", "JDBC Pool Connection Delay Time (ms)");
			attributes.put("ConnectionsTotalCount", "JDBC Pool Connections");
			attributes.put("CurrCapacity", "JDBC Pool Capacity");
			attributes.put("FailuresToReconnectCount", "JDBC Pool Reconnection Fails");
			attributes.put("LeakedConnectionCount", "JDBC Pool Leaked Connections");
			attributes.put("NumAvailable", "JDBC Pool Idle Connections");
			attributes.put("NumUnavailable", "JDBC Pool Used Connections");
			attributes.put("WaitingForConnectionCurrentCount", "JDBC Pool Connection Waiters");
			attributes.put("State", "JDBC Pool State");
			attributes.put("VersionJDBCDriver", "JDBC Pool Version");

			HashMap<String, HashMap<String, Object>> resourceMetrics = jmxUtil
					.getMBeanDetails("*:Type=JDBCDataSourceRuntime,*", "*", attributes);
			if (resourceMetrics != null && resourceMetrics.size() > 0) {
				List<HashMap<String, Object>> jdbcPools = new ArrayList<HashMap<String, Object>>();
				for (String module : resourceMetrics.keySet()) {
					HashMap<String, Object> jdbcMetrics = resourceMetrics.get(module);
					if (jdbcMetrics != null && jdbcMetrics.containsKey("JDBC Pool")) {
						jdbcPools.add(jdbcMetrics);

					}
				}
				if (jdbcPools.size() > 0)
					metrics.put("JDBC Pools", jdbcPools);
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

	/**
	 * No plugin-level resources to release; each JMX connection is destroyed at the end of the
	 * call that opened it.
	 */
	@Override
	public void destroy(HashMap<String, Object> context) throws Exception {

	}

	/**
	 * Returns a map with "serviceURL" and "context" entries, the two values both callers pass to
	 * the TraceOrgJMXUtil constructor. If building the URL throws, the error is logged and an
	 * empty map is returned.
	 */
	private HashMap<String, Object> buildWebLogicJMXContext(String hostAddress, int port, String userName,
			String password,int timeout) {
		HashMap<String, Object> result = new HashMap<>();
		Hashtable context = new Hashtable<>();
		try {
			String protocol = "t3";
			String jndiRoot = "/jndi/";
			String mServer = "weblogic.management.mbeanservers.domainruntime";
			JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostAddress, port, jndiRoot + mServer);
			// When no credentials are configured, these entries are left out, because Hashtable
			// rejects null values.
			if (userName != null)
				context.put("java.naming.security.principal", userName);
			if (password != null)
				context.put("java.naming.security.credentials", password);
			// Standard JMX remote property naming the package that is searched for the t3 protocol
			// provider.
			context.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
			// Seconds converted to milliseconds as a long; the default 60 becomes 60000.
			context.put("jmx.remote.x.request.waiting.timeout", (long) (timeout * 1000));
			result.put("serviceURL", serviceURL);
			result.put("context", context);
		} catch (Exception exception) {
			_logger.error(exception);
		}

		return result;
	}

	/*-------JVM Heap and Non Heap Usage---------*/

	private void setMemoryMetrics(TraceOrgJMXUtil jmxUtil, HashMap<String, Object> result) {
		try {
			HashMap<String, String> attributes = new HashMap<>();
			attributes.put("HeapMemoryUsage", "Heap Memory (MB)");
			attributes.put("NonHeapMemoryUsage", "Non Heap Memory (MB)");
			// The two memory attributes come back as composite values in the standard java.lang
			// MemoryUsage form, with used and max in bytes, so each one is removed and replaced by
			// plain numbers below.
			HashMap<String, Object> metrics = jmxUtil.getMBeanDetails("*java.lang:type=Memory,*", attributes);
			if (metrics != null) {
				if (metrics.get("Heap Memory (MB)") != null) {
					CompositeDataSupport composite = (CompositeDataSupport) metrics.remove("Heap Memory (MB)");
					// Bytes become whole megabytes by integer division: used 268435456 and max
					// 536870912 give 256 MB and 50%. A max of -1, which the JVM reports when the
					// limit is undefined, becomes 0 here, so the percentage is skipped.
					long max = TraceOrgSDKUtil.convertToLongValue(composite.get("max")) / (1024 * 1024);
					metrics.put("Heap Memory (MB)",
							TraceOrgSDKUtil.convertToLongValue(composite.get("used")) / (1024 * 1024));
					// The percentage is computed from the already rounded MB values, so it can
					// come out slightly lower than the byte-exact ratio.
					if (max > 0) {
						metrics.put("Heap Memory (%)",
								TraceOrgSDKUtil.convertToLongValue(metrics.get("Heap Memory (MB)")) * 100 / max);
					}
				}
				if (metrics.get("Non Heap Memory (MB)") != null) {
					CompositeDataSupport composite = (CompositeDataSupport) metrics.remove("Non Heap Memory (MB)");
					// Non-heap is handled the same way; when its max is undefined, only the MB
					// value is stored.
					long max = TraceOrgSDKUtil.convertToLongValue(composite.get("max")) / (1024 * 1024);
					metrics.put("Non Heap Memory (MB)",
							TraceOrgSDKUtil.convertToLongValue(composite.get("used")) / (1024 * 1024));
					if (max > 0) {
						metrics.put("Non Heap Memory (%)",
								TraceOrgSDKUtil.convertToLongValue(metrics.get("Non Heap Memory (MB)")) * 100 / max);
					}
				}
				// The converted values are merged into the caller's map only here, so a failure
				// earlier in this method is just logged and leaves the caller's map unchanged.
				result.putAll(metrics);
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}

}
