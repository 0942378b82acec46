/*
 * Stand-in for the monitoring platform's HTTP utility (the platform is not part of this project), on the JDK's HTTP
 * client: one URL, a timeout in seconds (none when 0 or less), a POST carrying a form or JSON body and a GET, each with
 * an Authorization header. Each request answers a map with "response-code" (the HTTP status) and "url-content" (the
 * body), or null when no answer came.
 */
package com.belbera.traceorg.httputil;

import com.belbera.traceorg.sdk.util.TraceOrgLogger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

public class TraceOrgHTTPUtil
{
    private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgHTTPUtil.class, "HTTP Util");

    private static final int DEFAULT_TIMEOUT = 60;

    private final String m_url;

    private final int m_timeout;

    private HttpClient m_client;

    public TraceOrgHTTPUtil(String url, int timeout)
    {
        m_url = url;

        m_timeout = timeout;
    }

    public TraceOrgHTTPUtil(String url)
    {
        this(url, DEFAULT_TIMEOUT);
    }

    /* Opens the client; false when the URL is not a valid http(s) URL or its server does not accept a connection. */
    public boolean init()
    {
        try
        {
            URI uri = URI.create(m_url);

            if (uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())))
            {
                return false;
            }

            int port = uri.getPort() > 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;

            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(uri.getHost(), port), (int) timeout().toMillis());
            }

            HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);

            if (m_timeout > 0)
            {
                builder.connectTimeout(timeout());
            }

            m_client = builder.build();

            return true;
        }
        catch (Exception exception)
        {
            _logger.warn("no response from " + m_url + ": " + exception);

            return false;
        }
    }

    private Duration timeout()
    {
        return Duration.ofSeconds(m_timeout > 0 ? m_timeout : DEFAULT_TIMEOUT);
    }

    public void destroy()
    {
        m_client = null;
    }

    /* POSTs the parameters to the URL as a JSON body (json true) or a form body. */
    public HashMap<String, Object> executeGetRequestWithParams(String authScheme, String credentials, String params, boolean json)
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(m_url))
                .timeout(timeout())
                .header("Authorization", authScheme + " " + credentials)
                .header("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(params == null ? "" : params, StandardCharsets.UTF_8))
                .build();

        return send(request);
    }

    public HashMap<String, Object> executeGetRequest(String url, String authScheme, String token)
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout())
                .header("Authorization", authScheme + " " + token)
                .header("Accept", "application/json")
                .GET()
                .build();

        return send(request);
    }

    private HashMap<String, Object> send(HttpRequest request)
    {
        if (m_client == null)
        {
            _logger.warn("HTTP client is not open for " + request.uri());

            return null;
        }

        try
        {
            HttpResponse<String> response = m_client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            HashMap<String, Object> result = new HashMap<>();

            result.put("response-code", response.statusCode());

            result.put("url-content", response.body());

            return result;
        }
        catch (InterruptedException exception)
        {
            Thread.currentThread().interrupt();

            return null;
        }
        catch (Exception exception)
        {
            _logger.error(exception);

            return null;
        }
    }
}
