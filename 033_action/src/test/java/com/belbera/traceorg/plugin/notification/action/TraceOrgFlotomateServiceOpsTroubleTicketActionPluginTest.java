/*
 * Checks the service desk trouble-ticket action plug-in against an in-process request server on an
 * ephemeral port. That server accepts one client id and secret with one user login, and holds one
 * asset with IP 10.0.0.5. A GreenMail SMTP server catches any fail-over mail. The plug-in instance
 * is shared, and init and destroy run around each test with an empty map. Each context names an
 * operation type (0 create, 1 update, 2 close in these tests), the alert and monitor data, and the
 * mail server. After a successful create, the plug-in leaves a "result" map whose "alert-value"
 * carries the new request id.
 */
package com.belbera.traceorg.plugin.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.belbera.traceorg.serviceops.TraceOrgServiceOpsServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TraceOrgFlotomateServiceOpsTroubleTicketActionPluginTest
{
    private TraceOrgServiceOpsServer server;

    private GreenMail mail;

    /**
     * The id the server gave the asset whose IP matches the monitor's "ip", so a created request
     * can be checked for that related asset.
     */
    private long asset;

    private final TraceOrgFlotomateServiceOpsTroubleTicketActionPlugin plugin = new TraceOrgFlotomateServiceOpsTroubleTicketActionPlugin();

    @BeforeEach
    void start() throws Exception
    {
        server = new TraceOrgServiceOpsServer(0, "traceorg", "client-secret", "ops@example.com", "ops-password");
        asset = server.addAsset("10.0.0.5");
        server.start();
        // Port 0 with dynamicPort lets GreenMail pick a free SMTP port, read later through
        // getSmtp.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        plugin.init(new HashMap<>());
    }

    @AfterEach
    void stop() throws Exception
    {
        plugin.destroy(new HashMap<>());
        mail.stop();
        server.close();
    }

    private String url()
    {
        return "http://127.0.0.1:" + server.getPort();
    }

    private HashMap<String, Object> credentials(String clientSecret)
    {
        return new HashMap<>(Map.of("url", url(), "clientid", "traceorg", "clientsecret", clientSecret,
                "username", "ops@example.com", "password", "ops-password"));
    }

    private HashMap<String, Object> context(int operationType, String incidentId, int autoCloseTicket, String clientSecret)
    {
        HashMap<String, Object> pluginContext = credentials(clientSecret);
        // autoCloseTicket decides whether a close operation really closes the request; the timeout
        // is passed as a number.
        pluginContext.putAll(Map.of("email", "noc@example.com", "timeout", 5, "autoCloseTicket", autoCloseTicket,
                "priority-urgency-high", 2, "priority-urgency-low", 4));
        HashMap<String, Object> context = new HashMap<>();
        context.put("worker-type", 1);
        context.put("operation-type", operationType);
        context.put("plugin-id", "7");
        context.put("plugin-action-id", "9");
        context.put("alert-ticket-key", "alert-11");
        context.put("alert-title", "CPU is high on web01");
        context.put("alert-message", "cpu at 95%");
        context.put("incidentID", incidentId);
        context.put("plugin-context", pluginContext);
        context.put("alert-context", new HashMap<>(Map.of("alert-severity-id", 2, "alert-message", "cpu at 95%",
                "monitor_id", 3, "alert-id", 11, "alert-name", "CPU", "alert-severity-description", "Major",
                "alert-triggered-time", "2024-05-01 10:00:00")));
        // The monitor context nests another map under the same key. Its "ip" links the request to
        // the asset, and the comma-separated tags become the request's tag list.
        context.put("monitor-context", new HashMap<>(Map.of("monitor-tags", "prod,web",
                "monitor-context", new HashMap<>(Map.of("ip", "10.0.0.5")))));
        // The mail settings point at GreenMail, which only receives mail when the plug-in falls
        // back to e-mail.
        context.put("primary-mail-server-context", new HashMap<>(Map.of("mail-server-host", "127.0.0.1",
                "mail-server-port", mail.getSmtp().getPort(), "mail-server-sender-email", "traceorg@example.com")));
        return context;
    }

    /* The incident id from the result the plug-in leaves in the context. */
    private static String incident(HashMap<String, Object> context)
    {
        // The separator's pipes are escaped because split takes a regular expression. For
        // "2_|@#|_7_|@#|_15_|@#|_9_|@#|_<url>" the parts are 2, 7, 15, 9 and the URL, so index 2
        // gives "15".
        String value = (String) ((Map<?, ?>) context.get("result")).get("alert-value");
        return value.split("_\\|@#\\|_")[2];
    }

    @Test
    void executeCreatesUpdatesClosesAndViewsARequest() throws Exception
    {
        HashMap<String, Object> create = context(0, null, 0, "client-secret");
        assertEquals("success", plugin.execute(create));
        String id = incident(create);
        // The value's fields are a leading 2, the plug-in id "7", the request id, the action id
        // "9" and the request's URL under /t/request/.
        assertEquals("2_|@#|_7_|@#|_" + id + "_|@#|_9_|@#|_" + url() + "/t/request/" + id,
                ((Map<?, ?>) create.get("result")).get("alert-value"));
        Map<String, Object> request = server.getRequest(Long.parseLong(id));
        assertEquals("CPU is high on web01", request.get("subject"));
        assertEquals("HIGH", request.get("priorityName"));
        assertEquals(List.of(String.valueOf(asset)), request.get("relatedAsset"));
        assertEquals(List.of("prod", "web"), request.get("tags"));

        HashMap<String, Object> update = context(1, id, 0, "client-secret");
        update.put("alert-title", "CPU is still high on web01");
        assertEquals("success", plugin.execute(update));
        assertEquals("CPU is still high on web01", server.getRequest(Long.parseLong(id)).get("subject"));

        // With autoCloseTicket 0 a close operation succeeds but leaves the request open; only with
        // 1 does its status become Closed.
        assertEquals("success", plugin.execute(context(2, id, 0, "client-secret")));
        assertEquals("Open", server.getRequest(Long.parseLong(id)).get("statusName"));
        assertEquals("success", plugin.execute(context(2, id, 1, "client-secret")));
        assertEquals("Closed", server.getRequest(Long.parseLong(id)).get("statusName"));

        // A view uses a different request shape: credentials sit under "plugin-params", and
        // execute returns a serialized ticket that deserialize turns back into a map.
        HashMap<String, Object> view = new HashMap<>(Map.of("worker-type", 62, "work-type", 62,
                "plugin-params", credentials("client-secret"), "ticket-id", id, "ticket-url", url() + "/t/request/" + id));
        HashMap<String, Object> ticket = TraceOrgSDKUtil.deserialize(plugin.execute(view));
        assertEquals(id, ticket.get("ticketId"));
        assertEquals("Closed", ticket.get("status"));
        assertEquals("CPU is high on web01", ticket.get("subject")); // the close sent the alert's title again
        assertEquals("prod,web", ticket.get("tags"));
    }

    @Test
    void aRejectedTokenIsFetchedAgainOnceAndAnUnknownRequestIsMarked() throws Exception
    {
        HashMap<String, Object> create = context(0, null, 0, "client-secret");
        assertEquals("success", plugin.execute(create));
        // The server counts the tokens it has issued, which shows how often the plug-in logged in.
        assertEquals(1, server.getTokensIssued());

        // After the server forgets its tokens, the update must succeed with exactly one new token,
        // so the plug-in fetches a token again once when one is rejected.
        server.expireTokens();
        assertEquals("success", plugin.execute(context(1, incident(create), 0, "client-secret")));
        assertEquals(2, server.getTokensIssued());

        HashMap<String, Object> unknown = context(1, "999", 0, "client-secret");
        // An unknown request id fails with the server's 500 kept under "errorCode". It does so
        // without fetching another token and without sending mail.
        assertEquals("fail", plugin.execute(unknown));
        assertEquals(500, unknown.get("errorCode"));
        assertEquals(2, server.getTokensIssued());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void wrongClientCredentialsSendTheFailOverMail() throws Exception
    {
        HashMap<String, Object> context = context(0, null, 0, "wrong-secret");

        // A failed token request leaves no "result" and sends one fail-over mail to the plug-in
        // context's "email" address.
        assertEquals("fail", plugin.execute(context));
        assertNull(context.get("result"));

        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("noc@example.com", messages[0].getAllRecipients()[0].toString());
        assertEquals("Fail to Generate Access Token, please check credentials | Auto Generated", messages[0].getSubject());
    }
}
