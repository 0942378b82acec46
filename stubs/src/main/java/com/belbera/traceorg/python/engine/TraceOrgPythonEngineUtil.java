/*
 * Stand-in for the monitoring platform's Python engine (the engine is not part of this project). It runs the command
 * given by the setting python-engine with one argument, "discover" or "collect", writes the whole context as JSON to
 * its standard input and reads its standard output. Whoever runs a plug-in supplies the engine program.
 */
package com.belbera.traceorg.python.engine;

import com.belbera.traceorg.sdk.util.TraceOrgConfigUtil;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class TraceOrgPythonEngineUtil
{
    private static final ThreadLocal<Map<HashMap<String, Object>, String>> ERRORS = ThreadLocal.withInitial(IdentityHashMap::new);

    private TraceOrgPythonEngineUtil()
    {
    }

    /* Runs the engine and returns its standard output, or null when it printed nothing (or, with strict, failed). */
    private static String run(HashMap<String, Object> context, String method, boolean strict) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(TraceOrgSDKUtil.getStringValue(TraceOrgConfigUtil.getSetting("python-engine")).trim().split("\\s+")));

        command.add(method);

        Process process = new ProcessBuilder(command).start();

        ByteArrayOutputStream error = new ByteArrayOutputStream();

        Thread errorReader = new Thread(() ->
        {
            try
            {
                process.getErrorStream().transferTo(error);
            }
            catch (Exception ignored)
            {
                // the engine closed its standard error
            }
        });

        errorReader.start();

        try (OutputStream input = process.getOutputStream())
        {
            input.write(TraceOrgSDKUtil.getJSON(context).getBytes(StandardCharsets.UTF_8));
        }

        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        int status = process.waitFor();

        errorReader.join();

        String errorText = error.toString(StandardCharsets.UTF_8).trim();

        // only the last run of this thread is kept, so that contexts don't pile up
        ERRORS.get().clear();
        ERRORS.get().put(context, errorText.isEmpty() ? null : errorText);

        return output.trim().isEmpty() || (strict && status != 0) ? null : output.trim();
    }

    public static String discover(HashMap<String, Object> context) throws Exception
    {
        return run(context, "discover", true);
    }

    public static HashMap<String, Object> collect(HashMap<String, Object> context) throws Exception
    {
        String output = run(context, "collect", false);

        return output == null ? null : TraceOrgSDKUtil.deserialize(output);
    }

    public static String getError(HashMap<String, Object> context)
    {
        return ERRORS.get().get(context);
    }
}
