/*
 * Starts an Elasticsearch node on port 9300 for the whole class. It checks that EsConn builds its
 * TransportClient from jdbc.properties, caches it, and turns the Search Guard entries into
 * decrypted SSL settings. EsConn keeps its client and host list in static fields, so after each
 * test they are reset by reflection; the next getEsConn then reads the properties again.
 */
package com.calvizo.utils.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvizo.framework.constants.ISearchConstant;
import com.calvizo.stubs.EsNode;

/** EsConn 连接本机启动的真实 Elasticsearch 5.6 节点 (localhost:9300，与随附的 jdbc.properties 一致) */
class EsConnTest {

	private static EsNode node;

	@BeforeAll
	static void startNode() throws Exception {
		node = new EsNode(9300, "escluster");
		node.start();
	}

	@AfterAll
	static void stopNode() throws Exception {
		node.close();
	}

	@AfterEach
	void forgetClient() throws Exception {
		TransportClient client = (TransportClient) staticField("client").get(null);
		if (client != null) {
			client.close();
		}
		// The client is closed before the field is cleared, so its connections are released rather
		// than left to the next test.
		staticField("client").set(null, null);
		((List<?>) staticField("ES_HOST").get(null)).clear();
	}

	@Test
	void connectsWithTheShippedPropertiesAndKeepsTheClient() {
		TransportClient client = EsConn.getEsConn();
		// setRefreshPolicy("true") makes the document visible to the get below, and assertSame
		// shows that a second call returns the cached client.
		client.prepareIndex("ueba-index", "ueba-session", "1").setSource("{\"user\":\"alice\"}", XContentType.JSON).setRefreshPolicy("true").get();

		assertEquals("alice", client.prepareGet("ueba-index", "ueba-session", "1").get().getSource().get("user"));
		assertSame(client, EsConn.getEsConn());
		assertEquals("escluster", client.settings().get("cluster.name"));
	}

	@Test
	void decryptsTheSearchGuardPasswordsForTheSslPlugin() throws Exception {
		Path file = Paths.get(ISearchConstant.WEB_CON_PATH, "jdbc.properties");
		byte[] shipped = Files.readAllBytes(file);
		try {
			// Overwrites the jdbc.properties found at the classpath root with Search Guard
			// switched on and AES-encrypted passwords; ISO-8859-1 is the encoding Properties.load
			// reads.
			Files.write(file, ("es.host=127.0.0.1:9300\nes.cluster.name=escluster\nes.client.transport.sniff=true\nes.client.transport.ping_timeout=7s\n"
					+ "searchguard.isopen=true\nsearchguard.path.home=.\nsearchguard.keystore.filepath=node-keystore.jks\n"
					+ "searchguard.keystore.password=" + EsSecretUtils.aesEncrypt("key-secret") + "\n"
					+ "searchguard.truststore.filepath=truststore.jks\n"
					+ "searchguard.truststore.password=" + EsSecretUtils.aesEncrypt("trust-secret") + "\n").getBytes(StandardCharsets.ISO_8859_1));

			TransportClient client = EsConn.getEsConn();

			// The keystore password reaches both the transport and the http SSL settings in plain
			// form.
			assertEquals("key-secret", client.settings().get("searchguard.ssl.transport.keystore_password"));
			assertEquals("key-secret", client.settings().get("searchguard.ssl.http.keystore_password"));
			assertEquals("trust-secret", client.settings().get("searchguard.ssl.transport.truststore_password"));
			assertEquals("7s", client.settings().get("client.transport.ping_timeout"));
			assertEquals(ISearchConstant.WEB_CON_PATH, client.settings().get("path.conf"));
			assertEquals("true", client.settings().get("searchguard.ssl.transport.enforce_hostname_verification"));
			assertEquals(1, client.connectedNodes().size());
		} finally {
			Files.write(file, shipped);
			// Restores the file bytes and the static Search Guard switch, since the cached flag
			// would otherwise carry the SSL setup into later tests.
			staticField("SEARCH_GUARD_ISOPEN").set(null, false);
		}
	}

	private static Field staticField(String name) throws Exception {
		Field field = EsConn.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
