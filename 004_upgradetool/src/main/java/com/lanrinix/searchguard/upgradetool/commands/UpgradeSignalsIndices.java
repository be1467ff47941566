/*
 * Recreates the Signals indices, a fixed list of plain names by default, through the shared
 * upgrade() workflow. Because no entry contains *, resolve() passes them through, and nonexistent
 * ones are reported as not present. Without a read-only option every selected index is recreated.
 * Exceptions are printed and return exit code 1.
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

@CommandLine.Command(name = "upgrade-signals-indices", description = "Recreates the Signals indices with the index configuration of the current Elasticsearch version. "
        + "This operation can not be undone.")
public class UpgradeSignalsIndices extends IndexUpgradeCommand implements Callable<Integer> {

    /**
     * .signals_settings is not in this list; UpgradeAll adds it on its own.
     */
    static final ImmutableList<String> DEFAULT_INDICES = ImmutableList.of(".signals_watches", ".signals_watches_state", ".signals_watches_trigger_state",
            ".signals_accounts", ".signals_truststores", ".signals_proxies");

    @CommandLine.Option(names = "--index", arity = "1..*", description = "The Signals indices to recreate (default: ${DEFAULT-VALUE})")
    List<String> indices = new ArrayList<>(DEFAULT_INDICES);

    @Override
    public Integer call() {
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            // IndexOperations gets verbose output when either --verbose or --debug was given. The
            // client is closed when the try block ends.
            return upgrade(new IndexOperations(client, verbose || debug), indices);
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }
}
