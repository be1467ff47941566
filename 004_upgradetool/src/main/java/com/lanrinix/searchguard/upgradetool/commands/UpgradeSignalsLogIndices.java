/*
 * Upgrades the Signals watch execution log indices, found by default through two wildcard patterns
 * resolved against the cluster, or through the names and patterns given with --index. With
 * --mark-read-only, the overridden markReadOnly() makes upgrade() mark each selected index
 * read-only instead of copying it. In that mode the temporary-index check is skipped and
 * --block-writes is rejected. A pattern matching no index is reported as not present rather than
 * failing the run.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.fluent.collections.ImmutableList;
import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;
import com.lanrinix.searchguard.upgradetool.util.IndexOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "upgrade-signals-log-indices", description = "Recreates the Signals watch execution log indices with the index configuration of the current Elasticsearch version. "
        + "This operation can not be undone.")
public class UpgradeSignalsLogIndices extends IndexUpgradeCommand implements Callable<Integer> {

    /**
     * Both entries are patterns resolved at run time. An index matching both patterns is listed
     * once, since resolve() keeps each name only where it first appears.
     */
    static final ImmutableList<String> DEFAULT_INDICES = ImmutableList.of(".signals_log_*", ".signals_*_log");

    /**
     * Entries without * are passed through unchanged, and upgrade() checks whether they exist.
     */
    @CommandLine.Option(names = "--index", arity = "1..*", description = "Signals log indices or patterns to recreate. Use this for a cluster which set signals.index_names.log "
            + "to something else (default: ${DEFAULT-VALUE})")
    List<String> indices = new ArrayList<>(DEFAULT_INDICES);

    @CommandLine.Option(names = "--mark-read-only", description = "Mark the indices read-only instead of recreating them. Elasticsearch then carries an index created by an older "
            + "major into the next one as it is, without the cost of rewriting it - at the price of the index never being writable again, and of "
            + "having to be dealt with once more one major later")
    boolean markReadOnly;

    /**
     * Feeds the option into the base workflow, which reads markReadOnly() at each decision point.
     */
    @Override
    protected boolean markReadOnly() {
        return markReadOnly;
    }

    @Override
    public Integer call() {
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            // The client is closed by try-with-resources. Any listed exception is printed to
            // stderr and mapped to exit code 1.
            return upgrade(new IndexOperations(client, verbose || debug), indices);
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }
}
