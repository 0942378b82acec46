/*
 * Stand-in for the ServiceOps service desk's REST API that the trouble-ticket action (033) calls (the service can't be
 * had here), on the JDK's HTTP server, bound to 127.0.0.1. It keeps, in memory, the requests it is given and the assets
 * it is started with:
 *   POST /api/oauth/token                 password grant: Basic client id and secret, form username, password and
 *                                         grant_type=password; answers {"access_token", "token_type", "expires_in"}
 *   POST /api/asset/searchByQualWithId    {"qual": {"paramName", "relOperator": 2 (equals), "paramValueDetails":
 *                                         {"stringValue"}}}; answers {"total", "objectList": [{"id", ...}]}
 *   POST /api/request                     creates a request from the JSON fields; answers the request with its "id"
 *   POST /api/request/{id}                updates (or closes, with statusName) the request from the JSON fields
 *   GET  /api/request/{id}                answers the request: id, name, subject, description, requesterName, impact,
 *                                         priority, urgency, tags, relatedAsset and its status as
 *                                         fieldValueDetails."1".stringValue
 * The request and asset calls need "Authorization: Bearer <token>": an unknown or expired token answers 401
 * {"error": "invalid_token"}, an unknown request 500.
 * Run by hand: TraceOrgServiceOpsServer <port> <client id> <client secret> <user name> <password> [asset IP...]
 */
package com.belbera.traceorg.serviceops;

