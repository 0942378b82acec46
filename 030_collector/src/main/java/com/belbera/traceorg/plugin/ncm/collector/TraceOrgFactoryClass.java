/*
 * Supplies static helpers that return a new empty result map and always report not connected.
 */
package com.belbera.traceorg.plugin.ncm.collector;

import java.util.HashMap;

/*Factory Class*/
public class TraceOrgFactoryClass {

    public static HashMap<String, Object> setFactoryResult() {
        return new HashMap<>();
    }

    public static boolean isConnected() {
        return false;
    }
}
