/*
 * Checks that the backup job plugin, run through init, execute and destroy, appends one request
 * line to ui_requests.log in the folder named by the nsq-folder system property. The line is read
 * back and deserialized. The request must carry work type 33 and a work context copied from the
 * plugin context. With no plugin context, the work context must be empty.
 */
package com.belbera.traceorg.plugin.job;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgBelberaConfigBackupJobPluginTest
{
    @TempDir
    Path folder;

    @AfterEach
    void clear()
    {
        // Clearing the property keeps one test's temporary folder from reaching later tests in the
        // same JVM.
        System.clearProperty("nsq-folder");
    }

    private List<String> run(HashMap<String, Object> context) throws Exception
    {
        // The property is set before init, and the log is read back from the same folder
        // afterwards, so the plugin has to write its queue file there.
        System.setProperty("nsq-folder", folder.toString());

        TraceOrgBelberaConfigBackupJobPlugin plugin = new TraceOrgBelberaConfigBackupJobPlugin();

        plugin.init(context);

        assertEquals("success", plugin.execute(context));

        plugin.destroy(context);

        return Files.readAllLines(folder.resolve("ui_requests.log"));
    }

    @Test
    void queuesBackupRequestWithSchedulerId() throws Exception
    {
        HashMap<String, Object> pluginContext = new HashMap<>();

        pluginContext.put("device", "router-1");

        HashMap<String, Object> context = new HashMap<>();

        context.put("plugin-context", pluginContext);
        // The int id 7 has to come back under schedulerId as 7L, because Map.equals on the next
        // assertion compares the deserialized value as a Long.
        context.put("plugin-context-id", 7);

        List<String> lines = run(context);

        assertEquals(1, lines.size());

        HashMap<String, Object> message = TraceOrgSDKUtil.deserialize(lines.get(0));

        assertEquals(33, TraceOrgSDKUtil.getIntegerValue(message.get("work-type")));
        assertEquals(Map.of("device", "router-1", "schedulerId", 7L), message.get("work-context"));
    }

    @Test
    void queuesEmptyWorkContextWithoutPluginContext() throws Exception
    {
        HashMap<String, Object> message = TraceOrgSDKUtil.deserialize(run(new HashMap<>()).get(0));

        assertEquals(33, TraceOrgSDKUtil.getIntegerValue(message.get("work-type")));
        assertTrue(((Map<?, ?>) message.get("work-context")).isEmpty());
    }
}
