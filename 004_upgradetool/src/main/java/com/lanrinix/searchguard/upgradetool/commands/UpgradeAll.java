/*
 * Runs the default index lists of the four specialised upgrade commands, plus .signals_settings,
 * through a single upgrade() call. The result is one plan, one confirmation and one summary for
 * all of them. This command declares no --mark-read-only option and keeps the base markReadOnly(),
 * which returns false. Every index, including the log and audit indices, is therefore recreated
 * rather than marked read-only.
 */
package com.lanrinix.searchguard.upgradetool.commands;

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

@CommandLine.Command(name = "upgrade-all", description = "Runs all upgrade commands in sequence: the Signals indices, the Signals log indices, the internal Search Guard "
        + "indices and the audit log indices. This operation can not be undone.")
public class UpgradeAll extends IndexUpgradeCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        // try-with-resources closes the client whether upgrade() returns or throws.
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            // IndexOperations gets verbose output when either --verbose or --debug was given.
            return upgrade(new IndexOperations(client, verbose || debug), everything());
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    /**
     * Order is settings, Signals indices, Signals log patterns, Search Guard indices, then audit
     * log patterns. That is also the processing order, since resolve() keeps first-appearance
     * order and drops repeats.
     */
    static List<String> everything() {
        List<String> indices = new ArrayList<>();
        indices.add(".signals_settings");
        indices.addAll(UpgradeSignalsIndices.DEFAULT_INDICES);
        indices.addAll(UpgradeSignalsLogIndices.DEFAULT_INDICES);
        indices.addAll(UpgradeSearchGuardIndices.DEFAULT_INDICES);
        indices.addAll(UpgradeAuditLogIndices.DEFAULT_INDICES);
        return indices;
    }
}
