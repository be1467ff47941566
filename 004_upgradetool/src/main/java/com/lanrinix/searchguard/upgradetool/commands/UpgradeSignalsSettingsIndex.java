/*
 * Rebuilds one settings index, by default .signals_settings, through the upgrade routine inherited
 * from IndexUpgradeCommand. call opens a REST client, wraps it in IndexOperations, can save the
 * index's current configuration as indented JSON to a file, and then passes the single index name
 * to upgrade, whose result becomes the exit code. Any of the listed tool or client exceptions,
 * including a failed file write, ends the command with its message on stderr and exit code 1,
 * before the index is touched if the failure happens while saving.
 */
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

@CommandLine.Command(name = "upgrade-signals-settings-index", description = "Recreates the .signals_settings index with the index configuration of the current Elasticsearch version. "
        + "This operation can not be undone.")
public class UpgradeSignalsSettingsIndex extends IndexUpgradeCommand implements Callable<Integer> {
    static final String DEFAULT_INDEX = ".signals_settings";

    /**
     * Picocli fills this from --index; when the option is absent the field keeps DEFAULT_INDEX,
     * which is also what ${DEFAULT-VALUE} shows in the help text.
     */
    @CommandLine.Option(names = "--index", description = "The settings index to recreate. Use this for a cluster which set signals.index_names.settings to something "
            + "else (default: ${DEFAULT-VALUE})")
    String index = DEFAULT_INDEX;

    @CommandLine.Option(names = { "-o", "--output" }, description = "Write the index configuration read from the cluster to this file before the index is recreated")
    File outputFilePath;

    @Override
    public Integer call() {
        // The client is closed by try-with-resources whether the upgrade returns normally or
        // throws.
        try (SearchGuardRestClient client = getClient().debug(debug)) {
            // Progress output from IndexOperations is turned on by either the verbose or the debug
            // flag.
            IndexOperations indexOperations = new IndexOperations(client, this.verbose || this.debug);

            // Written before the index is recreated
            writeIndexConfigToFile(indexOperations);

            return upgrade(indexOperations, List.of(index));
        } catch (UpgradeToolException | ApiException | InvalidResponseException | ServiceUnavailableException | FailedConnectionException
                | UnauthorizedException e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    private void writeIndexConfigToFile(IndexOperations indexOperations) throws UpgradeToolException, InvalidResponseException,
            ServiceUnavailableException, UnauthorizedException, ApiException, FailedConnectionException {
        // Without the output option nothing is read or written here; with it, a failure while
        // reading or writing aborts the command before upgrade runs.
        if (outputFilePath == null) {
            return;
        }

        // The configuration is serialized before the file is opened, so a failed read leaves no
        // file behind.
        String indexConfig = DocWriter.json().pretty().writeAsString(indexOperations.readIndexConfig(index));

        try {
            // The file is overwritten rather than appended to, and is encoded with the JVM's
            // default charset.
            Files.asCharSink(outputFilePath, Charset.defaultCharset()).write(indexConfig);
        } catch (IOException e) {
            // The IOException is wrapped so that call reports it like the client failures and
            // returns 1 without recreating the index.
            throw new UpgradeToolException("Error while writing the index configuration to " + outputFilePath.getPath() + ": " + e, e);
        }

        System.out.println("Wrote the index configuration of " + index + " to " + outputFilePath.getPath());
    }
}
