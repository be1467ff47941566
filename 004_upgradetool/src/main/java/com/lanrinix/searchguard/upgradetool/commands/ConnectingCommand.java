/*
 * Gives cluster commands their connection options and a getClient that builds a
 * SearchGuardRestClient from them. Unless skipped, getClient proves the connection by reading the
 * cluster name, the authenticated user and the versions. Those results stay in fields behind the
 * connected getters, so each getter returns null until a check has run, and when
 * --skip-connection-check is set.
 */
package com.lanrinix.searchguard.upgradetool.commands;

import com.lanrinix.searchguard.upgradetool.UpgradeToolException;
import com.lanrinix.searchguard.upgradetool.client.ApiException;
import com.lanrinix.searchguard.upgradetool.client.FailedConnectionException;
import com.lanrinix.searchguard.upgradetool.client.InvalidResponseException;
import com.lanrinix.searchguard.upgradetool.client.SearchGuardRestClient;
import com.lanrinix.searchguard.upgradetool.client.ServiceUnavailableException;
import com.lanrinix.searchguard.upgradetool.client.UnauthorizedException;
import com.lanrinix.searchguard.upgradetool.util.ClusterVersions;

import picocli.CommandLine;

/**
 * Base class of the commands that talk to a cluster: the connection options, and a check of the
 * connection which tells what the command is connected to.
 */
public abstract class ConnectingCommand extends BaseCommand {

    @CommandLine.Option(names = { "-H", "--host" }, description = "Host of the cluster (default: ${DEFAULT-VALUE})")
    String host = "localhost";

    @CommandLine.Option(names = "--port", description = "HTTP port of the cluster (default: ${DEFAULT-VALUE})")
    int port = 9200;

    @CommandLine.Option(names = { "-u", "--user" }, description = "User name for basic authentication")
    String user;

    @CommandLine.Option(names = { "-p", "--password" }, description = "Password for basic authentication")
    String password;

    @CommandLine.Option(names = "--https", description = "Connect with https instead of http")
    boolean https;

    @CommandLine.Option(names = "--skip-connection-check", description = "Do not check the connection, the user and the versions before starting")
    boolean skipConnectionCheck;

    /**
     * Set only by the check in getClient, and left null when the check is skipped.
     */
    private String connectedClusterName;
    private String connectedUserName;
    private ClusterVersions connectedVersions;

    /**
     * Builds the client and, unless the check is skipped, checks the connection and reports it in one line.
     */
    protected SearchGuardRestClient getClient() throws UpgradeToolException, InvalidResponseException, ServiceUnavailableException,
            UnauthorizedException, ApiException, FailedConnectionException {
        SearchGuardRestClient client = new SearchGuardRestClient((https ? "https" : "http") + "://" + host + ":" + port, user, password).debug(debug);

        if (skipConnectionCheck) {
            return client;
        }

        // Three requests in order: the root endpoint for cluster_name, Search Guard's authinfo for
        // user_name, then ClusterVersions.read. A 401 on the first request already stops here with
        // UnauthorizedException.
        try {
            connectedClusterName = asString(client.get("/").parseResponseBy(SearchGuardRestClient.Response::asDocNode).get("cluster_name"));
            connectedUserName = asString(client.get("/_searchguard/authinfo").parseResponseBy(SearchGuardRestClient.Response::asDocNode).get("user_name"));
            connectedVersions = ClusterVersions.read(client, verbose);
        } catch (InvalidResponseException | ServiceUnavailableException | UnauthorizedException | ApiException | FailedConnectionException e) {
            // The client is closed before rethrowing, so a failed check leaves no open HTTP client
            // behind and the caller only receives the exception.
            client.close();
            throw e;
        }

        // Prints one line such as "Connected to localhost:9200 as admin, cluster sg-cluster",
        // followed by the text that describe returns.
        System.out.println("Connected to " + connectedServer() + " as " + connectedUserName + ", cluster " + connectedClusterName
                + connectedVersions.describe());
        return client;
    }

    private static String asString(Object value) {
        // Keeps a missing field null rather than turning it into the string "null".
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * @return null where the connection check was skipped.
     */
    protected String connectedServer() {
        // Keyed on connectedVersions, the last value the check sets, so a run without a completed
        // check reports no server.
        return connectedVersions != null ? host + ":" + port : null;
    }

    protected String connectedClusterName() {
        return connectedClusterName;
    }

    protected String connectedUserName() {
        return connectedUserName;
    }

    protected String connectedElasticsearchVersion() {
        return connectedVersions != null ? connectedVersions.elasticsearch() : null;
    }

    protected String connectedSearchGuardVersion() {
        return connectedVersions != null ? connectedVersions.searchGuard() : null;
    }
}
