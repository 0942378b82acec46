/*
 * Checks that the SNMP trap action plug-in sends one trap per SNMP version, with the alert's
 * details as variable bindings. Before each test, two Redis hash fields map the monitor id and
 * severity id to names the plug-in looks up. An snmp4j receiver on an ephemeral loopback UDP port
 * then queues every PDU it gets. After each test the receiver is closed and only those two hash
 * fields are deleted. The context always carries both the community and the v3 user settings, so
 * only "version" decides which are used. A Redis server must be reachable at the configured host
 * and port.
 */
package com.belbera.traceorg.plugin.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbera.traceorg.redis.client.TraceOrgRedisClient;
import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import redis.clients.jedis.JedisPooled;

class TraceOrgSNMPTrapActionPluginTest
{
    /**
     * Used as the Redis hash field and as "monitor_id" in the alert, so the trap can only show
     * "web01" if the plug-in resolves the id through Redis.
     */
    private static final int MONITOR_ID = 903201;

    private static final int SEVERITY_ID = 32;

    /**
     * Filled from snmp4j's listener thread and drained by the test thread with a timeout, which is
     * why it is a blocking queue.
     */
    private final BlockingQueue<CommandResponderEvent<?>> traps = new LinkedBlockingQueue<>();

    private JedisPooled redis;

    private Snmp receiver;

    private int port;

