/*
 * Host runner: plays the monitoring platform's part (the platform is not part of this project) and no more.
 *
 *   TraceOrgPluginRunner <plugin class> <context.json> <method>...
 *
 * Reads the context from the JSON file, creates the plug-in, calls init(context), then each named method in order with
 * the context (a method without parameters, such as getData, without it; the log parser's parse(parameterMap, log)
 * once for each line of standard input). A HashMap that collect returns is put into the context under "result" before
 * the next method, as the platform does. Each result is printed as JSON on standard output; when a method returns
 * something other than a map and has put a map under the context's "result" (an action's outcome for the platform),
 * that map is printed after it. destroy(context) ends the run, and then the program ends, as the platform does not
 * wait for threads that a plug-in leaves behind: exit status 0, or 1 when a method threw.
 */
package com.belbera.traceorg.host;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class TraceOrgPluginRunner
{
    private TraceOrgPluginRunner()
    {
    }

    private static Method find(Class<?> type, String name)
    {
        Method found = null;

        for (Method method : type.getMethods())
        {
            if (method.getName().equals(name) && (found == null || method.getParameterCount() > found.getParameterCount()))
            {
                found = method;
            }
        }

        if (found == null)
        {
            throw new IllegalArgumentException(type.getName() + " has no method " + name);
        }

        return found;
    }

    private static Object invoke(Object plugin, String name, Object... arguments) throws Exception
    {
        try
        {
            return find(plugin.getClass(), name).invoke(plugin, arguments);
        }
        catch (InvocationTargetException exception)
        {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        }
    }

    public static void main(String[] args)
    {
        if (args.length < 3)
        {
            System.err.println("usage: TraceOrgPluginRunner <plugin class> <context.json> <method>...");

            System.exit(2);
        }

        int status = 0;

        try
        {
            run(args);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();

            status = 1;
        }

        System.exit(status);
    }

    private static void run(String[] args) throws Exception
    {
        HashMap<String, Object> context;

        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8))
        {
            context = TraceOrgSDKUtil.deserialize(reader);
        }

        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();

        invoke(plugin, "init", context);

        try
        {
            for (int index = 2; index < args.length; index++)
            {
                Method method = find(plugin.getClass(), args[index]);

                if (method.getParameterCount() == 2)
                {
                    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

                    for (String line = input.readLine(); line != null; line = input.readLine())
                    {
                        System.out.println(TraceOrgSDKUtil.getJSON(invoke(plugin, args[index], context, line)));
                    }

                    continue;
                }

                Object before = context.get("result");

                Object result = method.getParameterCount() == 0 ? invoke(plugin, args[index]) : invoke(plugin, args[index], context);

                if ("collect".equals(args[index]) && result instanceof HashMap)
                {
                    context.put("result", result);
                }

                System.out.println(TraceOrgSDKUtil.getJSON(result));

                if (!(result instanceof Map) && context.get("result") instanceof Map && context.get("result") != before)
                {
                    System.out.println(TraceOrgSDKUtil.getJSON(context.get("result")));
                }
            }
        }
        finally
        {
            invoke(plugin, "destroy", context);
        }
    }
}
