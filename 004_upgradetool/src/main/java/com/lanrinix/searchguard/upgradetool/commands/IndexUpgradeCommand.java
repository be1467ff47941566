/*
 * Shared workflow for commands that bring indices created by an older Elasticsearch major up to
 * the cluster's major, either by recreating each one through a temporary index or by marking it
 * read-only. upgrade() resolves wildcard entries and sorts every requested name into three groups:
 * to change, already current, or not present. It then checks that no temporary index name is taken
 * and prints a summary. Only after that, and only when there is work, it is not a dry run and the
 * user has not declined, does it change the cluster one index at a time. Subclasses supply the
 * index list, may override markReadOnly() to switch mode, and call upgrade() from call() once
 * picocli has filled the option fields.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;
import com.lanrinix.searchguard.upgradetool.util.IndexOperations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import picocli.CommandLine;

public abstract class IndexUpgradeCommand extends ConnectingCommand {

    @CommandLine.Option(names = "--all", description = "Recreate every index, not only the ones an older Elasticsearch major created")
    boolean all;

    @CommandLine.Option(names = "--dry-run", description = "Report what would be done without changing anything")
    boolean dryRun;

    @CommandLine.Option(names = "--non-interactive", description = "Change the cluster without asking first. Without this the command reports what it "
            + "would do, names the cluster it is connected to, and waits for you to type yes")
    boolean nonInteractive;

    @CommandLine.Option(names = "--block-writes", description = "Block writes to an index while it is being copied. "
            + "Without this, documents written to an index between its copy and its deletion are accepted and then silently lost; "
            + "with it they are rejected, so whatever is writing finds out")
    boolean blockWrites;

    /**
     * tempIndex() appends this to the index name, so ".signals_watches" with the default becomes
     * ".signals_watches_new".
     */
    @CommandLine.Option(names = "--temp-index-suffix", description = "Suffix appended to an index name to form the name of its temporary index (default: ${DEFAULT-VALUE})")
    String tempIndexSuffix = "_new";

    /**
     * Whether the indices are to be marked read-only instead of recreated. A
     * read-only index can not be written again. Subclasses override this to offer
     * it as an option.
     */
    protected boolean markReadOnly() {
        return false;
    }

    /**
     * Returns 0 after a completed run, when there is nothing to do, or after a dry run, and 1 when
     * the user does not confirm. Exceptions from IndexOperations propagate to the subclass's
     * call(), which prints them and returns 1. The loop at the end has no rollback, so indices
     * handled before a failure stay changed.
     */
    protected int upgrade(IndexOperations indexOperations, List<String> requested)
            throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException,
            UnauthorizedException, ApiException, FailedConnectionException {
        // An empty suffix would make the temporary name equal the index itself. It is rejected
        // before anything is printed or requested.
        if (tempIndexSuffix.isEmpty()) {
            throw new UpgradeToolException("--temp-index-suffix must not be empty");
        }

        announce();

        // This conflict is rejected after the announcement but before any request to the cluster.
        if (markReadOnly() && blockWrites) {
            throw new UpgradeToolException("--block-writes has no meaning together with --mark-read-only: "
                    + "nothing is copied, and the write block --mark-read-only sets is permanent rather than held for the duration of a copy.");
        }

        // Collects both wildcard entries that matched nothing (filled by resolve()) and plain
        // names that do not exist (filled in the loop below). The summary's "not present" count
        // therefore covers both.
        List<String> missing = new ArrayList<>();
        List<String> resolved = resolve(indexOperations, requested, missing);

        // Fetched once and used both for the skip decision and in every message.
        int clusterMajor = indexOperations.clusterMajorVersion();

        List<String> toRecreate = new ArrayList<>();
        List<String> upToDate = new ArrayList<>();

        for (String index : resolved) {
            if (!indexOperations.indexExists(index)) {
                System.out.println(index + " does not exist, skipping it");
                missing.add(index);
                continue;
            }

            // With --all, isOnCurrentMajor is never consulted, so every existing index goes into
            // toRecreate.
            if (!all && indexOperations.isOnCurrentMajor(index, clusterMajor)) {
                System.out.println(index + " was already created by Elasticsearch " + clusterMajor + ", skipping it");
                upToDate.add(index);
                continue;
            }

            int createdMajor = indexOperations.indexCreatedMajorVersion(index);

            // The document count costs an extra request per index. It is only made when planOnly()
            // is true, i.e. when a plan is shown before a question or for a dry run.
            System.out.println(index + " was created by Elasticsearch " + describe(createdMajor) + " and will be "
                    + (markReadOnly() ? "marked read-only" : "recreated")
                    + (planOnly() ? " (" + indexOperations.countDocuments(index) + " documents)" : ""));
            toRecreate.add(index);
        }

        // All temporary index names are checked before anything is changed
        for (String index : markReadOnly() ? List.<String>of() : toRecreate) {
            if (indexOperations.indexExists(tempIndex(index))) {
                throw new UpgradeToolException("The temporary index " + tempIndex(index)
                        + " already exists. Delete it or choose another suffix with --temp-index-suffix before running this command.");
            }
        }

        summarize(toRecreate, upToDate, missing, clusterMajor);

        // Returning here comes before the dry-run and confirmation branches, so with nothing to do
        // neither the dry-run note nor the question appears.
        if (toRecreate.isEmpty()) {
            System.out.println();
            System.out.println(
                    "Nothing to do: no index has to be " + (markReadOnly() ? "marked read-only" : "recreated") + ". The cluster has not been changed.");
            return 0;
        }

        // Checked before nonInteractive, so --dry-run wins even when combined with
        // --non-interactive.
        if (dryRun) {
            System.out.println();
            System.out.println(
                    "This was a dry run. Nothing has been changed. Run the same command without --dry-run to do it.");
            return 0;
        }

        // Both a refusal and an unreadable answer end here with exit code 1.
        if (!nonInteractive && !confirmed(toRecreate.size())) {
            System.out.println("Aborted. Nothing has been changed.");
            return 1;
        }

        if (markReadOnly() && !toRecreate.isEmpty()) {
            System.out.println();
            System.out.println("WARNING: these indices are being marked read-only rather than rewritten. They keep the major version which");
            System.out.println("created them, so nothing can be written to them again, and the major version after the next one will refuse");
            System.out.println("them once more - reindex or delete them before then. Their documents stay searchable in the meantime.");
        }

        // Indices are handled in resolve() order with a progress prefix such as "[2/5] name". An
        // exception stops the loop, leaving later indices untouched.
        for (int i = 0; i < toRecreate.size(); i++) {
            String index = toRecreate.get(i);
            System.out.println();
            System.out.println("[" + (i + 1) + "/" + toRecreate.size() + "] " + index);
            if (markReadOnly()) {
                System.out.println("Marking " + index + " read-only");
                indexOperations.markReadOnly(index);
                System.out.println(index + " is read-only and will be carried into the next major version as it is");
            } else {
                // The temporary name passed here is the one verified as free before the
                // confirmation.
                indexOperations.recreatePreservingConfiguration(index, tempIndex(index), blockWrites);
            }
        }

        System.out.println();
        System.out.println((markReadOnly() ? "Marked read-only: " : "Recreated: ") + String.join(", ", toRecreate));
        return 0;
    }

    /**
     * Says before anything else whether and how the cluster is going to be
     * changed.
     */
    private void announce() {
        // Exactly one message is printed, and dryRun takes precedence over nonInteractive.
        if (dryRun) {
            System.out.println("Dry run: working out what would have to be done. Nothing will be changed.");
        } else if (nonInteractive) {
            System.out.println("Working out what has to be done, and doing it without asking first (--non-interactive).");
        } else {
            System.out.println("Working out what has to be done. Nothing is changed yet - the plan comes first, then a question.");
        }
        System.out.println();
    }

    /**
     * Whether the plan is shown before anything is changed; the plan then
     * includes document counts.
     */
    private boolean planOnly() {
        // True for --dry-run, or for any run without --non-interactive. It is false only for
        // --non-interactive without --dry-run.
        return dryRun || !nonInteractive;
    }

    /**
     * Shows the cluster which is about to be changed and asks for a confirmation.
     */
    private boolean confirmed(int count) {
        // The connection details come from ConnectingCommand accessors. Null values are replaced
        // by orUnknown() or orUnknownVersion().
        System.out.println();
        System.out.println("About to change this cluster:");
        System.out.println();
        System.out.println("  cluster:        " + orUnknown(connectedClusterName()));
        System.out.println("  host:           " + orUnknown(connectedServer()));
        System.out.println("  as user:        " + orUnknown(connectedUserName()));
        System.out.println("  elasticsearch:  " + orUnknownVersion(connectedElasticsearchVersion()));
        System.out.println("  search guard:   " + orUnknownVersion(connectedSearchGuardVersion()));
        System.out.println();
        System.out.println(count + " " + (count == 1 ? "index" : "indices") + " will be "
                + (markReadOnly() ? "marked read-only" : "recreated") + ". This cannot be undone.");
        System.out.println();
        System.out.print("Type 'yes' to continue: ");
        System.out.flush();

        // Without a terminal and without pending input there is nothing to answer
        // with; that is reported instead of waiting. Any answer is trimmed and
        // compared.
        String answer = readAnswer();
        System.out.println();

        if (answer == null) {
            System.err.println("Could not read an answer. Run with --non-interactive to change the cluster without being asked.");
            return false;
        }

        // Only an exact "yes" after trimming continues. "Yes" or "y" are taken as a refusal
        // because equals is case-sensitive.
        return "yes".equals(answer.trim());
    }

    private static String readAnswer() {
        try {
            // With no console and nothing buffered on stdin there is no one to answer, so null is
            // returned instead of blocking on readLine(). Piped input is read up to its first
            // line.
            if (System.console() == null && System.in.available() == 0) {
                return null;
            }
            return new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())).readLine();
        } catch (IOException e) {
            // A read failure is treated the same as having no answer.
            return null;
        }
    }

    private static String orUnknown(String value) {
        // Used for cluster name, host and user. The version fields use the shorter
        // orUnknownVersion() text.
        return value != null ? value : "unknown - the connection check was skipped";
    }

    private static String orUnknownVersion(String value) {
        return value != null ? value : "unknown";
    }

    private List<String> resolve(IndexOperations indexOperations, List<String> requested, List<String> unmatched)
            throws InvalidResponseException, ServiceUnavailableException, UnauthorizedException, ApiException,
            FailedConnectionException {
        Set<String> result = new LinkedHashSet<>();
        for (String index : requested) {
            // Only entries containing * are resolved against the cluster. Other names pass
            // through, and upgrade() checks whether they exist. An index named twice or matched by
            // two patterns is listed once, where it first appears.
            if (!index.contains("*")) {
                result.add(index);
                continue;
            }

            List<String> matches = indexOperations.resolveWildcard(index);
            // A pattern that matches nothing is recorded in unmatched and so shows up under "Not
            // present".
            if (matches.isEmpty()) {
                System.out.println(index + " matches no index, skipping it");
                unmatched.add(index);
            }
            result.addAll(matches);
        }
        // Copies the set into a list, keeping first-appearance order.
        return new ArrayList<>(result);
    }

    private static String describe(int major) {
        // A negative major is shown as unknown, e.g. -1 gives "an unknown version" and 7 gives
        // "7".
        return major < 0 ? "an unknown version" : String.valueOf(major);
    }

    private void summarize(List<String> toRecreate, List<String> upToDate, List<String> missing, int clusterMajor) {
        System.out.println();
        // Example output: "2 indices to recreate, 1 already created by Elasticsearch 8, 0 not
        // present".
        System.out.println(toRecreate.size() + " " + (toRecreate.size() == 1 ? "index" : "indices") + " to recreate, "
                + upToDate.size() + " already created by Elasticsearch " + clusterMajor + ", "
                + missing.size() + " not present");

        if (!upToDate.isEmpty()) {
            System.out.println("Already created by Elasticsearch " + clusterMajor + ": " + String.join(", ", upToDate));
        }

        if (!missing.isEmpty()) {
            System.out.println("Not present: " + String.join(", ", missing));
        }
    }

    /**
     * Used both in the pre-check and in the recreate call, so both see the same name. It is
     * protected so subclasses can override it.
     */
    protected String tempIndex(String index) {
        return index + tempIndexSuffix;
    }

}