    @BeforeEach
    void start() throws Exception
    {
        redis = new JedisPooled(TraceOrgConfigUtil.getRedisServerHost(), TraceOrgConfigUtil.getRedisServerPort());
        redis.hset(TraceOrgRedisClient.MONITOR_NAMES_KEY, String.valueOf(MONITOR_ID), "web01");
        redis.hset(TraceOrgRedisClient.SEVERITY_NAMES_KEY, String.valueOf(SEVERITY_ID), "Major");

        // snmp4j's own trap listener on 127.0.0.1: v1/v2c with any community, v3 for the USM user below
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        // This user's name, SHA auth password and AES128 privacy password must match what context
        // puts in the plug-in context for the v3 case to pass, since the receiver checks incoming
        // v3 traps against it.
        usm.addUser(new UsmUser(new OctetString("trapuser"), AuthSHA.ID, new OctetString("auth-pass-1"),
                PrivAES128.ID, new OctetString("priv-pass-1")));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // Port 0 gives an ephemeral port, which is read back from the transport only after listen
        // has bound it.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        receiver = new Snmp(dispatcher, transport);
        receiver.addCommandResponder(new CommandResponder()
        {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event)
            {
                // Every PDU is queued whatever its type, and no response is sent.
                traps.add(event);
            }
        });
        receiver.listen();
        port = transport.getListenAddress().getPort();
    }

    @AfterEach
    void stop() throws Exception
    {
        receiver.close();
        redis.hdel(TraceOrgRedisClient.MONITOR_NAMES_KEY, String.valueOf(MONITOR_ID));
        redis.hdel(TraceOrgRedisClient.SEVERITY_NAMES_KEY, String.valueOf(SEVERITY_ID));
        redis.close();
    }

    private HashMap<String, Object> context(String version)
    {
        // Map.of takes at most ten pairs, so the twelve settings are split over two calls. The
        // port goes in as a string, and the nested plug-in context supplies the name checked under
        // the .1.8 binding.
        HashMap<String, Object> pluginContext = new HashMap<>(Map.of("version", version, "community", "public",
                "destination", "127.0.0.1", "port", String.valueOf(port),
                "plugin-context", new HashMap<>(Map.of("plugin-id", 5, "plugin-name", "SNMP Trap"))));
        pluginContext.putAll(Map.of("user-name", "trapuser", "security-level", 3, "auth-protocol", "SHA",
                "auth-password", "auth-pass-1", "privacy-protocol", "AES128", "private-password", "priv-pass-1"));
        HashMap<String, Object> alertContext = new HashMap<>(Map.of("monitor_id", MONITOR_ID, "alert-severity-id", SEVERITY_ID,
                "source_host", "127.0.0.1", "alert-message", "Disk /var is 97% full", "alert-triggered-time", "2024-05-01 10:00:00",
                "instance_name", "/var", "metric_name", "Disk Used", "metric_string_value", "97", "alert-id", 42));
        return new HashMap<>(Map.of("plugin-context", pluginContext, "alert-context", alertContext));
    }

    /**
     * PDU.getVariable returns null for an OID the trap lacks, so a missing binding fails the test
     * here with a NullPointerException.
     */
    private static String value(PDU pdu, String oid)
    {
        return pdu.getVariable(new OID(oid)).toString();
    }

    @Test
    void executeSendsOneTrapForEachVersion() throws Exception
    {
        // Map.of has no defined iteration order, so the three versions run in no fixed order. Each
        // version gets a fresh plug-in and waits for its own trap before the next one starts.
        Map<String, Integer> versions = Map.of("v1", SnmpConstants.version1, "v2c", SnmpConstants.version2c, "v3", SnmpConstants.version3);
        for (Map.Entry<String, Integer> version : versions.entrySet())
        {
            TraceOrgSNMPTrapActionPlugin plugin = new TraceOrgSNMPTrapActionPlugin();
            HashMap<String, Object> context = context(version.getKey());
            plugin.init(context);
            try
            {
                assertEquals("success", plugin.execute(context));
            }
            finally
            {
                // destroy runs even when execute throws or its assertion fails, so a failing
                // version still releases its plug-in.
                plugin.destroy(context);
            }

            // Waits up to five seconds; a null result fails with the version name as the message.
            CommandResponderEvent<?> trap = traps.poll(5, TimeUnit.SECONDS);
            assertNotNull(trap, version.getKey());
            PDU pdu = trap.getPDU();
            assertEquals(version.getValue(), trap.getMessageProcessingModel());
            if (version.getValue() == SnmpConstants.version3)
            {
                assertEquals("trapuser", new String(trap.getSecurityName()));
                assertEquals(SecurityLevel.AUTH_PRIV, trap.getSecurityLevel());
            }
            else
            {
                assertEquals("public", new String(trap.getSecurityName()));
            }
            // Version 1 traps use their own PDU type, while v2c and v3 both send the generic TRAP
            // type.
            assertEquals(version.getValue() == SnmpConstants.version1 ? PDU.V1TRAP : PDU.TRAP, pdu.getType());
            assertEquals(new IpAddress("127.0.0.1"), pdu.getVariable(SnmpConstants.snmpTrapAddress));
            assertEquals("web01", value(pdu, "1.3.6.1.4.1.38025.1.1"));
            assertEquals("/var - Disk Used", value(pdu, "1.3.6.1.4.1.38025.1.2"));
            assertEquals("Major", value(pdu, "1.3.6.1.4.1.38025.1.3"));
            assertEquals("Disk /var is 97% full", value(pdu, "1.3.6.1.4.1.38025.1.4"));
            // Worked example of the composed text: severity "Major", then monitor "web01",
            // instance "/var", metric "Disk Used", the severity again, and the metric value "97"
            // in brackets.
            assertEquals("Major: web01 /var - Disk Used has entered into Major state with value [97]", value(pdu, "1.3.6.1.4.1.38025.1.6"));
            assertEquals("SNMP Trap", value(pdu, "1.3.6.1.4.1.38025.1.8"));
            assertEquals("42", value(pdu, "1.3.6.1.4.1.38025.1.9"));
        }
    }

    @Test
    void anUnknownVersionSendsNoTrapAndAnswersFail() throws Exception
    {
        TraceOrgSNMPTrapActionPlugin plugin = new TraceOrgSNMPTrapActionPlugin();
        // "v4" matches none of the three supported versions.
        HashMap<String, Object> context = context("v4");
        plugin.init(context);
        try
        {
            assertEquals("fail", plugin.execute(context));
        }
        finally
        {
            plugin.destroy(context);
        }
        // A one-second poll that returns null shows that nothing was sent at all.
        assertNull(traps.poll(1, TimeUnit.SECONDS));
    }
}
