/*
 * Checks that discover and collect report Status 1, with the node or the packet figures, for a
 * host that answers. For a host that cannot be reached they must report Status 4 with a "Ping
 * Failed [host]" error-code. Both go through one context builder that sets the host, an optional
 * retry count and a collect timeout of 1.
 */
package com.belbera.traceorg.plugin.metric.collector;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the ping collector as the runner does, with the system's ping against 127.0.0.1 and a name that doesn't
 * resolve (the reserved top-level domain .invalid).
 */
class TraceOrgPingMetricCollectorPluginTest {

    private static final String UNKNOWN_HOST = "no-such-host.invalid";

    /**
     * retry-count is left out when null, so the plugin falls back to its own value. The collect
     * test passes 2 and expects 2 sent packets.
     */
    private static HashMap<String, Object> context(String host, Object retryCount) {
        HashMap<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("host", host);
        if (retryCount != null) {
            pluginContext.put("retry-count", retryCount);
        }
        HashMap<String, Object> context = new HashMap<>();
        context.put("plugin-context", pluginContext);
        // A timeout of 1 keeps the failing case short.
        context.put("metric-collect-timeout", 1);
        return context;
    }

    @Test
    void discoverFindsLocalhostAndFailsOnAnUnknownHost() throws Exception {
        TraceOrgPingMetricCollectorPlugin plugin = new TraceOrgPingMetricCollectorPlugin();
        plugin.init(context("127.0.0.1", null));

        HashMap<String, Object> result = plugin.discover(context("127.0.0.1", null));
        HashMap<String, Object> failed = plugin.discover(context(UNKNOWN_HOST, null));

        assertEquals((short) 1, result.get("Status"));
        assertEquals(List.of("host:" + TraceOrgSDKUtil.resolveHost("127.0.0.1") + ",ip:127.0.0.1"), result.get("result"));
        assertEquals((short) 4, failed.get("Status"));
        assertEquals("Ping Failed [" + UNKNOWN_HOST + "]", failed.get("error-code"));
    }

    @Test
    void collectGivesRttAndPacketsOrThePingFailure() throws Exception {
        TraceOrgPingMetricCollectorPlugin plugin = new TraceOrgPingMetricCollectorPlugin();
        plugin.init(context("127.0.0.1", 2));

        HashMap<String, Object> metrics = plugin.collect(context("127.0.0.1", 2));
        HashMap<String, Object> failed = plugin.collect(context(UNKNOWN_HOST, 2));

        assertEquals((short) 1, metrics.get("Status"));
        assertEquals(2, metrics.get("Sent Packets"));
        assertEquals(2, metrics.get("Received Packets"));
        // Two packets sent and two received give 0 percent lost, returned as an Integer.
        assertEquals(0, metrics.get("Packet Lost (%)"));
        // Only the presence of the RTT values is checked, since round-trip times vary from run to
        // run.
        assertTrue(metrics.containsKey("RTT (ms)") && metrics.containsKey("Max RTT (ms)"));
        assertEquals((short) 4, failed.get("Status"));
        assertEquals("Ping Failed [" + UNKNOWN_HOST + "]", failed.get("error-code"));
    }
}
