package com.belbera.traceorg.plugin.ncm.collector;

import java.util.HashMap;

/*Factory Class*/
public class TraceOrgFactoryClass {

    /**
     * Returns a new empty map on every call, so callers never share result state.
     */
    public static HashMap<String, Object> setFactoryResult() {
        HashMap<String, Object> result;

        result = new HashMap<>();

        return result;

    }

    public static boolean isConnected() {
        boolean result = Boolean.FALSE;


        return result;
    }
}
