/* Stand-in for the monitoring platform's logger (the platform is not part of this project): writes to standard error. */
package com.belbera.traceorg.sdk.util;

public class TraceOrgLogger
{
    private final String name;

    public TraceOrgLogger(Class<?> clazz, String name)
    {
        this.name = clazz.getSimpleName() + " [" + name + "]";
    }

    private void log(String level, Object message)
    {
        System.err.println(level + " " + name + ": " + message);
    }

    public void debug(Object message)
    {
        log("DEBUG", message);
    }

    public void info(String message)
    {
        log("INFO", message);
    }

    public void warn(String message)
    {
        log("WARN", message);
    }

    public void error(Throwable throwable)
    {
        log("ERROR", throwable);
        throwable.printStackTrace();
    }

    public void fatal(String message)
    {
        log("FATAL", message);
    }

    public void trace(Object message)
    {
        log("TRACE", message);
    }

    public void debugIntegration(String message)
    {
        log("DEBUG", message);
    }

    public void notification(String category, String message)
    {
        log("NOTIFICATION " + category, message);
    }
}
