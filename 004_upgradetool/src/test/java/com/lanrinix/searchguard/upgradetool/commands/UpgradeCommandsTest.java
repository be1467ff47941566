/*
 * Each test starts an SgCluster from the example-state.json resource and drives one or more tool
 * commands through picocli as typed on a command line. It then inspects the cluster with its own
 * SearchGuardRestClient and IndexOperations. run appends the port and the admin credentials.
 * execute swaps the standard streams, so typed answers are read and all printed text is returned,
 * and exitCode keeps the code of the last command. A recreated index shows created major version 8
 * with its document count unchanged, and an untouched index keeps its index.uuid.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvizo.stubs.SgCluster;
import com.lanrinix.codova.documents.DocNode;
import com.lanrinix.searchguard.upgradetool.SearchGuardUpgradeTool;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.util.IndexOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs the tool's commands as its main class joins them, against the cluster stand-in loaded with the example state.
 */
class UpgradeCommandsTest {

    /**
     * A new cluster per test, so commands in one test cannot leave changes for the next.
     */
    private SgCluster cluster;
    private SearchGuardRestClient client;
    private IndexOperations indices;
    /**
     * Written by execute; tests read it right after the command they check.
     */
    private int exitCode;

    @BeforeEach
    void startCluster() throws Exception {
        // Started with 0, so every URL here and in run uses cluster.port() instead of a fixed
        // number.
        cluster = new SgCluster(SgCluster.class.getResourceAsStream("/example-state.json")).start(0);
        // The same admin user that run passes to the commands.
        client = new SearchGuardRestClient("http://localhost:" + cluster.port(), "admin", "admin");
        indices = new IndexOperations(client, false);
    }

    @AfterEach
    void stopCluster() {
        client.close();
        cluster.stop();
    }

    @Test
    void upgradeStatusSplitsTheIndicesThatNeedAReindex() throws Exception {
        String output = run("", "upgrade-status");

        assertEquals(0, exitCode);
        // The report groups the old indices into those that upgrade-all handles and the rest, each
        // with its version.
        assertTrue(output.contains("6 indices have to be reindexed before the next major version:\n\n"
                + "  Search Guard indices, covered by upgrade-all:\n"
                + "    .searchguard - Old index with a compatibility version < 8.0 (This index has version: 7.17.25)\n"), output);
        assertTrue(output.contains("  Other indices, not covered by this tool:\n"
                + "    logs-2023 - Old index with a compatibility version < 8.0 (This index has version: 7.10.2)\n"), output);

        // logs-2023 is outside upgrade-all, so it is only marked read-only. Afterwards the status
        // reports nothing left, which shows that a read-only mark counts as done.
        run("", "upgrade-all", "--non-interactive");
        run("", "upgrade-audit-log-indices", "--index", "logs-2023", "--mark-read-only", "--non-interactive");

        assertTrue(run("", "upgrade-status").endsWith("No index has to be reindexed before the next major version.\n"));
    }

    @Test
    void upgradeAllRecreatesWhatAnOlderMajorCreated() throws Exception {
        // Taken before the run: an index created by the running major must keep its uuid through
        // upgrade-all.
        String uuidOfCurrent = uuid(".searchguard_authtokens");

        String output = run("", "upgrade-all", "--non-interactive");

        assertEquals(0, exitCode, output);
        assertTrue(output.contains("Connected to localhost:" + cluster.port() + " as admin, cluster sg-cluster, Elasticsearch 8.18.0, Search Guard 3.1.0-es-8.18.0"));
        // The summary lists the indices in processing order: the Signals settings, watches and log
        // indices, then .searchguard, then the audit log.
        assertTrue(output.endsWith("Recreated: .signals_settings, .signals_watches, .signals_log_2024.05.01, .searchguard, sg7-auditlog-2024.05.01\n"), output);
        assertRecreated(".signals_settings", 1);
        assertRecreated(".signals_watches", 2);
        assertRecreated(".signals_log_2024.05.01", 1);
        assertRecreated(".searchguard", 2);
        assertRecreated("sg7-auditlog-2024.05.01", 2);
        // Recreation keeps the aliases, the hidden setting and the strict mapping of the old
        // index.
        DocNode watches = indices.readIndexConfig(".signals_watches");
        assertEquals("{\".signals_watches_alias\":{}}", watches.getAsNode("aliases").toJsonString());
        assertEquals("true", watches.getAsNode("settings").getAsNode("index").get("hidden"));
        assertEquals("{\"dynamic\":\"strict\",\"properties\":{\"config\":{\"type\":\"binary\"}}}",
                indices.readIndexConfig(".searchguard").getAsNode("mappings").toJsonString());
        assertEquals(uuidOfCurrent, uuid(".searchguard_authtokens"));
        // logs-2023 stays on major 7, and no temporary index matching *_new is left behind.
        assertEquals(7, indices.indexCreatedMajorVersion("logs-2023"));
        assertEquals(List.of(), indices.resolveWildcard("*_new"));
    }

