/*
 * Root picocli command that registers the upgrade subcommands; picocli parses the arguments and
 * runs the chosen subcommand, and main exits with the code that execute returns.
 */
package com.lanrinix.searchguard.upgradetool;

import com.lanrinix.searchguard.upgradetool.commands.ShowVersion;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeAll;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeAuditLogIndices;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeSearchGuardIndices;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeSignalsIndices;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeSignalsLogIndices;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeSignalsSettingsIndex;
import com.lanrinix.searchguard.upgradetool.commands.UpgradeStatus;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Starts sg-upgrade-tool.
 */
@CommandLine.Command(name = "sg-upgrade-tool", subcommands = { ShowVersion.class, UpgradeStatus.class, UpgradeAll.class,
        UpgradeSearchGuardIndices.class, UpgradeSignalsIndices.class, UpgradeSignalsLogIndices.class, UpgradeAuditLogIndices.class,
        UpgradeSignalsSettingsIndex.class }, description = "Prepares the indices of a Search Guard cluster for the next Elasticsearch major version")
public class SearchGuardUpgradeTool implements Callable<Integer> {

    // INHERIT scope gives every subcommand the same -h/--help option, and usageHelp makes picocli
    // print help instead of running the command.
    @CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, scope = CommandLine.ScopeType.INHERIT, description = "Show this help message and exit")
    boolean help;

    // Injected by picocli with the model of this command, and used here to print its usage.
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    /**
     * Without a command the usage is shown.
     */
    @Override
    public Integer call() {
        spec.commandLine().usage(System.err);
        // Exit code 2 tells a run without a subcommand apart from a successful one.
        return 2;
    }

    public static void main(String[] args) {
        System.exit(new CommandLine(new SearchGuardUpgradeTool()).execute(args));
    }
}
