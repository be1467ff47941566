/*
 * STAND-IN HOST: starts one real Elasticsearch 5.6 node (the server from Maven Central) on loopback,
 * with the Netty4 transport, for EsConn to connect to. Not a production setup: one node, data in a
 * temporary folder, no HTTP.
 *
 * Usage: java com.calvizo.stubs.EsNode [transport port, default 9300] [cluster name, default escluster]
 */
package com.calvizo.stubs;

import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode extends Node {

    public EsNode(int port, String clusterName) throws Exception {
        super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
                .put("path.home", Files.createTempDirectory("es-node").toString())
                .put("cluster.name", clusterName)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", port)
                .put("transport.type", "netty4")
                .put("http.enabled", false)
                .put("discovery.type", "single-node")
                .build(), null), Collections.singletonList(Netty4Plugin.class));
    }

    public static void main(String[] args) throws Exception {
        EsNode node = new EsNode(args.length > 0 ? Integer.parseInt(args[0]) : 9300, args.length > 1 ? args[1] : "escluster");
        node.start();
        System.out.println("Elasticsearch node started on 127.0.0.1:" + (args.length > 0 ? args[0] : "9300"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        // The node's threads are daemon threads: the main thread keeps the JVM alive until it is stopped.
        Thread.currentThread().join();
    }
}