import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TraceOrgServiceOpsServer implements AutoCloseable
{
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final HttpServer m_server;

    private final String m_client;

    private final String m_userName;

    private final String m_password;

    private final Map<String, Long> m_tokens = new ConcurrentHashMap<>();

    private final Map<Long, HashMap<String, Object>> m_requests = new ConcurrentHashMap<>();

    private final Map<Long, HashMap<String, Object>> m_assets = new ConcurrentHashMap<>();

    private final AtomicLong m_ids = new AtomicLong();

    private final AtomicInteger m_tokensIssued = new AtomicInteger();

    public TraceOrgServiceOpsServer(int port, String clientId, String clientSecret, String userName, String password) throws IOException
    {
        m_client = clientId + ":" + clientSecret;

        m_userName = userName;

        m_password = password;

        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        m_server.createContext("/api/", this::handle);
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 5)
        {
            System.err.println("usage: TraceOrgServiceOpsServer <port> <client id> <client secret> <user name> <password> [asset IP...]");

            System.exit(2);
        }

        TraceOrgServiceOpsServer server = new TraceOrgServiceOpsServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);

        for (int index = 5; index < args.length; index++)
        {
            System.out.println("asset " + server.addAsset(args[index]) + ": " + args[index]);
        }

        server.start();

        System.out.println("ServiceOps stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public void start()
    {
        m_server.start();
    }

    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        m_server.stop(0);
    }

    public long addAsset(String ipAddress)
    {
        long id = m_ids.incrementAndGet();

        HashMap<String, Object> asset = new HashMap<>();

        asset.put("id", id);

        asset.put("ipAddress", ipAddress);

        m_assets.put(id, asset);

        return id;
    }

    public HashMap<String, Object> getRequest(long id)
    {
        return m_requests.get(id);
    }

    public int getTokensIssued()
    {
        return m_tokensIssued.get();
    }

    /* Lets every token issued so far run out, as its lifetime would. */
    public void expireTokens()
    {
        m_tokens.replaceAll((token, expiry) -> 0L);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();

            String method = exchange.getRequestMethod();

            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.equals("/api/oauth/token") && method.equals("POST"))
            {
                token(exchange, body);
            }
            else if (!authorized(exchange))
            {
                answer(exchange, 401, Map.of("error", "invalid_token", "error_description", "Invalid or expired access token"));
            }
            else if (path.equals("/api/asset/searchByQualWithId") && method.equals("POST"))
            {
                searchAssets(exchange, TraceOrgSDKUtil.deserialize(body));
            }
            else if (path.equals("/api/request") && method.equals("POST"))
            {
                HashMap<String, Object> request = new HashMap<>(TraceOrgSDKUtil.deserialize(body));

                long id = m_ids.incrementAndGet();

                request.put("id", id);

                request.putIfAbsent("statusName", "Open");

                m_requests.put(id, request);

                answer(exchange, 200, view(request));
            }
            else if (path.matches("/api/request/\\d+") && (method.equals("POST") || method.equals("GET")))
            {
                HashMap<String, Object> request = m_requests.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));

                if (request == null)
                {
                    answer(exchange, 500, Map.of("error", "request_not_found", "error_description", "No request with id " + path.substring(path.lastIndexOf('/') + 1)));

                    return;
                }

                if (method.equals("POST"))
                {
                    HashMap<String, Object> changes = TraceOrgSDKUtil.deserialize(body);

                    changes.remove("id");

                    request.putAll(changes);
                }

                answer(exchange, 200, view(request));
            }
            else
            {
                answer(exchange, 404, Map.of("error", "not_found", "error_description", method + " " + path));
            }
        }
        catch (RuntimeException exception)
        {
            answer(exchange, 400, Map.of("error", "bad_request", "error_description", String.valueOf(exception.getMessage())));
        }
    }

    private void token(HttpExchange exchange, String body) throws IOException
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        String client = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8) : null;

        if (!m_client.equals(client))
        {
            answer(exchange, 401, Map.of("error", "invalid_client", "error_description", "Bad client credentials"));

            return;
        }

        HashMap<String, String> form = new HashMap<>();

        for (String pair : body.split("&"))
        {
            int equals = pair.indexOf('=');

            if (equals > 0)
            {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        if (!"password".equals(form.get("grant_type")) || !m_userName.equals(form.get("username")) || !m_password.equals(form.get("password")))
        {
            answer(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Bad credentials"));

            return;
        }

        String token = UUID.randomUUID().toString();

        m_tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);

        m_tokensIssued.incrementAndGet();

        answer(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", TOKEN_LIFETIME_SECONDS));
    }

    private boolean authorized(HttpExchange exchange)
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        Long expiry = authorization != null && authorization.startsWith("Bearer ") ? m_tokens.get(authorization.substring(7).trim()) : null;

        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void searchAssets(HttpExchange exchange, HashMap<String, Object> query) throws IOException
    {
        HashMap<String, Object> qual = TraceOrgSDKUtil.getMapValue(query.get("qual"));

        if (qual == null || TraceOrgSDKUtil.getIntegerValue(qual.get("relOperator")) != 2)
        {
            answer(exchange, 400, Map.of("error", "bad_request", "error_description", "Only a qualification with relOperator 2 (equals) is known"));

            return;
        }

        String field = TraceOrgSDKUtil.getStringValue(qual.get("paramName"));

        String value = TraceOrgSDKUtil.getStringValue(TraceOrgSDKUtil.getMapValue(qual.get("paramValueDetails")).get("stringValue"));

        List<HashMap<String, Object>> matches = new ArrayList<>();

        for (HashMap<String, Object> asset : m_assets.values())
        {
            if (value != null && value.equals(TraceOrgSDKUtil.getStringValue(asset.get(field))))
            {
                matches.add(asset);
            }
        }

        answer(exchange, 200, Map.of("total", matches.size(), "objectList", matches));
    }

    private static HashMap<String, Object> view(HashMap<String, Object> request)
    {
        HashMap<String, Object> view = new HashMap<>();

        view.put("id", request.get("id"));

        view.put("name", "REQ-" + request.get("id"));

        view.put("subject", request.get("subject"));

        view.put("description", request.get("description"));

        view.put("requesterName", request.get("requesterName"));

        view.put("impact", request.get("impactName"));

        view.put("priority", request.get("priorityName"));

        view.put("urgency", request.get("urgencyName"));

        view.put("tags", request.get("tags") == null ? new ArrayList<>() : request.get("tags"));

        view.put("relatedAsset", request.get("relatedAsset"));

        view.put("fieldValueDetails", Map.of("1", Map.of("stringValue", String.valueOf(request.get("statusName")))));

        return view;
    }

    private static void answer(HttpExchange exchange, int status, Map<String, ?> body) throws IOException
    {
        byte[] bytes = TraceOrgSDKUtil.getJSON(body).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json");

        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }
}
