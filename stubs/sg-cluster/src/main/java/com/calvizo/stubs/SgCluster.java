/*
 * STAND-IN HOST: an Elasticsearch cluster with Search Guard can't be had here. This small REST server
 * answers the calls that sg-upgrade-tool makes, on loopback, with its state in memory, loaded at start
 * from a JSON file (see example-state.json): cluster name, Elasticsearch and Search Guard versions,
 * users with passwords, and indices with the version that created them, settings, mappings, aliases
 * and documents. It is no search engine: no queries, no shards, no persistence.
 *
 * Usage: java com.calvizo.stubs.SgCluster [port, default 9200] [state file, default the bundled example]
 */
package com.calvizo.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SgCluster {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The settings that the cluster assigns and that a request may not set. */
    private static final List<String> ASSIGNED = List.of("index.uuid", "index.creation_date", "index.provided_name", "index.version.");

    private final String clusterName;
    private final String version;
    private final String searchGuardVersion;
    private final Map<String, Object> users;
    /** Index name to {settings: flat map, mappings, aliases, documents: id to source}. */
    private final Map<String, Map<String, Object>> indices = new LinkedHashMap<>();
    private HttpServer server;

    @SuppressWarnings("unchecked")
    public SgCluster(InputStream state) throws IOException {
        Map<String, Object> root = MAPPER.readValue(state, Map.class);
        clusterName = (String) root.get("cluster_name");
        version = (String) root.get("version");
        searchGuardVersion = (String) root.get("searchguard_version");
        users = (Map<String, Object>) root.get("users");
        Map<String, Map<String, Object>> given = (Map<String, Map<String, Object>>) root.get("indices");
        for (Map.Entry<String, Map<String, Object>> entry : given.entrySet()) {
            Map<String, Object> index = entry.getValue();
            create(entry.getKey(), (String) index.get("created"), flat(index.get("settings")), index.get("mappings"), index.get("aliases"),
                    (Map<String, Object>) index.getOrDefault("documents", Map.of()));
        }
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public SgCluster start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        try (InputStream state = args.length > 1 ? new FileInputStream(args[1]) : SgCluster.class.getResourceAsStream("/example-state.json")) {
            SgCluster cluster = new SgCluster(state).start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
            System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + cluster.port());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cluster\"");
                throw new StatusException(401, "security_exception", "missing or wrong credentials");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query != null ? query : "",
                    body.length > 0 ? MAPPER.readValue(body, Map.class) : Map.of(), user);
        } catch (StatusException e) {
            status = e.status;
            answer = e.body;
        } catch (RuntimeException | IOException e) {
            status = 400;
            answer = new StatusException(status, "illegal_argument_exception", String.valueOf(e)).body;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String authenticatedUser(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(users.get(credentials[0])) ? credentials[0] : null;
    }

    @SuppressWarnings("unchecked")
    private synchronized Object route(String method, String path, String query, Map<String, Object> body, String user) throws StatusException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String call = method + " " + (parts[0].isEmpty() || parts[0].startsWith("_") ? path : parts.length > 1 ? "{index}/" + parts[1] : "{index}");
        String name = parts[0];
        switch (call) {
        case "GET /":
            // Answers only name, cluster_name and version.number, where Elasticsearch's root
            // answer also carries cluster_uuid, build details and a tagline.
            return Map.of("name", "node-1", "cluster_name", clusterName, "version", Map.of("number", version));
        case "GET /_searchguard/authinfo":
            // Gives the user name alone, where Search Guard's authinfo also lists the user's roles
            // and backend roles.
            return Map.of("user_name", user);
        case "GET /_nodes/_local/plugins":
            return Map.of("nodes", Map.of("node-1", Map.of("plugins", List.of(Map.of("name", "search-guard-flx", "version", searchGuardVersion)))));
        case "GET /_migration/deprecations":
            return deprecations();
        case "POST /_reindex":
            // Reads nothing from the body but the two index names and copies all documents at
            // once, so a query, op_type or size is ignored, unlike Elasticsearch.
            return reindex((String) ((Map<String, Object>) body.get("source")).get("index"), (String) ((Map<String, Object>) body.get("dest")).get("index"));
        case "GET {index}":
            return describe(name);
        case "PUT {index}":
            Map<String, Object> settings = flat(body.get("settings"));
            for (String key : settings.keySet()) {
                if (ASSIGNED.stream().anyMatch(key::startsWith)) {
                    throw new StatusException(400, "illegal_argument_exception", "unknown setting [" + key + "], it is assigned by the cluster");
                }
            }
            if (indices.containsKey(name)) {
                throw new StatusException(400, "resource_already_exists_exception", "index [" + name + "] already exists");
            }
            create(name, version, settings, body.get("mappings"), body.get("aliases"), Map.of());
            return Map.of("acknowledged", true, "shards_acknowledged", true, "index", name);
        case "DELETE {index}":
            index(name);
            indices.remove(name);
            return Map.of("acknowledged", true);
        case "GET {index}/_settings":
            Map<String, Object> shown = new LinkedHashMap<>(settings(name));
            // Adds only the created version string, matched as a substring of the raw query, where
            // Elasticsearch with human=true also adds index.creation_date_string.
            if (query.contains("human=true")) {
                shown.put("index.version.created_string", index(name).get("created"));
            }
            return Map.of(name, Map.of("settings", query.contains("flat_settings=true") ? shown : nested(shown)));
        case "PUT {index}/_settings":
            // Applies any key, including the shard count and the ones the cluster assigns, where
            // Elasticsearch rejects changes to final settings and to static ones on an open index.
            for (Map.Entry<String, Object> entry : flat(body.containsKey("settings") ? body.get("settings") : body).entrySet()) {
                if (entry.getValue() == null) {
                    settings(name).remove(entry.getKey());
                } else {
                    settings(name).put(entry.getKey(), entry.getValue());
                }
            }
            return Map.of("acknowledged", true);
        case "PUT {index}/_block":
            // The block named after _block is never read, so each block request sets the write
            // block, unlike Elasticsearch, which sets only the named one.
            settings(name).put("index.blocks.write", "true");
            settings(name).put("index.verified_read_only", "true");
            return Map.of("acknowledged", true, "shards_acknowledged", true, "indices", List.of(Map.of("name", name, "blocked", true)));
        case "GET {index}/_count":
            // Counts every document and ignores any query in the body, unlike Elasticsearch.
            return Map.of("count", documents(name).size());
        case "POST {index}/_refresh":
            index(name);
            return Map.of("_shards", Map.of("total", 1, "successful", 1, "failed", 0));
        default:
            if (call.startsWith("GET /_cluster/health/")) {
                // Answers at once: a missing index gives 408 red without waiting for a timeout,
                // and an existing one is green even with replicas that one Elasticsearch node
                // would leave unassigned, making it yellow.
                String index = parts[2];
                if (!indices.containsKey(index)) {
                    throw new StatusException(408, Map.of("cluster_name", clusterName, "status", "red", "timed_out", true));
                }
                return Map.of("cluster_name", clusterName, "status", "green", "timed_out", false);
            }
            throw new StatusException(400, "illegal_argument_exception", "no handler found for uri [" + path + "] and method [" + method + "]");
        }
    }

    /** GET /{name or pattern}: each matching index with its aliases, mappings and nested settings. */
    private Map<String, Object> describe(String name) throws StatusException {
        Map<String, Object> result = new LinkedHashMap<>();
        // A comma list or an alias is looked up as one index name and gives 404, where
        // Elasticsearch resolves both.
        if (!name.contains("*")) {
            index(name);
        }
        Pattern pattern = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
        for (Map.Entry<String, Map<String, Object>> entry : indices.entrySet()) {
            if (pattern.matcher(entry.getKey()).matches()) {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("aliases", entry.getValue().get("aliases"));
                config.put("mappings", entry.getValue().get("mappings"));
                config.put("settings", nested(settings(entry.getKey())));
                result.put(entry.getKey(), config);
            }
        }
        return result;
    }

    private Map<String, Object> reindex(String source, String dest) throws StatusException {
        Map<String, Object> copied = documents(source);
        if (!indices.containsKey(dest)) {
            create(dest, version, new LinkedHashMap<>(), null, null, Map.of());
        }
        List<Object> failures = new ArrayList<>();
        if ("true".equals(settings(dest).get("index.blocks.write"))) {
            for (String id : copied.keySet()) {
                failures.add(Map.of("index", dest, "id", id, "status", 403,
                        "cause", Map.of("type", "cluster_block_exception", "reason", "index [" + dest + "] blocked by: [FORBIDDEN/8/index write (api)];")));
            }
        } else {
            documents(dest).putAll(copied);
        }
        int created = failures.isEmpty() ? copied.size() : 0;
        // An id already in dest is overwritten yet counted as created, and the answer lacks the
        // took, updated and batches fields that Elasticsearch returns.
        return Map.of("timed_out", false, "total", copied.size(), "created", created, "failures", failures);
    }

    /** Each index that an older major than the running one created and that is not verified read-only. */
    private Map<String, Object> deprecations() throws StatusException {
        // Checks only indices from an older major; cluster_settings and node_settings always come
        // back empty, unlike Elasticsearch's deprecation checks.
        Map<String, Object> indexSettings = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : indices.entrySet()) {
            String created = (String) entry.getValue().get("created");
            if (major(created) < major(version) && !"true".equals(settings(entry.getKey()).get("index.verified_read_only"))) {
                indexSettings.put(entry.getKey(), List.of(Map.of("level", "critical",
                        "message", "Old index with a compatibility version < " + major(version) + ".0",
                        "details", "This index has version: " + created, "_meta", Map.of("reindex_required", true))));
            }
        }
        return Map.of("cluster_settings", List.of(), "node_settings", List.of(), "index_settings", indexSettings);
    }

    private void create(String name, String createdBy, Map<String, Object> settings, Object mappings, Object aliases, Map<String, Object> documents) {
        Map<String, Object> all = new LinkedHashMap<>(settings);
        all.putIfAbsent("index.number_of_shards", "1");
        all.putIfAbsent("index.number_of_replicas", "1");
        all.put("index.uuid", UUID.randomUUID().toString());
        all.put("index.creation_date", String.valueOf(System.currentTimeMillis()));
        all.put("index.provided_name", name);
        String[] numbers = createdBy.split("\\.");
        all.put("index.version.created", String.valueOf(Integer.parseInt(numbers[0]) * 1000000 + Integer.parseInt(numbers[1]) * 10000
                + Integer.parseInt(numbers[2]) * 100 + 99));
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("created", createdBy);
        index.put("settings", all);
        index.put("mappings", mappings != null ? mappings : Map.of());
        index.put("aliases", aliases != null ? aliases : Map.of());
        index.put("documents", new LinkedHashMap<>(documents));
        indices.put(name, index);
    }

    private Map<String, Object> index(String name) throws StatusException {
        Map<String, Object> index = indices.get(name);
        if (index == null) {
            throw new StatusException(404, "index_not_found_exception", "no such index [" + name + "]");
        }
        return index;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings(String name) throws StatusException {
        return (Map<String, Object>) index(name).get("settings");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> documents(String name) throws StatusException {
        return (Map<String, Object>) index(name).get("documents");
    }

    private static int major(String version) {
        return Integer.parseInt(version.split("\\.")[0]);
    }

    /** Nested or flat settings as flat ones under index., each value a string and null kept, as the cluster stores them. */
    private static Map<String, Object> flat(Object settings) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (settings instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) settings).entrySet()) {
                String given = String.valueOf(entry.getKey());
                String key = given.startsWith("index.") || given.equals("index") ? given : "index." + given;
                if (entry.getValue() instanceof Map) {
                    flat(entry.getValue()).forEach((inner, value) -> result.put(key + inner.substring("index".length()), value));
                } else {
                    result.put(key, entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> nested(Map<String, Object> flat) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : flat.entrySet()) {
            Map<String, Object> node = result;
            String[] keys = entry.getKey().split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
            }
            node.put(keys[keys.length - 1], entry.getValue());
        }
        return result;
    }

    /** An answer other than 200. */
    private static class StatusException extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        StatusException(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        StatusException(int status, String type, String reason) {
            this(status, Map.of("error", Map.of("type", type, "reason", reason), "status", status));
        }
    }
}
