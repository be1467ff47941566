package com.lanrinix.searchguard.upgradetool.util;

import com.lanrinix.codova.documents.DocNode;
import com.lanrinix.codova.documents.DocWriter;
import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient.Response;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;

public class IndexOperations {

    /**
     * The index settings which are assigned by the cluster and can not be set when creating an index.
     * Passing them back makes createIndex fail.
     */
    private static final List<String> NON_CREATABLE_INDEX_SETTINGS = List.of("provided_name", "creation_date", "uuid", "version");

    private static final String HEALTH_TIMEOUT = "60s";

    private final SearchGuardRestClient client;

    private final boolean verbose;

    public IndexOperations(SearchGuardRestClient client, boolean verbose) {
        this.client = client;
        this.verbose = verbose;
    }

    public boolean indexExists(String index) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        try {
            client.get("/" + index).parseResponseBy(Response::asDocNode);
            return true;
        } catch (ApiException e) {
            // Only a 404 counts as "does not exist". Any other API error, including one with no
            // status line, is rethrown.
            if (e.getStatusLine() != null && e.getStatusLine().getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }

    public void refresh(String index) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        client.post("/" + index + "/_refresh").parseResponseBy(Response::asDocNode);
    }

    public long countDocuments(String index) throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        return asLong(client.get("/" + index + "/_count").parseResponseBy(Response::asDocNode).get("count"));
    }

    public void deleteIndex(String index) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        client.delete("/" + index).parseResponseBy(Response::asDocNode);
    }

    /**
     * Copies all documents of source into dest. Fails if the reindex reported failures, timed out or
     * created fewer than sourceDocumentCount documents.
     */
    public void reindex(String source, String dest, long sourceDocumentCount) throws UpgradeToolException, InvalidResponseException,
            ServiceUnavailableException, UnauthorizedException, ApiException, FailedConnectionException {
        String body = DocWriter.json().writeAsString(DocNode.of("source", DocNode.of("index", source), "dest", DocNode.of("index", dest)));

        // wait_for_completion keeps the response synchronous so the counts below are final.
        // refresh=true makes the copied documents visible to the next count or reindex.
        DocNode response = client.post("/_reindex?refresh=true&wait_for_completion=true", body, ContentType.APPLICATION_JSON)
                .parseResponseBy(Response::asDocNode);

        List<DocNode> failures = response.getAsListOfNodes("failures");

        if (failures != null && !failures.isEmpty()) {
            throw new UpgradeToolException(
                    "Reindexing " + source + " to " + dest + " reported failures:\n" + DocWriter.json().pretty().writeAsString(failures));
        }

        if (Boolean.TRUE.equals(response.get("timed_out"))) {
            throw new UpgradeToolException("Reindexing " + source + " to " + dest + " timed out");
        }

        long created = asLong(response.get("created"));

        // A shortfall means documents would be lost once the source is deleted, so this aborts
        // before that step.
        if (created < sourceDocumentCount) {
            throw new UpgradeToolException(
                    "Reindexing " + source + " to " + dest + " created " + created + " documents, but " + sourceDocumentCount + " were expected");
        }

        // An excess is only reported, not treated as failure. It can happen when writes were not
        // blocked between counting and copying.
        if (created > sourceDocumentCount) {
            System.out.println("Reindexing " + source + " to " + dest + " copied " + (created - sourceDocumentCount) + " document(s) more than were "
                    + "counted beforehand, so " + source + " is still being written to. Documents written to it after this point are lost when it is "
                    + "deleted.");
        } else if (verbose) {
            System.out.println("Reindexed " + created + " documents from " + source + " to " + dest);
        }
    }

    /**
     * The major version of the cluster.
     */
    public int clusterMajorVersion() throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        DocNode response = client.get("/").parseResponseBy(Response::asDocNode);

        // A missing or non-string version is rejected below instead of failing inside parsing.
        Object version = response.getAsNode("version") != null ? response.getAsNode("version").get("number") : null;

        if (!(version instanceof String)) {
            throw new UpgradeToolException("The cluster did not report its version: " + response.toJsonString());
        }

        return majorVersionOf((String) version);
    }

    /**
     * The major version of the Elasticsearch release which created the index, as opposed to the version
     * the cluster runs now.
     *
     * @return -1 if the index carries no readable creation version.
     */
    public int indexCreatedMajorVersion(String index) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        DocNode response = client.get("/" + index + "/_settings?flat_settings=true&human=true").parseResponseBy(Response::asDocNode);

        // Only the first index in the response that carries a string creation version is looked
        // at.
        for (String name : response.keySet()) {
            DocNode settings = response.getAsNode(name) != null ? response.getAsNode(name).getAsNode("settings") : null;
            Object created = settings != null ? settings.get("index.version.created_string") : null;

            if (created instanceof String) {
                try {
                    // A suffix after "-" is cut off first, so "7.10.2-SNAPSHOT" becomes "7.10.2"
                    // and then major 7.
                    return majorVersionOf(((String) created).split("-")[0]);
                } catch (UpgradeToolException e) {
                    // A creation version without a readable major version counts as unknown.
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * @return true if the index was created by the major version which the cluster runs.
     */
    public boolean isOnCurrentMajor(String index, int clusterMajorVersion) throws InvalidResponseException, ServiceUnavailableException,
            UnauthorizedException, ApiException, FailedConnectionException {
        // An unknown creation version (-1) never equals a real major, so such an index counts as
        // not on the current major.
        return indexCreatedMajorVersion(index) == clusterMajorVersion;
    }

    private static int majorVersionOf(String version) throws UpgradeToolException {
        try {
            // Only the part before the first dot is parsed: "8.15.0" gives 8. A non-numeric part,
            // such as an empty string, throws.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new UpgradeToolException("Could not read a major version from '" + version + "'");
        }
    }

    /**
     * Copies the content of index to tempIndex, deletes index, recreates it with its configuration
     * and copies the content back. The index configuration is read before anything is deleted.
     *
     * @param blockWrites Block writes to index while it is copied, unless it is blocked already.
     * @return The number of documents in the recreated index.
     */
    public long recreatePreservingConfiguration(String index, String tempIndex, boolean blockWrites) throws UpgradeToolException, InvalidResponseException,
            ServiceUnavailableException, UnauthorizedException, ApiException, FailedConnectionException {
        // The configuration has to be read while the index still exists, because the copy deletes
        // it before recreating it.
        DocNode indexConfig = readIndexConfig(index);

        if (verbose) {
            System.out.println("Index configuration of " + index + ":\n" + DocWriter.json().pretty().writeAsString(indexConfig));
        }

        // Waiting for the index to be ready before blocking or copying avoids counting documents
        // from an index whose primaries are not allocated.
        waitForIndexReady(index);

        boolean blockedHere = false;

        try {
            // A block is never lifted here which was put on by somebody else.
            if (blockWrites && !isWriteBlocked(indexConfig)) {
                System.out.println("Blocking writes to " + index);
                setWriteBlock(index, true);
                blockedHere = true;
            }

            // Any failure inside copy leaves blockedHere true, so the catch below lifts the block
            // this method added.
            long documentCount = copy(index, tempIndex, indexConfig);

            // The blocked index has been deleted and recreated, so there is no block left to lift.
            blockedHere = false;

            return documentCount;
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            // When the index was already deleted by the time of failure, lifting the block can
            // fail. unblock only reports that failure, so the original exception is still thrown.
            unblock(index, blockedHere);
            throw e;
        }
    }

    /**
     * Removes the write block which this command put onto the index, because the copy failed.
     */
    private void unblock(String index, boolean blockedHere) {
        if (!blockedHere) {
            return;
        }

        try {
            System.out.println("Unblocking writes to " + index);
            setWriteBlock(index, false);
        } catch (Exception e) {
            System.err.println("Could not lift the write block on " + index + ": " + e.getMessage());
            System.err.println("The index is still read-only. Lift it with: PUT /" + index + "/_settings {\"index\":{\"blocks\":{\"write\":null}}}");
        }
    }

    private static boolean isWriteBlocked(DocNode indexConfig) {
        DocNode settings = indexConfig.getAsNode("settings");

        if (settings == null) {
            return false;
        }

        // The setting may be given in the flat or in the nested form.
        Object flat = settings.get("index.blocks.write");
        DocNode index = settings.getAsNode("index");
        DocNode blocks = index != null ? index.getAsNode("blocks") : null;
        Object nested = blocks != null ? blocks.get("write") : null;

        return isTrue(flat) || isTrue(nested);
    }

    private static boolean isTrue(Object value) {
        // Settings may come back as the string "true" as well as a boolean.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    private long copy(String index, String tempIndex, DocNode indexConfig) throws UpgradeToolException, InvalidResponseException,
            ServiceUnavailableException, UnauthorizedException, ApiException, FailedConnectionException {
        // The refresh makes recent writes visible to the count, which is the minimum the reindex
        // must reach.
        refresh(index);

        long documentCount = countDocuments(index);

        System.out.println(index + " contains " + documentCount + " documents");

        // A write block in the index configuration would refuse the copies, so it is lifted on each
        // new index while documents are copied into it, and put back on index afterwards.
        boolean writeBlocked = isWriteBlocked(indexConfig);

        // An empty index skips the temporary index entirely; it is only deleted and recreated.
        if (documentCount > 0) {
            // The temporary index only holds the documents while index is recreated, so it gets no aliases.
            System.out.println("Creating " + tempIndex + " with the index configuration of " + index);
            // Aliases are left off so the alias never points at both the original and the
            // temporary index.
            createIndex(tempIndex, withoutAliases(indexConfig));
            waitForIndexReady(tempIndex);

            if (writeBlocked) {
                setWriteBlock(tempIndex, false);
            }

            System.out.println("Copying " + index + " to " + tempIndex);
            reindex(index, tempIndex, documentCount);
        }

        try {
            System.out.println("Deleting " + index);
            deleteIndex(index);

            System.out.println("Recreating " + index);
            // From this point on, the original index no longer exists. A failure here or below
            // leaves the data only in tempIndex, which the message in the catch states.
            createIndexToleratingTheCluster(index, indexConfig);

            // The primary shards of the new index have to be allocated before it is written to.
            waitForIndexReady(index);

            if (documentCount > 0) {
                System.out.println("Copying " + tempIndex + " back to " + index);
                if (writeBlocked) {
                    setWriteBlock(index, false);
                }
                reindex(tempIndex, index, documentCount);
                if (writeBlocked) {
                    setWriteBlock(index, true);
                }
            }
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            if (documentCount > 0) {
                throw new UpgradeToolException(e.getMessage() + "\nThe documents of " + index + " are still present in " + tempIndex
                        + ". Do not delete that index; it holds the only copy of the data.", e);
            } else {
                throw new UpgradeToolException(e.getMessage(), e);
            }
        }

        if (documentCount > 0) {
            System.out.println("Deleting " + tempIndex);
            // The temporary index is deleted only after the copy back was verified by reindex.
            deleteIndex(tempIndex);
        }

        System.out.println(index + " has been recreated with " + documentCount + " documents");

        return documentCount;
    }

    /**
     * Puts a write block on the index and checks that the index reports both index.blocks.write and
     * index.verified_read_only afterwards.
     */
    public void markReadOnly(String index) throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        DocNode response = client.put("/" + index + "/_block/write", "", ContentType.APPLICATION_JSON)
                .parseResponseBy(Response::asDocNode);

        // Both acknowledgements are required, so that a block applied to only some shards is not
        // treated as success.
        if (Boolean.TRUE.equals(response.get("acknowledged")) && Boolean.TRUE.equals(response.get("shards_acknowledged"))) {
            DocNode settings = readSettings(index);

            // Both settings have to be present; the write block alone is not enough.
            if (isTrue(settings.get("index.blocks.write")) && isTrue(settings.get("index.verified_read_only"))) {
                if (verbose) {
                    System.out.println(index + " reports " + settings.toJsonString());
                }
                return;
            }

            throw new UpgradeToolException("The write block on " + index + " did not take effect. The index reports " + settings.toJsonString()
                    + ", and without index.verified_read_only the next major version will still refuse to start.");
        }

        throw new UpgradeToolException("The write block on " + index + " was not acknowledged by all shards: " + response.toJsonString());
    }

    /**
     * The flat settings of the first index in the response, or an empty node if there are none.
     */
    private DocNode readSettings(String index) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        DocNode response = client.get("/" + index + "/_settings?flat_settings=true").parseResponseBy(Response::asDocNode);

        for (String name : response.keySet()) {
            DocNode settings = response.getAsNode(name) != null ? response.getAsNode(name).getAsNode("settings") : null;

            if (settings != null) {
                return settings;
            }
        }

        // An empty node makes the caller's checks fail instead of throwing a null-pointer error.
        return DocNode.EMPTY;
    }

    public void createIndex(String index, DocNode indexConfig) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        client.put("/" + index, DocWriter.json().writeAsString(indexConfig), ContentType.APPLICATION_JSON)
                .parseResponseBy(Response::asDocNode);
    }

    /**
     * Reads a numeric field of a cluster response.
     */
    private static long asLong(Object value) throws UpgradeToolException {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        throw new UpgradeToolException("Unexpected response from the cluster: expected a number, got " + value);
    }

    public void setWriteBlock(String index, boolean blocked) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        // Setting the value to null removes the setting instead of storing false.
        String body = blocked ? "{\"index\":{\"blocks\":{\"write\":true}}}" : "{\"index\":{\"blocks\":{\"write\":null}}}";

        client.put("/" + index + "/_settings", body, ContentType.APPLICATION_JSON).parseResponseBy(Response::asDocNode);
    }

    /**
     * Waits until the cluster reports the index as at least yellow.
     */
    public void waitForIndexReady(String index) throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            FailedConnectionException {
        DocNode response;

        try {
            // Yellow is enough because only the primary shards are needed to read and write. The
            // server-side timeout bounds the wait.
            response = client.get("/_cluster/health/" + index + "?wait_for_status=yellow&timeout=" + HEALTH_TIMEOUT).parseResponseBy(Response::asDocNode);
        } catch (ApiException e) {
            throw new UpgradeToolException(index + " did not get its primary shards allocated within " + HEALTH_TIMEOUT + ". The cluster has to be able "
                    + "to serve the index before it can be copied: " + e.getMessage(), e);
        }

        // A timed-out response may still carry a status, so both conditions are checked.
        if (Boolean.TRUE.equals(response.get("timed_out")) || "red".equals(response.get("status"))) {
            throw new UpgradeToolException(index + " is not ready: the cluster reports " + response.toJsonString() + ". Copying an index whose primaries "
                    + "are not all allocated would silently leave documents behind.");
        }

        if (verbose) {
            System.out.println(index + " is " + response.get("status"));
        }
    }

    /**
     * Expands a wildcard pattern, e.g. <code>.signals_watches*</code>, into the indices which exist.
     */
    public List<String> resolveWildcard(String pattern) throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException,
            ApiException, FailedConnectionException {
        // A missing match is ignored rather than reported as an error, so a pattern with no hits
        // gives an empty list. Hidden and closed indices are included.
        DocNode response = client
            .get("/" + pattern + "?expand_wildcards=all&ignore_unavailable=true&include_defaults=false")
            .parseResponseBy(Response::asDocNode);

        List<String> indices = new ArrayList<>(response.keySet());
        // Results are sorted so they come back in a stable order.
        Collections.sort(indices);

        return indices;
    }

    public DocNode readIndexConfig(String index) throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException,
            UnauthorizedException, ApiException, FailedConnectionException {
        if (verbose) {
            System.out.println("Reading index configuration of " + index);
        }
        DocNode response = client.get("/" + index + "?include_defaults=false").parseResponseBy(Response::asDocNode);

        if (response.isEmpty()) {
            throw new UpgradeToolException("The cluster did not return an index configuration for " + index);
        }

        // The response is keyed by the resolved index names; an alias or a wildcard can resolve to several indices.
        if (response.size() != 1) {
            throw new UpgradeToolException(index + " resolves to more than one index: " + response.keySet() + ". Only a single index can be recreated "
                    + "at a time.");
        }

        // There is exactly one key at this point, checked above.
        String resolvedName = response.keySet().iterator().next();

        // Only the configuration of the resolved index is returned, without its name.
        return DocNode.wrap(withoutNonCreatableSettings(response.getAsNode(resolvedName)));
    }

    /**
     * Returns the index configuration without its aliases.
     */
    private static DocNode withoutAliases(DocNode indexConfig) {
        Map<String, Object> result = new LinkedHashMap<>(indexConfig);

        result.remove("aliases");

        return DocNode.wrap(result);
    }

    /**
     * Creates the index. If that fails because the cluster already created the index again on its own
     * after the delete, only a warning is printed, as the read index configuration could not be applied.
     */
    private void createIndexToleratingTheCluster(String index, DocNode indexConfig) throws InvalidResponseException, ServiceUnavailableException,
            UnauthorizedException, ApiException, FailedConnectionException {
        try {
            createIndex(index, indexConfig);
        } catch (ApiException e) {
            // Any API error counts as tolerable when the index exists afterwards. A create that
            // failed for another reason, against an index that exists, is also only warned about.
            if (indexExists(index)) {
                System.out.println("WARNING: " + index + " was recreated by the cluster before this command could create it. That happens when something"
                        + " keeps writing to the index while it is being upgraded. Its documents are carried back and the index is a new one, but the "
                        + "index configuration read before the delete could not be applied to it.");
            } else {
                throw e;
            }
        }
    }

    /**
     * Removes the settings which are assigned by the cluster and can not be set when creating an index.
     */
    private static Map<String, Object> withoutNonCreatableSettings(DocNode indexConfig) {
        Map<String, Object> result = new LinkedHashMap<>(indexConfig);
        Object settings = result.get("settings");

        if (!(settings instanceof Map)) {
            return result;
        }

        // The original map is copied, so the caller's DocNode is not changed.
        Map<String, Object> newSettings = new LinkedHashMap<>(toStringKeyedMap(settings));

        // Both the flat form and the nested form carry the keys, and they have to be removed from both.
        for (String setting : NON_CREATABLE_INDEX_SETTINGS) {
            // The flat keys look like "index.uuid", while the nested form keeps "uuid" under
            // "index".
            newSettings.remove("index." + setting);
        }

        Object index = newSettings.get("index");

        if (index instanceof Map) {
            Map<String, Object> newIndex = new LinkedHashMap<>(toStringKeyedMap(index));
            newIndex.keySet().removeAll(NON_CREATABLE_INDEX_SETTINGS);
            newSettings.put("index", newIndex);
        }

        result.put("settings", newSettings);

        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toStringKeyedMap(Object map) {
        // This is an unchecked cast: keys are assumed to be strings, and that is never verified.
        return (Map<String, Object>) map;
    }
}