    @Test
    void upgradeSearchGuardAndSignalsIndicesTakeTheirDefaultsOrIndex() throws Exception {
        // Without --index, each command takes its own default set; with it, only the named index
        // is touched, as the untouched watches index below shows.
        assertTrue(run("", "upgrade-searchguard-indices", "--non-interactive").endsWith("Recreated: .searchguard\n"));
        assertTrue(run("", "upgrade-signals-indices", "--index", ".signals_settings", "--non-interactive").endsWith("Recreated: .signals_settings\n"));
        assertEquals(7, indices.indexCreatedMajorVersion(".signals_watches"));
        assertTrue(run("", "upgrade-signals-indices", "--non-interactive").endsWith("Recreated: .signals_watches\n"));
        assertRecreated(".signals_watches", 2);
        assertRecreated(".searchguard", 2);
    }

    @Test
    void logIndicesAreRecreatedOrMarkedReadOnly() throws Exception {
        assertTrue(run("", "upgrade-signals-log-indices", "--non-interactive").endsWith("Recreated: .signals_log_2024.05.01\n"));
        assertRecreated(".signals_log_2024.05.01", 1);

        // --mark-read-only sets the write block and index.verified_read_only instead of
        // recreating, so the index keeps major 7 and its 2 documents.
        String output = run("", "upgrade-audit-log-indices", "--mark-read-only", "--non-interactive");

        assertTrue(output.endsWith("Marked read-only: sg7-auditlog-2024.05.01\n"), output);
        DocNode settings = settings("sg7-auditlog-2024.05.01");
        assertEquals("true", settings.get("index.blocks.write"));
        assertEquals("true", settings.get("index.verified_read_only"));
        assertEquals(7, indices.indexCreatedMajorVersion("sg7-auditlog-2024.05.01"));
        assertEquals(2, indices.countDocuments("sg7-auditlog-2024.05.01"));

        // --index also takes a wildcard, which resolves here to logs-2023.
        assertTrue(run("", "upgrade-audit-log-indices", "--index", "logs-*", "--non-interactive").endsWith("Recreated: logs-2023\n"));
    }

    @Test
    void upgradeSignalsSettingsIndexWritesItsConfigurationFirst(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("signals_settings.json");

        // -o writes the index configuration to the file, and the index is still recreated.
        String output = run("", "upgrade-signals-settings-index", "-o", file.toString(), "--non-interactive");

        assertTrue(output.contains("Wrote the index configuration of .signals_settings to " + file), output);
        String written = Files.readString(file);
        assertTrue(written.contains("\"type\" : \"keyword\""), written);
        // The written configuration holds the mapping but not the uuid of the old index.
        assertFalse(written.contains("uuid"), written);
        assertRecreated(".signals_settings", 1);
    }

    @Test
    void dryRunAndUnconfirmedRunsChangeNothing() throws Exception {
        String uuid = uuid(".searchguard");

        // --dry-run exits 0 and reports the plan with document counts.
        String output = run("", "upgrade-all", "--dry-run");
        assertEquals(0, exitCode);
        assertTrue(output.contains(".signals_watches was created by Elasticsearch 7 and will be recreated (2 documents)"), output);
        assertTrue(output.endsWith("This was a dry run. Nothing has been changed. Run the same command without --dry-run to do it.\n"));

        // Without --non-interactive the command asks for confirmation; with nothing typed, it
        // fails with exit code 1.
        output = run("", "upgrade-searchguard-indices");
        assertEquals(1, exitCode);
        assertTrue(output.contains("Could not read an answer."), output);
        // The answer is case sensitive: YES aborts with exit code 1, and .searchguard keeps its
        // uuid.
        assertTrue(run("YES\n", "upgrade-searchguard-indices").endsWith("Aborted. Nothing has been changed.\n"));
        assertEquals(1, exitCode);
        assertEquals(uuid, uuid(".searchguard"));

        output = run("yes\n", "upgrade-searchguard-indices");
        assertEquals(0, exitCode);
        // Before asking, the command prints the cluster, host, user and both versions from the
        // connection check, then the count.
        assertTrue(output.contains("  cluster:        sg-cluster\n  host:           localhost:" + cluster.port() + "\n  as user:        admin\n"
                + "  elasticsearch:  8.18.0\n  search guard:   3.1.0-es-8.18.0\n\n1 index will be recreated."), output);
        assertRecreated(".searchguard", 2);
    }

    @Test
    void allRecreatesIndicesOfTheRunningMajorToo() throws Exception {
        String uuid = uuid(".searchguard_authtokens");

        // By default an index already created by the running major is skipped and keeps its uuid;
        // --all recreates it anyway.
        assertTrue(run("", "upgrade-searchguard-indices", "--index", ".searchguard_authtokens", "--non-interactive")
                .endsWith("Nothing to do: no index has to be recreated. The cluster has not been changed.\n"));
        assertEquals(uuid, uuid(".searchguard_authtokens"));

        assertTrue(run("", "upgrade-searchguard-indices", "--index", ".searchguard_authtokens", "--all", "--non-interactive")
                .endsWith("Recreated: .searchguard_authtokens\n"));
        assertNotEquals(uuid, uuid(".searchguard_authtokens"));
    }

