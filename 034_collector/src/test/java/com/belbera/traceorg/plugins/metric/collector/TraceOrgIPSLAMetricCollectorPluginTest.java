/*
 * Checks the IP SLA collector plug-in against Agent, an in-process SNMP agent on an ephemeral
 * loopback UDP port. The agent stores every value the plug-in writes and counts the SET requests
 * it gets. Each context holds the SLA type, community and target, and its monitor id is the row
 * index the plug-in writes on the agent, as rows 1, 11 to 13, 21 and 31 in the assertions show.
 * collect runs a fresh plug-in through init, collect and destroy, so each call starts with no
 * state left from the last. The tests either let the plug-in create rows, whose results the agent
 * fills with its rtt, or seed rows themselves to see what the plug-in keeps, replaces or only
 * reads. The "python-engine" property gives a path relative to the working directory, so these
 * tests expect to run from the directory that holds the module.
 */
package com.belbera.traceorg.plugins.metric.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class TraceOrgIPSLAMetricCollectorPluginTest
{
    /**
     * Column prefixes under which the row index is the last sub-identifier; under ADMIN, the agent
     * treats column 9 as the row status.
     */
    private static final String ADMIN = "1.3.6.1.4.1.9.9.42.1.2.1.1.";

    private static final String ECHO = "1.3.6.1.4.1.9.9.42.1.2.2.1.";

    private static final String JITTER = "1.3.6.1.4.1.9.9.42.1.3.5.1.";

    private Agent agent;

    @BeforeEach
    void start() throws Exception
    {
        agent = new Agent("public");
        System.setProperty("python-engine", "python3 034_collector/src/test/resources/ipsla-engine.py");
    }

    @AfterEach
    void stop() throws Exception
    {
        System.clearProperty("python-engine");
        // Closing the agent's Snmp session releases its UDP port.
        agent.snmp.close();
    }

    private HashMap<String, Object> context(String slaType, String community, int monitorId)
    {
        // Map.of is at its limit of ten pairs here. With a 500 ms timeout and no retries, a wrong
        // community costs one unanswered request.
        HashMap<String, Object> plugin = new HashMap<>(Map.of("host", "127.0.0.1", "port", agent.port, "version", "v2c",
                "community", community, "sla-type", slaType, "source-ip", "127.0.0.1", "target-ip", "127.0.0.1",
                "target-name", "localhost", "metric-collect-timeout", 500, "metric-collect-attempt", 0));
        return new HashMap<>(Map.of("plugin-context", plugin, "monitor_id", monitorId,
                "metric-collect-timeout", 500, "metric-collect-attempt", 0));
    }

    private HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception
    {
        TraceOrgIPSLAMetricCollectorPlugin plugin = new TraceOrgIPSLAMetricCollectorPlugin();
        plugin.init(context);
        try
        {
            return plugin.collect(context);
        }
        finally
        {
            plugin.destroy(context);
        }
    }

    @Test
    void discoverProbesTheAgentAndRejectsAWrongCommunity() throws Exception
    {
        TraceOrgIPSLAMetricCollectorPlugin plugin = new TraceOrgIPSLAMetricCollectorPlugin();
        HashMap<String, Object> context = context("Ping", "public", 1);
        plugin.init(context);

        HashMap<String, Object> result = plugin.discover(context);

        assertEquals("success", result.get("status"));
        assertEquals((short) 1, result.get("Status"));
        // replaceFirst strips the leading "host:<name>," up to the first comma, since the resolved
        // host name differs between machines.
        assertEquals("ip:127.0.0.1,Type:Ping", ((List<?>) result.get("result")).get(0).toString().replaceFirst("^host:[^,]*,", ""));
        // the probe row 1 was cleared, written (type, protocol) and cleared again: three SETs, no row left
        assertEquals(3, agent.sets);
        // Destroying the row removed every column with index 1, the type column among them.
        assertNull(agent.get(ADMIN + "4.1"));

        result = plugin.discover(context("Ping", "private", 1));

        assertEquals("Invalid Credentials [127.0.0.1]", result.get("error-code"));
        assertNull(result.get("status"));
    }

    @Test
    void collectCreatesThePingDnsAndHttpOperationsAndReadsTheirRtt() throws Exception
    {
        // Every row the plug-in creates active reports this round-trip time and a result code of
        // 1, which the plug-in gives back as 7 and "Reachable".
        agent.rtt = 7;

        HashMap<String, Object> ping = context("Ping", "public", 11);
        HashMap<String, Object> dns = context("DNS", "public", 12);
        // The HTTP target is replaced next with a URL rather than an address; it ends up in column
        // 15 of row 13.
        HashMap<String, Object> http = context("HTTP", "public", 13);
        ((HashMap<String, Object>) http.get("plugin-context")).put("target-ip", "http://127.0.0.1/index.html");

        assertEquals(Map.of("RTT (MS)", 7L, "IP SLA Status", "Reachable"), collect(ping));
        assertEquals(Map.of("RTT (MS)", 7L, "IP SLA Status", "Reachable"), collect(dns));
        assertEquals(Map.of("RTT (MS)", 7L, "IP SLA Status", "Reachable"), collect(http));

        assertEquals("TraceOrgIpSLA", agent.get(ADMIN + "2.11").toString());
        assertEquals(new IpAddress("127.0.0.1"), agent.get(ECHO + "2.11"));
        assertEquals(8, agent.get(ADMIN + "4.12").toInt());
        assertEquals("localhost", agent.get(ECHO + "11.12").toString());
        assertEquals(7, agent.get(ADMIN + "4.13").toInt());
        assertEquals("http://127.0.0.1/index.html", agent.get(ECHO + "15.13").toString());
        assertEquals(1, agent.get(ADMIN + "9.13").toInt());
    }

    @Test
    void collectReplacesARowOfAnotherOwnerAndReusesItsOwn() throws Exception
    {
        // row 21 belongs to someone else: same type, other name, active, with an old result
        agent.put(ADMIN + "2.21", new OctetString("OtherOwner"));
        agent.put(ADMIN + "4.21", new Integer32(1));
        agent.put(ADMIN + "9.21", new Integer32(1));
        agent.put(ECHO + "2.21", new IpAddress("10.0.0.9"));
        agent.put("1.3.6.1.4.1.9.9.42.1.2.10.1.1.21", new Gauge32(99));
        agent.put("1.3.6.1.4.1.9.9.42.1.2.10.1.2.21", new Integer32(1));
        agent.rtt = 3;

        // Trace: the stale 99 ms result is wiped when the row is destroyed, and the recreated row
        // reports rtt 3, so getting 3 rather than 99 shows the row was replaced. A single counted
        // SET means the destroy and the rewrite arrived in one request, since sets counts
        // requests, not bindings.
        assertEquals(Map.of("RTT (MS)", 3L, "IP SLA Status", "Reachable"), collect(context("Ping", "public", 21)));
        assertEquals("TraceOrgIpSLA", agent.get(ADMIN + "2.21").toString());
        assertEquals(new IpAddress("127.0.0.1"), agent.get(ECHO + "2.21"));
        assertEquals(1, agent.sets);

        // the row is now its own and active: the next run only reads it, and a failed operation gives its text
        agent.put("1.3.6.1.4.1.9.9.42.1.2.10.1.2.21", new Integer32(4));

        // The result code 4 was put straight into the agent map, so no SET is counted; it yields
        // "Timed Out" and no RTT entry.
        assertEquals(Map.of("IP SLA Status", "Timed Out"), collect(context("Ping", "public", 21)));
        assertEquals(1, agent.sets);
    }

    @Test
    void collectGivesAUDPJitterOperationsAveragesUnderTheirOwnDirections() throws Exception
    {
        // an active jitter row (type 9) of this plug-in whose source-to-destination (.63) and destination-to-source
        // (.64) averages differ
        agent.put(ADMIN + "2.31", new OctetString("TraceOrgIpSLA"));
        agent.put(ADMIN + "4.31", new Integer32(9));
        agent.put(ADMIN + "9.31", new Integer32(1));
        agent.put("1.3.6.1.4.1.9.9.42.1.2.10.1.1.31", new Gauge32(12));
        agent.put("1.3.6.1.4.1.9.9.42.1.2.10.1.2.31", new Integer32(1));
        agent.put(JITTER + "62.31", new Gauge32(5));
        agent.put(JITTER + "63.31", new Gauge32(3));
        agent.put(JITTER + "64.31", new Gauge32(8));

        // The seeded row is already owned and active, so zero SETs show that collect only reads
        // it.
        HashMap<String, Object> metrics = collect(context("UDP JITTER", "public", 31));

        assertEquals(5L, metrics.get("Jitter Avg"));
        assertEquals(3L, metrics.get("Source To Destination Avg"));
        assertEquals(8L, metrics.get("Destination To Source Avg"));
        assertEquals(0, agent.sets);
    }

    /*
     * A small SNMP v1/v2c agent on 127.0.0.1 (snmp4j's command responder) that plays the device: it answers sysDescr
     * and the RTT MIB values it holds and applies SETs in order. Row status 6 destroys the row, 5 creates it not in
     * service, 4 creates it active; an active new row completes one operation, taking `rtt` ms.
     */
    static final class Agent implements CommandResponder
    {
        /**
         * Prefix shared by every table the agent holds, used when a destroy clears a row across
         * all of them.
         */
        private static final OID RTT_MON = new OID("1.3.6.1.4.1.9.9.42.1");

        /**
         * Keyed by OID in sorted order. All access goes through synchronized methods because
         * snmp4j calls processPdu on its own thread while the test thread reads and seeds values.
         */
        private final TreeMap<OID, Variable> values = new TreeMap<>();

        private final String community;

        final Snmp snmp;

        final int port;

        /**
         * Volatile so that a value set by the test thread is seen by processPdu on the listener
         * thread.
         */
        volatile long rtt;

        /**
         * Counts SET requests, not variable bindings. Only processPdu increments it, under the
         * lock, while tests read it without one.
         */
        volatile int sets;

        Agent(String community) throws Exception
        {
            // Listen port 0 lets the system pick a free port.
            this(community, 0);
        }

        private Agent(String community, int listenPort) throws Exception
        {
            this.community = community;
            DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + listenPort));
            snmp = new Snmp(transport);
            snmp.addCommandResponder(this);
            snmp.listen();
            // The real port can only be read after listen has bound the transport.
            port = transport.getListenAddress().getPort();
        }

        /**
         * Runs the agent (community "public") on the given port until the process is stopped, to run the jobs against
         * it by hand; its operations take 1 ms.
         */
        public static void main(String[] args) throws Exception
        {
            // args[0] gives the port. Joining the current thread blocks forever, so only stopping
            // the process ends the agent.
            new Agent("public", Integer.parseInt(args[0])).rtt = 1;
            Thread.currentThread().join();
        }

        synchronized Variable get(String oid)
        {
            return values.get(new OID(oid));
        }

        synchronized void put(String oid, Variable value)
        {
            values.put(new OID(oid), value);
        }

        @Override
        public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event)
        {
            // For v1 and v2c, the security name carries the community string.
            if (!community.equals(new String(event.getSecurityName())))
            {
                return; // like a device, no answer to a wrong community
            }
            // Cloned so the response keeps the request id and bindings. A GET then has its values
            // replaced, while a SET is echoed back as sent.
            PDU response = (PDU) event.getPDU().clone();
            response.setType(PDU.RESPONSE);
            if (event.getPDU().getType() == PDU.SET)
            {
                sets++;
                // The row made active by this request, or null. A later destroy or create-and-wait
                // binding in the same request cancels it, so destroy then create-and-go leaves it
                // set, and a final destroy leaves it null.
                Integer created = null;
                for (VariableBinding binding : event.getPDU().getVariableBindings())
                {
                    OID oid = binding.getOid();
                    int row = oid.last();
                    // Values of other types count as 0, so only Integer32 status values can
                    // trigger the branches below.
                    int value = binding.getVariable() instanceof Integer32 ? binding.getVariable().toInt() : 0;
                    // OID.startsWith compares whole sub-identifiers, so this matches status column
                    // 9 of any row and not a column such as 90.
                    if (oid.startsWith(new OID(ADMIN + "9")) && value == 6)
                    {
                        // Removes every value under RTT_MON whose last sub-identifier is the row,
                        // including the result and jitter columns, so no stale result of the old
                        // row survives.
                        values.keySet().removeIf(key -> key.startsWith(RTT_MON) && key.last() == row);
                        created = null;
                    }
                    else if (oid.startsWith(new OID(ADMIN + "9")) && (value == 4 || value == 5))
                    {
                        // Stored as the RowStatus values a later GET reads back: create-and-go (4)
                        // as active (1), create-and-wait (5) as not in service (2).
                        values.put(oid, new Integer32(value == 4 ? 1 : 2));
                        created = value == 4 ? row : null;
                    }
                    else
                    {
                        values.put(oid, binding.getVariable());
                    }
                }
                if (created != null)
                {
                    // Applied after all bindings, so the result reflects the final state of the
                    // request; with rtt 7, row 11 gets completion time 7 and result code 1.
                    values.put(new OID("1.3.6.1.4.1.9.9.42.1.2.10.1.1." + created), new Gauge32(rtt));
                    values.put(new OID("1.3.6.1.4.1.9.9.42.1.2.10.1.2." + created), new Integer32(1));
                }
            }
            else
            {
                // Every request other than a SET is answered as an exact lookup of each requested
                // OID.
                for (VariableBinding binding : response.getVariableBindings())
                {
                    Variable value = SnmpConstants.sysDescr.equals(binding.getOid()) ? new OctetString("IP SLA device stand-in")
                            : values.get(binding.getOid());
                    // Unknown OIDs answer noSuchInstance rather than an error status.
                    binding.setVariable(value == null ? Null.noSuchInstance : value);
                }
            }
            try
            {
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                        event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                        event.getStateReference(), new StatusInformation());
                // Marks the event as handled for snmp4j once the response has gone out.
                event.setProcessed(true);
            }
            catch (Exception exception)
            {
                // returnResponsePdu throws a checked exception that processPdu cannot declare, so
                // it is rethrown unchecked.
                throw new IllegalStateException(exception);
            }
        }
    }
}
