/*
 * Reports which indices the cluster's deprecation API flags as needing a reindex, split by whether
 * upgrade-all's index patterns cover them. reindexRequired walks the index_settings section of
 * /_migration/deprecations and keeps, for each index, the reason of its first issue whose _meta
 * marks reindex_required. isCoveredByThisTool then sorts each name into one of two lists, and
 * report prints each non-empty list with those reasons. Exit code 0 means the report was printed,
 * whether or not anything is pending; 1 means a request or parse failure.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.codova.documents.DocNode;
import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import picocli.CommandLine;

/**
 * Asks the cluster which indices Elasticsearch won't accept in the next major version without a reindex, and points at what to do about them.
 *
 * <p>The list comes from Elasticsearch itself ({@code GET /_migration/deprecations}) and only contains indices flagged with
 * {@code reindex_required} in their deprecation metadata. The Search Guard indices are covered by {@code upgrade-all}; everything else has to be
 * dealt with by its owner.</p>
 */
@CommandLine.Command(name = "upgrade-status", description = "Lists the indices Elasticsearch reports as needing a reindex before the next major version")
public class UpgradeStatus extends ConnectingCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            Map<String, String> pending = reindexRequired(client);

            if (pending.isEmpty()) {
                System.out.println("No index has to be reindexed before the next major version.");
                return 0;
            }

            List<String> covered = new ArrayList<>();
            List<String> notCovered = new ArrayList<>();

            // Both lists keep the order of the response, since pending is a LinkedHashMap.
            for (String index : pending.keySet()) {
                (isCoveredByThisTool(index) ? covered : notCovered).add(index);
            }

            // The singular wording is used only for exactly one index, e.g. "1 index has" versus
            // "3 indices have".
            System.out.println(pending.size() + " " + (pending.size() == 1 ? "index has" : "indices have")
                    + " to be reindexed before the next major version:");

            report("Search Guard indices, covered by upgrade-all", covered, pending);
            report("Other indices, not covered by this tool", notCovered, pending);

            System.out.println();

            // Each closing hint is printed only when its group has members.
            if (!covered.isEmpty()) {
                System.out.println("Run upgrade-all to deal with the Search Guard indices.");
            }

            if (!notCovered.isEmpty()) {
                System.out.println("The other indices are this cluster's own data. Reindex them, delete them, or - if nothing writes to");
                System.out.println("them any more - mark them read-only, which lets Elasticsearch carry them into the next major as they are.");
            }

            return 0;

        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Reads the deprecation info endpoint and returns the indices marked {@code reindex_required}, mapped to the reason given for that index.
     */
    private Map<String, String> reindexRequired(SearchGuardRestClient client)
            throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        DocNode response = client.get("/_migration/deprecations").parseResponseBy(SearchGuardRestClient.Response::asDocNode);

        Object indexSettings = response.get("index_settings");

        // A missing or non-object index_settings section is treated as an error rather than as an
        // empty result, so call prints the message and returns 1.
        if (!(indexSettings instanceof Map)) {
            throw new UpgradeToolException("The cluster did not report any index_settings in its deprecation response: " + response.toJsonString());
        }

        Map<String, String> result = new LinkedHashMap<>();

        for (Map.Entry<?, ?> indexEntry : ((Map<?, ?>) indexSettings).entrySet()) {
            // Entries whose value is not a list of issues are skipped.
            if (!(indexEntry.getValue() instanceof Collection)) {
                continue;
            }

            for (Object issue : (Collection<?>) indexEntry.getValue()) {
                String reason = reindexRequiredReason(issue);

                // Only the first issue with reindex_required supplies the reason; later issues for
                // the same index are ignored.
                if (reason != null) {
                    result.put(String.valueOf(indexEntry.getKey()), reason);
                    // one reason per index is enough
                    break;
                }
            }
        }

        return result;
    }

    private static String reindexRequiredReason(Object issue) {
        if (!(issue instanceof Map)) {
            return null;
        }

        Map<?, ?> asMap = (Map<?, ?>) issue;
        Object meta = asMap.get("_meta");

        // Only a boolean true counts; a string "true", a missing flag or a missing _meta all give
        // null.
        if (!(meta instanceof Map) || !Boolean.TRUE.equals(((Map<?, ?>) meta).get("reindex_required"))) {
            return null;
        }

        Object message = asMap.get("message");
        Object details = asMap.get("details");

        // With message M and details D the result is "M (D)"; without details the message alone is
        // returned, and a missing message turns into the text null through String.valueOf.
        return details != null ? message + " (" + details + ")" : String.valueOf(message);
    }

    /**
     * Whether the index matches one of the patterns {@code upgrade-all} works through.
     */
    private static boolean isCoveredByThisTool(String index) {
        for (String pattern : UpgradeAll.everything()) {
            // Exact names are checked first; only patterns containing * go through the regex.
            if (pattern.equals(index)) {
                return true;
            }

            // The pattern is quoted as a literal and each * becomes an unquoted .*, so a*b turns
            // into \Qa\E.*\Qb\E and matches axyzb but not axyzc; matches() requires the whole name
            // to fit.
            if (pattern.contains("*")
                    && Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")).matcher(index).matches()) {
                return true;
            }
        }

        return false;
    }

    private static void report(String heading, List<String> indices, Map<String, String> reasons) {
        if (indices.isEmpty()) {
            return;
        }

        System.out.println();
        System.out.println("  " + heading + ":");

        for (String index : indices) {
            // Each listed index has an entry in reasons, because both lists were built from its
            // keys.
            System.out.println("    " + index + " - " + reasons.get(index));
        }
    }
}
