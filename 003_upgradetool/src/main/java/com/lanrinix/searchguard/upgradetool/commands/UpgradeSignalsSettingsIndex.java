package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.codova.documents.DocWriter;
import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;
import com.lanrinix.searchguard.upgradetool.util.IndexOperations;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Recreating the index goes through a temporary copy of its documents; if the command fails after
 * the delete, the documents remain only in that temporary index.
 */
@CommandLine.Command(name = "upgrade-signals-settings-index", description = "Recreates the .signals_settings index with the index configuration of the current Elasticsearch version. This operation can not be undone.")
public class UpgradeSignalsSettingsIndex extends IndexUpgradeCommand implements Callable<Integer> {

    static final String DEFAULT_INDEX = ".signals_settings";

    @CommandLine.Option(names = "--index", description = "The settings index to recreate. "
            + "Use this for a cluster which set signals.index_names.settings to something else (default: ${DEFAULT-VALUE})")
    String index = DEFAULT_INDEX;

    @CommandLine.Option(names = { "-o", "--output" }, description = "Write the index configuration read from the cluster to this file before the index is recreated")
    File outputFilePath;

    @Override
    public Integer call() {
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            IndexOperations indexOperations = new IndexOperations(client, verbose || debug);
            writeIndexConfigToFile(indexOperations);
            // The configuration file is written before the upgrade starts. An error while reading
            // or writing it ends the command before anything in the cluster is changed.
            return upgrade(indexOperations, List.of(index));
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            // Every client and tool failure is reported as a single message with exit code 1, and
            // no stack trace is printed.
            System.err.println(e.getMessage());
            return 1;
        }
    }

    private void writeIndexConfigToFile(IndexOperations indexOperations) throws UpgradeToolException, InvalidResponseException,
            ServiceUnavailableException, UnauthorizedException, ApiException, FailedConnectionException {
        if (outputFilePath == null) {
            return;
        }

        // This reads the configuration with the cluster-assigned settings already stripped. The
        // file therefore holds what would be passed to index creation, not the raw response.
        String indexConfig = DocWriter.json().pretty().writeAsString(indexOperations.readIndexConfig(index));

        try {
            // The platform default charset is used, so the file's encoding depends on the machine
            // the tool runs on.
            Files.asCharSink(outputFilePath, Charset.defaultCharset()).write(indexConfig);
        } catch (IOException e) {
            throw new UpgradeToolException("Error while writing the index configuration to " + outputFilePath.getPath() + ": " + e, e);
        }

        System.out.println("Wrote the index configuration of " + index + " to " + outputFilePath.getPath());
    }

}
