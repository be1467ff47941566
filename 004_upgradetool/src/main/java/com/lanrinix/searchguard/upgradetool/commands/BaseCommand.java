/*
 * Picocli also reads the annotated fields of superclasses, so each subclass command accepts
 * --verbose and --debug without declaring them.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import picocli.CommandLine;

/**
 * The switches that every command reads.
 */
public abstract class BaseCommand {

    @CommandLine.Option(names = { "-v", "--verbose" }, description = "Report each step in detail")
    protected boolean verbose;

    @CommandLine.Option(names = "--debug", description = "Print each request sent to the cluster and each response")
    protected boolean debug;
}
