/*
 * Builds one shared Elasticsearch TransportClient, created lazily from a properties file and
 * reused by every caller. The first call to getEsConn runs initConnParam, which copies cluster
 * name, sniffing, ping timeout, the host list and the optional SSL keystore and truststore
 * settings into static fields, decrypting passwords with EsSecretUtils.aesDecrypt. getEsConn then
 * turns those fields into client Settings and socket addresses. Later calls return the cached
 * client, since all of this state is static and set only inside the synchronized method.
 */
package com.calvizo.utils.conn;

import com.lanrinix.searchguard.ssl.SearchGuardSSLPlugin;
import com.calvizo.framework.constants.ISearchConstant;
import com.calvizo.utils.PropertiesUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class EsConn {
	private static final Log logger = LogFactory.getLog(EsConn.class);
	
	/**
	 * @Fields ES_INDEX ES查找的索引库
	 */
	public final static String ES_INDEX_SESSION= "ueba-index";
	/**
	 * @Fields ES_INDEX ES查找的索引库
	 */
	public final static String ES_INDEX_LOG= "ueba-log-index";
	/**
	 * @Fields ES_TYPE ES查找的indexType
	 */
	public final static String ES_TYPE_SESSION= "ueba-session";
	
	/**
	 * @Fields ES_TYPE ES查找的indexType
	 */
	public final static String ES_TYPE_LOG= "ueba-log";

	/**
	 * @Fields es的host列表
	 */
	private static  List<String> ES_HOST = new ArrayList<String>();
	/**
	 * Set only by getEsConn; it stays null until a build finishes without an exception, so a
	 * failed build is retried on the next call.
	 */
	private static TransportClient client = null;
	/**
	 * @Fields ES_CLUSTER_NAME 集群名称
	 */
	private static String  ES_CLUSTER_NAME="escluster";
	/**
	 * @Fields client.transport.sniff 是否自动嗅探到整个集群的状态 true：集群中的节点都加入到client中
	 */
	private static Boolean  ES_SINFF=true;
	/**
	 * @Fields ping_timeout 所连接服务器请求的超时时间
	 */
	private static String  ES_PING_TIMEOUT="5s";
	
//////////////////////////////////////////< 权限验证	searchguard >///////////////////////////////////////////////////////
	/** @Fields SEARCH_GUARD_ISOPEN 安全认证  */
	private static Boolean SEARCH_GUARD_ISOPEN = false;
	/** @Fields SEARCH_GUARD_PATH_HOME  proxy证书路径*/
	private static String SEARCH_GUARD_PATH_HOME = ".";
	/** @Fields SEARCH_GUARD_KEYSTORE_FILE 证书文件 */
	private static String SEARCH_GUARD_KEYSTORE_FILE = null;//path.home/keystore-file
	/** @Fields SEARCH_GUARD_KEYSTORE_PASSWD 证书密码 */
	private static String SEARCH_GUARD_KEYSTORE_PASSWD = null;//证书密码
	/** @Fields SEARCH_GUARD_TRUSTSTORE_FILE 信任证书文件   */
	private static String SEARCH_GUARD_TRUSTSTORE_FILE = null;//path.home/truststore-file
	/** @Fields SEARCH_GUARD_KEYSTORE_PASSWD 信任证书密码  */
	private static String SEARCH_GUARD_TRUSTSTORE_PASSWD = null;//信任证书密码
	
	/**
	 * @Title : getEsConn
	 * @Type : EsConn
	 * @Description : 获取es连接
	 * @return TransportClient
	 */
	public static synchronized TransportClient getEsConn() {
		if(null != client) {
			// Once a client exists, the fields are not reread, so later property changes have no
			// effect.
			return client;
		}
		initConnParam();
		try {
			//参数设定 
			Settings.Builder builder =Settings.builder();
			//是否自动嗅探到整个集群的状态 true:集群中的节点都加入到client中
			builder.put("client.transport.sniff", ES_SINFF);
			//指定ES的集群 默认集群名，如果没有改，那么就走默认的
			builder.put("cluster.name", ES_CLUSTER_NAME);
			//所连接服务器请求的超时时间 ，单位:s
			builder.put("client.transport.ping_timeout", ES_PING_TIMEOUT);
			
			//////////////////////////////////////////< 权限验证	searchguard >///////////////////////////////////////////////////////
			if(SEARCH_GUARD_ISOPEN) {
				//proxy证书路径
				builder.put("path.home", SEARCH_GUARD_PATH_HOME);
				// Uses the same directory that initConnParam reads jdbc.properties from.
				builder.put("path.conf",  ISearchConstant.WEB_CON_PATH); 
				builder.put("searchguard.ssl.transport.enabled", true);
				//证书文件:path.home/keystore-file
				builder.put("searchguard.ssl.transport.keystore_filepath", SEARCH_GUARD_KEYSTORE_FILE);
				//证书密码
				builder.put("searchguard.ssl.transport.keystore_password", SEARCH_GUARD_KEYSTORE_PASSWD);
				builder.put("searchguard.ssl.http.keystore_password", SEARCH_GUARD_KEYSTORE_PASSWD);
				//信任证书文件:path.home/truststore-file
				builder.put("searchguard.ssl.transport.truststore_filepath", SEARCH_GUARD_TRUSTSTORE_FILE);
				//信任证书密码
				builder.put("searchguard.ssl.transport.truststore_password", SEARCH_GUARD_TRUSTSTORE_PASSWD);
				builder.put("searchguard.ssl.http.truststore_password", SEARCH_GUARD_TRUSTSTORE_PASSWD);
				builder.put("searchguard.ssl.transport.enforce_hostname_verification", true);
			} 
			// 通过builder对象来创建一个设置对象
			Settings setting = builder.build();
			//创建访问es服务器的客户端
			TransportAddress[] address = new TransportAddress[ES_HOST.size()];
			for (int i = 0; i < ES_HOST.size(); i++) {
				//每个host格式为 主机:端口
				String[] host = ES_HOST.get(i).split(":");
				address[i] = new InetSocketTransportAddress(InetAddress.getByName(host[0]),Integer.parseInt(host[1]));
			}
			if(SEARCH_GUARD_ISOPEN) {
				// Passing the SSL plugin class lets the client load the searchguard.ssl.* settings
				// built above.
				client = new PreBuiltTransportClient(setting,new Class[] {SearchGuardSSLPlugin.class}).addTransportAddresses(address);
			} else {
				// If no hosts were configured, the address array is empty, so the client is
				// created with no nodes but is still cached.
				client = new PreBuiltTransportClient(setting).addTransportAddresses(address);
			}
			logger.info(client.toString());
		} catch (Exception e) {
			// Any failure is only logged, so callers must handle a null return.
			logger.error("",e);
		}
		return client;
	}
	
	/**
	 * @Title : initConnParam
	 * @Type : EsConn
	 * @Description : 初始化属性
	 */
	private static void initConnParam() {
		try {
			if (ES_HOST.size() > 0) {
				// ES_HOST is filled only after a successful parse, so this guard makes the whole
				// file read happen at most once.
				return;
			}
			// WEB_CON_PATH is concatenated directly, so it has to end with a path separator.
			String path = ISearchConstant.WEB_CON_PATH + "jdbc.properties";
			Properties properties = PropertiesUtil.read(path);
			// 集群的名称 ,如果两者名字不一样，会造成无法加入集群
			ES_CLUSTER_NAME = properties.getProperty("es.cluster.name", ES_CLUSTER_NAME);
			// 是否嗅探，如果是true,则可自动发现集群的所有机器，并自动压入host池，在大批量查询或写入时，集群间负载均衡
			String sniff = properties.getProperty("es.client.transport.sniff", String.valueOf(ES_SINFF));
			// 连接的超时时长
			ES_PING_TIMEOUT = properties.getProperty("es.client.transport.ping_timeout", ES_PING_TIMEOUT);
			// host列表
			String hosts = properties.getProperty("es.host");
			// Cluster name and timeout have already been overwritten at this point, but the sniff
			// and SSL values are not applied when the host list is missing.
			if (StringUtils.isBlank(hosts)) {
				logger.warn("ES host 未配置");
				return;
			}
			String[] arrayHost = hosts.split(",");
			// split() never returns null, but a value such as ",,," yields a zero-length array
			// because trailing empty strings are dropped.
			if (arrayHost == null || arrayHost.length == 0) {
				logger.warn("ES host 未配置");
				return;
			}
			// Example: "a:9300, ,b:9300 " becomes [a:9300, b:9300], because blank pieces are
			// skipped and the rest are trimmed.
			ES_HOST.clear();
			for (String host : arrayHost) {
				if (StringUtils.isNotBlank(host)) {
					host = host.trim();
					logger.info("增加一个es host --> " + host);
					ES_HOST.add(host);
				}
			}
			if (ES_HOST.isEmpty()) {
				logger.warn("ES host 未配置");
				return;
			}
			try {
				// parseBoolean does not throw; any text other than "true" in any case, for example
				// "yes", gives false.
				ES_SINFF = Boolean.parseBoolean(sniff);
			} catch (Exception e) {
				ES_SINFF = true;
			}
			
			/// 查看执行结果  
			logger.info("是否嗅探整个集群，ES_SINFF -->" + ES_SINFF);
			logger.info("超时时间，ES_PING_TIMEOUT -->" + ES_PING_TIMEOUT);

			///////////////////////////////////////////< 权限验证	searchguard >///////////////////////////////////////////////////////
			String proVal = properties.getProperty("searchguard.isopen");
			if (StringUtils.isNotBlank(proVal)) {
				try {
					// Trimmed first, so " true " enables SSL; any other text disables it.
					SEARCH_GUARD_ISOPEN = Boolean.parseBoolean(proVal.trim());
				} catch (Exception e) {
					SEARCH_GUARD_ISOPEN = false;
				}
				proVal = null;
			}
			proVal = properties.getProperty("searchguard.path.home");
			if (StringUtils.isNotBlank(proVal)) {
				// Each SSL property keeps its field default when absent or blank, so the keystore
				// and truststore paths and passwords stay null unless configured.
				SEARCH_GUARD_PATH_HOME = proVal.trim();
				proVal = null;
			}
			proVal = properties.getProperty("searchguard.keystore.filepath");
			if (StringUtils.isNotBlank(proVal)) {
				SEARCH_GUARD_KEYSTORE_FILE = proVal.trim();
				proVal = null;
			}
			proVal = properties.getProperty("searchguard.keystore.password");
			if (StringUtils.isNotBlank(proVal)) {
				// The password is stored encrypted and Base64-encoded in the file. If decryption
				// throws, the exception skips the truststore settings that follow and lands in the
				// catch at 222.
				SEARCH_GUARD_KEYSTORE_PASSWD = EsSecretUtils.aesDecrypt(proVal.trim());
				proVal = null;
			}
			proVal = properties.getProperty("searchguard.truststore.filepath");
			if (StringUtils.isNotBlank(proVal)) {
				SEARCH_GUARD_TRUSTSTORE_FILE = proVal.trim();
				proVal = null;
			}
			proVal = properties.getProperty("searchguard.truststore.password");
			if (StringUtils.isNotBlank(proVal)) {
				SEARCH_GUARD_TRUSTSTORE_PASSWD = EsSecretUtils.aesDecrypt(proVal.trim());
				proVal = null;
			}
		} catch (Exception e) {
			// A failed file read leaves ES_HOST empty, so getEsConn builds a client with no
			// addresses from the defaults.
			logger.warn("",e);
		}
	}
}
