/*
 * Stand-in for the monitoring platform's settings (the platform is not part of this project). Settings come from
 * config/traceorg.yml under the working directory; a system property of the same name overrides one. Device command
 * files are read from device-conf/ under the working directory.
 */
package com.belbera.traceorg.sdk.util;

import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TraceOrgConfigUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgConfigUtil.class, "Config Util");

    private TraceOrgConfigUtil()
    {
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> read(File file)
    {
        if (!file.isFile())
        {
            return null;
        }

        try (FileReader fileReader = new FileReader(file))
        {
            YamlReader reader = new YamlReader(fileReader);

            Object value = reader.read();

            reader.close();

            return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : null;
        }
        catch (Exception exception)
        {
            _logger.error(exception);

            return null;
        }
    }

    public static Object getSetting(String name)
    {
        if (System.getProperty(name) != null)
        {
            return System.getProperty(name);
        }

        HashMap<String, Object> settings = read(new File(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "config", "traceorg.yml"));

        return settings == null ? null : settings.get(name);
    }

    public static String getRedisServerHost()
    {
        return TraceOrgSDKUtil.getStringValue(getSetting("redis-host"));
    }

    public static int getRedisServerPort()
    {
        return TraceOrgSDKUtil.getIntegerValue(getSetting("redis-port"));
    }

    public static String getTFTPServerHost()
    {
        return TraceOrgSDKUtil.getStringValue(getSetting("tftp-server-host"));
    }

    public static List<String> getErrorString()
    {
        List<String> errors = new ArrayList<>();

        if (getSetting("error-strings") instanceof List<?> values)
        {
            values.forEach(value -> errors.add(value.toString()));
        }

        return errors;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadDeviceConfigFile(String fileName)
    {
        HashMap<String, Object> values = read(new File(TraceOrgSDKConstants.CURRENT_DIR + TraceOrgSDKConstants.PATH_SEPARATOR + "device-conf", fileName));

        if (values == null)
        {
            return null;
        }

        HashMap<String, String> commands = new HashMap<>();

        values.forEach((key, value) -> commands.put(key, value == null ? null : value.toString()));

        return commands;
    }
}
