/*
 * Launches the built jar from target in a separate JVM, naming it with the project version from a
 * system property, and checks its exit code and merged output.
 */
package com.lanrinix.searchguard.upgradetool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the packed jar as its users do.
 */
class ToolJarIT {

    @Test
    void printsTheVersionPackedIntoTheJar() throws Exception {
        assertEquals("sg-upgrade-tool " + System.getProperty("project.version") + "\n", run(0, "version"));
    }

    @Test
    void reportsAFailedConnectionInOneLine() throws Exception {
        // Nothing answers on port 1, so the command ends with exit code 1 and the single
        // FailedConnectionException line.
        String output = run(1, "upgrade-status", "--port", "1");

        assertEquals(1, output.lines().count());
        assertEquals(true, output.startsWith("Could not connect to http://localhost:1"), output);
    }

    private static String run(int expectedExitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar",
                new File("target/sg-upgrade-tool-" + System.getProperty("project.version") + ".jar").getAbsolutePath()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot block the child
        // process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExitCode, process.waitFor(), output);
        return output;
    }
}
