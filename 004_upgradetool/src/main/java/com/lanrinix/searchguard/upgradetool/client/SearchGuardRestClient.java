/*
 * Sends GET, POST, PUT and DELETE requests to paths under one base URL through a single Apache
 * HttpClient that lives until close. Every verb method funnels into execute, which adds the basic
 * auth header, prints the exchange when debug is on and reads the whole body as UTF-8. It then
 * turns 401, 503 and other non-2xx statuses into distinct exceptions. Callers read a Response with
 * parseResponseBy, usually through asDocNode.
 */
package com.lanrinix.searchguard.upgradetool.client;

import com.lanrinix.codova.documents.DocNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * REST client for an Elasticsearch cluster with Search Guard, authenticating with HTTP basic auth.
 */
public class SearchGuardRestClient implements AutoCloseable {

    /**
     * One mapper serves all responses, so parsing does not build a new one each time.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseUrl;
    private final String authorization;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    private boolean debug;

    /**
     * @param baseUrl  For example http://localhost:9200
     * @param user     null for no authentication.
     */
    public SearchGuardRestClient(String baseUrl, String user, String password) {
        this.baseUrl = baseUrl;
        // Built once per client: for user admin and a null password the header encodes "admin:"
        // with an empty password, and a null user sends no Authorization header at all.
        this.authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With debug on, each request and response is printed.
     */
    public SearchGuardRestClient debug(boolean debug) {
        // Returns this so that construction and the switch can be chained in one expression.
        this.debug = debug;
        return this;
    }

    public Response get(String path) throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        return execute(new HttpGet(baseUrl + path), null);
    }

    public Response post(String path) throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        return execute(new HttpPost(baseUrl + path), null);
    }

    public Response post(String path, String body, ContentType contentType)
            throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        // The body is passed on separately only so that debug output can show it.
        return execute(withBody(new HttpPost(baseUrl + path), body, contentType), body);
    }

    public Response put(String path, String body, ContentType contentType)
            throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        return execute(withBody(new HttpPut(baseUrl + path), body, contentType), body);
    }

    public Response delete(String path) throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        return execute(new HttpDelete(baseUrl + path), null);
    }

    private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, String body, ContentType contentType) {
        // StringEntity encodes the body with the charset of contentType and takes its Content-Type
        // header from it.
        request.setEntity(new StringEntity(body, contentType));
        return request;
    }

    private Response execute(HttpRequestBase request, String body)
            throws FailedConnectionException, UnauthorizedException, ServiceUnavailableException, ApiException {
        if (authorization != null) {
            request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
        }

        if (debug) {
            System.out.println(">>> " + request.getRequestLine() + (body != null ? "\n" + body : ""));
        }

        Response response;

        // The body is read before try-with-resources closes the response and frees the connection.
        // A missing entity becomes an empty string, so error and asDocNode get a string to work
        // on.
        try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
            response = new Response(httpResponse.getStatusLine(),
                    httpResponse.getEntity() != null ? EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8) : "");
        } catch (IOException e) {
            // Any IOException here, whether from connecting or from reading, becomes
            // FailedConnectionException with a message that starts with "Could not connect to" and
            // the base URL.
            throw new FailedConnectionException("Could not connect to " + baseUrl + ": " + e.getMessage(), e);
        }

        if (debug) {
            System.out.println("<<< " + response.statusLine + "\n" + response.body);
        }

        int status = response.statusLine.getStatusCode();

        // A 401 reports only the status line, not the body, so a wrong password yields one short
        // line.
        if (status == 401) {
            throw new UnauthorizedException("The cluster at " + baseUrl + " refused the user name or password: " + response.statusLine, null);
        } else if (status == 503) {
            throw new ServiceUnavailableException("The cluster at " + baseUrl + " is not available: " + response.error(), null);
        } else if (status < 200 || status > 299) {
            throw new ApiException(request.getMethod() + " " + request.getURI().getPath() + " failed: " + response.error(), response.statusLine);
        }

        return response;
    }

    @Override
    public void close() {
        // Close failures are printed, not thrown, so close can run in finally blocks and catch
        // handlers without a try of its own.
        try {
            httpClient.close();
        } catch (IOException e) {
            System.err.println("Could not close the connection to " + baseUrl + ": " + e);
        }
    }

    /**
     * Reads a response into a value.
     */
    @FunctionalInterface
    public interface ResponseParser<T> {
        T parse(Response response) throws InvalidResponseException;
    }

    public static class Response {
        private final StatusLine statusLine;
        private final String body;

        Response(StatusLine statusLine, String body) {
            this.statusLine = statusLine;
            this.body = body;
        }

        public <T> T parseResponseBy(ResponseParser<T> parser) throws InvalidResponseException {
            return parser.parse(this);
        }

        /**
         * The body, a JSON object, as a DocNode.
         */
        public DocNode asDocNode() throws InvalidResponseException {
            try {
                // Jackson reads the body into a Map, so an empty body, an array or a bare number
                // fails with an IOException and ends as InvalidResponseException.
                return DocNode.wrap(MAPPER.readValue(body, Map.class));
            } catch (IOException e) {
                throw new InvalidResponseException("The cluster answered with no JSON object: " + body, e);
            }
        }

        /**
         * The error reason the cluster gave, or the status line and body where it gave none.
         */
        String error() {
            try {
                Object error = asDocNode().get("error");
                // error may be an object, whose reason is taken, or a plain value used as it is.
                // For example, {"error":{"reason":"no such index"}} with a 404 gives "HTTP/1.1 404
                // Not Found: no such index".
                Object reason = error instanceof Map ? ((Map<?, ?>) error).get("reason") : error;
                if (reason != null) {
                    return statusLine + ": " + reason;
                }
            } catch (InvalidResponseException e) {
                // no JSON error: the body is reported as it is
            }
            // Falls back to the status line, adding the raw body only when there is one, so an
            // empty body gives just the status line.
            return statusLine + (body.isEmpty() ? "" : ": " + body);
        }
    }
}
