/*
 * Reads the Elasticsearch version from the root endpoint and the version of the plugin whose name
 * starts with search-guard from the local node's plugin list, and holds both as nullable strings.
 * read sends the two requests independently and catches any exception from each. A failure in one
 * therefore never stops the other, and read itself does not throw on request errors. The
 * package-private parsers turn each response into a string or null, and describe formats the pair
 * for display.
 */
package com.lanrinix.searchguard.upgradetool.util;

import com.lanrinix.codova.documents.DocNode;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The Elasticsearch and Search Guard versions of a cluster.
 */
public class ClusterVersions {

    /**
     * What the description says when a version could not be read.
     */
    public static final String NOT_REPORTED = "version not reported";

    private final String elasticsearch;
    private final String searchGuard;

    ClusterVersions(String elasticsearch, String searchGuard) {
        this.elasticsearch = elasticsearch;
        this.searchGuard = searchGuard;
    }

    /**
     * Reads both versions from the cluster.
     *
     * <p>A version that cannot be read is left null; the failure is printed in verbose mode.</p>
     */
    public static ClusterVersions read(SearchGuardRestClient client, boolean verbose) {
        String elasticsearch = null;
        String searchGuard = null;

        try {
            // Takes version.number from the root response.
            elasticsearch = elasticsearchVersionOf(client.get("/").parseResponseBy(SearchGuardRestClient.Response::asDocNode));
        } catch (Exception e) {
            // Errors are printed only in verbose mode; otherwise the version is silently left
            // null.
            if (verbose) {
                System.out.println("Could not read the Elasticsearch version: " + e);
            }
        }

        try {
            // filter_path trims the response to each node's plugin names and versions.
            searchGuard = searchGuardVersionOf(
                    client.get("/_nodes/_local/plugins?filter_path=nodes.*.plugins.name,nodes.*.plugins.version")
                            .parseResponseBy(SearchGuardRestClient.Response::asDocNode));
        } catch (Exception e) {
            if (verbose) {
                System.out.println("Could not read the Search Guard version: " + e);
            }
        }

        return new ClusterVersions(elasticsearch, searchGuard);
    }

    /**
     * @return null if the version could not be read.
     */
    public String elasticsearch() {
        return elasticsearch;
    }

    /**
     * @return null if the version could not be read.
     */
    public String searchGuard() {
        return searchGuard;
    }

    public String describe() {
        // With neither version known the result is empty; otherwise it starts with ", " and puts
        // NOT_REPORTED in place of a missing one, e.g. only Elasticsearch X known gives ",
        // Elasticsearch X, Search Guard version not reported".
        if (elasticsearch == null && searchGuard == null) {
            return "";
        }

        return ", Elasticsearch " + (elasticsearch != null ? elasticsearch : NOT_REPORTED) + ", Search Guard "
                + (searchGuard != null ? searchGuard : NOT_REPORTED);
    }

    static String elasticsearchVersionOf(DocNode rootResponse) {
        Object version = rootResponse.get("version");

        // Any shape other than an object holding a string number gives null rather than an
        // exception.
        if (!(version instanceof Map)) {
            return null;
        }

        Object number = ((Map<?, ?>) version).get("number");

        return number instanceof String ? (String) number : null;
    }

    static String searchGuardVersionOf(DocNode nodesResponse) {
        Object nodes = nodesResponse.get("nodes");

        if (!(nodes instanceof Map)) {
            return null;
        }

        // The first node in map order that lists a matching plugin decides the result; later nodes
        // are not checked.
        for (Object node : ((Map<?, ?>) nodes).values()) {
            if (!(node instanceof Map)) {
                continue;
            }

            Object plugins = ((Map<?, ?>) node).get("plugins");

            if (!(plugins instanceof Collection)) {
                continue;
            }

            for (Object plugin : (Collection<?>) plugins) {
                String version = searchGuardPluginVersion(plugin);

                if (version != null) {
                    return version;
                }
            }
        }

        return null;
    }

    private static String searchGuardPluginVersion(Object plugin) {
        if (!(plugin instanceof Map)) {
            return null;
        }

        Object name = ((Map<?, ?>) plugin).get("name");
        Object version = ((Map<?, ?>) plugin).get("version");

        // The prefix test lowercases with Locale.ROOT, so a name beginning with the prefix in any
        // letter case qualifies.
        if (!(name instanceof String) || !((String) name).toLowerCase(Locale.ROOT).startsWith("search-guard")) {
            return null;
        }

        // A matching plugin without a string version gives null, and searchGuardVersionOf then
        // moves on to the next plugin.
        return version instanceof String ? (String) version : null;
    }
}