    @Test
    void blockWritesHoldsABlockDuringTheCopyOnly() throws Exception {
        // --debug prints each request, so the order of the blocking message and the _reindex call
        // can be checked in the output.
        String output = run("", "upgrade-signals-indices", "--index", ".signals_watches", "--block-writes", "--non-interactive", "--debug");

        assertEquals(0, exitCode, output);
        assertTrue(output.indexOf("Blocking writes to .signals_watches") < output.indexOf("/_reindex?"), output);
        assertTrue(output.contains("{\"index\":{\"blocks\":{\"write\":true}}}"), output);
        // The write block is lifted again once the copy is done.
        assertEquals(null, settings(".signals_watches").get("index.blocks.write"));

        // The combination is refused with exit code 1 before any block is set.
        output = run("", "upgrade-signals-log-indices", "--mark-read-only", "--block-writes", "--non-interactive");

        assertEquals(1, exitCode);
        assertTrue(output.contains("--block-writes has no meaning together with --mark-read-only"), output);
        assertEquals(null, settings(".signals_log_2024.05.01").get("index.blocks.write"));
    }

    @Test
    void refusesToStartOnAnExistingTemporaryIndexOrAnEmptySuffix() throws Exception {
        // A leftover temporary index named with the suffix _new makes upgrade-all refuse to start.
        client.put("/.searchguard_new", "{}", ContentType.APPLICATION_JSON);

        String output = run("", "upgrade-all", "--non-interactive");

        assertEquals(1, exitCode);
        assertTrue(output.endsWith("The temporary index .searchguard_new already exists. Delete it or choose another suffix with --temp-index-suffix "
                + "before running this command.\n"), output);
        // .signals_settings, first in line, is still on major 7, so the check runs before any
        // index is changed.
        assertEquals(7, indices.indexCreatedMajorVersion(".signals_settings"));

        // An empty --temp-index-suffix is rejected with exit code 1.
        assertTrue(run("", "upgrade-all", "--temp-index-suffix", "", "--non-interactive").endsWith("--temp-index-suffix must not be empty\n"));
        assertEquals(1, exitCode);
    }

    @Test
    void recreatesAWriteBlockedIndexAndPutsItsBlockBack() throws Exception {
        run("", "upgrade-audit-log-indices", "--index", "logs-2023", "--mark-read-only", "--non-interactive");

        // With --all, the read-only index from the step above is recreated, and its write block is
        // set again on the new index.
        String output = run("", "upgrade-audit-log-indices", "--index", "logs-2023", "--all", "--non-interactive");

        assertEquals(0, exitCode, output);
        assertRecreated("logs-2023", 1);
        assertEquals("true", settings("logs-2023").get("index.blocks.write"));
    }

    @Test
    void aWrongPasswordEndsTheRunWithOneLine() {
        // Calls execute directly, so the arguments carry only the wrong password and not the
        // credentials that run appends.
        List<String> args = new ArrayList<>(List.of("upgrade-all", "--port", String.valueOf(cluster.port()), "-u", "admin", "-p", "wrong"));

        String output = execute("", args);

        assertEquals(1, exitCode);
        // The whole captured output is the single UnauthorizedException message line.
        assertEquals("The cluster at http://localhost:" + cluster.port() + " refused the user name or password: HTTP/1.1 401 Unauthorized\n", output);
    }

    /**
     * A recreated index is on major 8 and holds as many documents as the old one.
     */
    private void assertRecreated(String index, long documents) throws Exception {
        assertEquals(8, indices.indexCreatedMajorVersion(index), index);
        assertEquals(documents, indices.countDocuments(index), index);
    }

    private String uuid(String index) throws Exception {
        return (String) settings(index).get("index.uuid");
    }

    /**
     * flat_settings=true returns keys such as index.blocks.write and index.uuid as single keys
     * under the index name.
     */
    private DocNode settings(String index) throws Exception {
        return client.get("/" + index + "/_settings?flat_settings=true").parseResponseBy(SearchGuardRestClient.Response::asDocNode)
                .getAsNode(index).getAsNode("settings");
    }

    /**
     * Runs a cluster command against the stand-in, with the given answer typed in.
     */
    private String run(String typed, String... args) {
        List<String> all = new ArrayList<>(List.of(args));
        // Appended after the command's own arguments, so tests only give the subcommand and its
        // options.
        all.addAll(List.of("--port", String.valueOf(cluster.port()), "-u", "admin", "-p", "admin"));
        return execute(typed, all);
    }

    private String execute(String typed, List<String> args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // Set after setOut, so System.out is already the capturing stream and errors land in
            // the same buffer in printing order.
            System.setErr(System.out);
            // A new CommandLine and tool object per run, so options from an earlier run do not
            // carry over.
            exitCode = new CommandLine(new SearchGuardUpgradeTool()).execute(args.toArray(new String[0]));
        } finally {
            // Restored even when a command throws, so later tests use the real console.
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
