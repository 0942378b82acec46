/*
 * Loads the universal log parser's rules from the 002_parser/plugin folder and feeds it raw syslog
 * lines. parse returns a map keyed by data model name, and each model maps to its extracted
 * fields. An SSH login line must yield both the base Syslog model and the SSH Login model. A line
 * that matches nothing gives an empty map, an empty line gives null, and a parser built without
 * rules gives null for every line.
 */
package com.belbera.traceorg.plugin.log.parser;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceOrgUniversalLogParserPluginTest
{
    private final TraceOrgUniversalLogParserPlugin plugin = new TraceOrgUniversalLogParserPlugin();

    private final HashMap<String, Object> parameters = new HashMap<>();

    @BeforeEach
    void init() throws Exception
    {
        HashMap<String, Object> context = new HashMap<>();

        // The rules are read from this folder at init, so the test must run with the project root
        // as its working directory.
        context.put("plugin-location", "002_parser/plugin");

        plugin.init(context);

        parameters.put("message_uuid", "uuid-1");
        // Each parsed model copies message_uuid from these parameters. The timestamp value is only
        // passed in and is not asserted as such.
        parameters.put("timestamp", "received");
    }

    @Test
    void parsesSyslogLinesWithPriority() throws Exception
    {
        // Priority 38 splits by the syslog standard into facility 38 / 8 = 4 (auth) and severity
        // 38 % 8 = 6 (informational).
        var login = plugin.parse(parameters, "<38>Dec  2 10:15:30 gateway sshd[4242]: Accepted password for admin from 10.1.2.3 port 52211 ssh2");

        var syslog = login.get("Syslog");

        assertEquals("auth", syslog.get("facility"));
        assertEquals("informational", syslog.get("severity"));
        assertEquals("gateway", syslog.get("host"));
        assertEquals("sshd", syslog.get("program"));
        assertEquals("4242", syslog.get("pid"));
        assertEquals("uuid-1", syslog.get("message_uuid"));
        // The syslog header carries no year, so the timestamp is built with the current year; this
        // assertion depends on the clock at run time.
        assertTrue(syslog.get("timestamp").toString().startsWith(Calendar.getInstance().get(Calendar.YEAR) + "-12-02T10:15:30"));

        var ssh = login.get("SSH Login");

        assertEquals("admin", ssh.get("user"));
        assertEquals("10.1.2.3", ssh.get("source_ip"));
        assertEquals("SSH Login", login.get("full-text-search").get("data_model_name"));

        // Priority 78 gives facility 78 / 8 = 9 (cron) and severity 78 % 8 = 6 (informational).
        var cron = plugin.parse(parameters, "<78>Dec 12 09:00:01 backup CRON[77]: (root) CMD (run-parts /etc/cron.hourly)");

        assertEquals("cron", cron.get("Syslog").get("facility"));
        assertEquals("informational", cron.get("Syslog").get("severity"));
        assertEquals("(root) CMD (run-parts /etc/cron.hourly)", cron.get("Syslog").get("message_info"));
        // The cron line matches only the base Syslog model, so full-text-search names Syslog,
        // whereas the login line above names SSH Login.
        assertEquals("Syslog", cron.get("full-text-search").get("data_model_name"));
    }

    @Test
    void unmatchedAndEmptyLogs() throws Exception
    {
        assertTrue(plugin.parse(parameters, "not a syslog line").isEmpty());
        // An unmatched line gives an empty map, but an empty line gives null; callers have to
        // handle both outcomes.
        assertNull(plugin.parse(parameters, ""));
    }

    @Test
    void withoutRulesEveryLogGivesNull() throws Exception
    {
        TraceOrgUniversalLogParserPlugin empty = new TraceOrgUniversalLogParserPlugin();

        HashMap<String, Object> context = new HashMap<>();

        // The folder does not exist, so init finds no rules and parse returns null even for a
        // well-formed syslog line.
        context.put("plugin-location", "no-such-folder");

        empty.init(context);

        assertNull(empty.parse(parameters, "<38>Dec  2 10:15:30 gateway sshd[1]: hello"));
    }
}
