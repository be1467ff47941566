/*
 * STAND-IN: the maker's Search Guard SSL plugin for the Elasticsearch transport client can't be had
 * here. This plain plugin only declares the searchguard.ssl.* settings that EsConn puts, so that the
 * 5.6 client accepts them. It does NO TLS: the transport stays plain text.
 */
package com.lanrinix.searchguard.ssl;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.plugins.Plugin;

public class SearchGuardSSLPlugin extends Plugin {

    @Override
    public List<Setting<?>> getSettings() {
        return Arrays.asList(
                Setting.boolSetting("searchguard.ssl.transport.enabled", false, Property.NodeScope),
                Setting.simpleString("searchguard.ssl.transport.keystore_filepath", Property.NodeScope),
                Setting.simpleString("searchguard.ssl.transport.keystore_password", Property.NodeScope),
                Setting.simpleString("searchguard.ssl.http.keystore_password", Property.NodeScope),
                Setting.simpleString("searchguard.ssl.transport.truststore_filepath", Property.NodeScope),
                Setting.simpleString("searchguard.ssl.transport.truststore_password", Property.NodeScope),
                Setting.simpleString("searchguard.ssl.http.truststore_password", Property.NodeScope),
                Setting.boolSetting("searchguard.ssl.transport.enforce_hostname_verification", true, Property.NodeScope));
    }
}
