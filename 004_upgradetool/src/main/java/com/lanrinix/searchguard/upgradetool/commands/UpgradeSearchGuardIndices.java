/*
 * Recreates the internal Search Guard indices: by default a fixed list of plain names, or whatever
 * --index gives. Names without * skip wildcard resolution, and upgrade() checks each one for
 * existence, listing absent ones as not present. There is no --mark-read-only here, so the base
 * markReadOnly() stays false and every selected index is recreated. Errors are printed and give
 * exit code 1.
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

@CommandLine.Command(name = "upgrade-searchguard-indices", description = "Recreates the internal Search Guard indices with the index configuration of the current Elasticsearch version. "
        + "This operation can not be undone.")
public class UpgradeSearchGuardIndices extends IndexUpgradeCommand implements Callable<Integer> {

    /**
     * The list is reused by UpgradeAll and processed in this order.
     */
    static final ImmutableList<String> DEFAULT_INDICES = ImmutableList.of(".searchguard_config_history", ".searchguard_authtokens", ".searchguard_sessions",
            ".searchguard_resource_owner", ".searchguard_config_vars", ".sg_data_migration_state", ".searchguard");

    @CommandLine.Option(names = "--index", arity = "1..*", description = "Indices to recreate. An entry containing * is resolved against the cluster (default: ${DEFAULT-VALUE})")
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
