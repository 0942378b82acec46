/* Stand-in for the monitoring platform's SDK constants (the platform is not part of this project). */
package com.belbera.traceorg.sdk.util;

import java.io.File;

public final class TraceOrgSDKConstants
{
    public static final String PATH_SEPARATOR = File.separator;

    public static final String CURRENT_DIR = System.getProperty("user.dir");

    private TraceOrgSDKConstants()
    {
    }

    public enum Version
    {
        v1, v2c, v3
    }
}
