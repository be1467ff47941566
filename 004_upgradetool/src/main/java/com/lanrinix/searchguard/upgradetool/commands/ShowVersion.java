/*
 * Prints the tool's version, read from the Maven pom.properties resource on the classpath. If that
 * resource cannot be found, it fails with an UpgradeToolException.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.searchguard.upgradetool.UpgradeToolException;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "version", description = "Shows the version of sg-upgrade-tool")
public class ShowVersion extends BaseCommand implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        InputStream inputStream = getClass().getResourceAsStream("/META-INF/maven/com.lanrinix/sg-upgrade-tool/pom.properties");

        if (inputStream == null) {
            throw new UpgradeToolException("Could not find resource /META-INF/maven/com.lanrinix/sg-upgrade-tool/pom.properties");
        }

        Properties pomProperties = new Properties();
        // try-with-resources on the existing variable closes the stream once loading is done.
        try (inputStream) {
            pomProperties.load(inputStream);
        }

        // If the file has no "version" key, getProperty returns null and "null" is printed.
        System.out.println("sg-upgrade-tool " + pomProperties.getProperty("version"));
        return 0;
    }
}
