/*
 * STAND-IN for the maker's document library, which can't be had here: only what sg-upgrade-tool calls.
 * A read-only map over parsed JSON; the JSON is written by Jackson.
 */
package com.lanrinix.codova.documents;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocNode extends AbstractMap<String, Object> {

    public static final DocNode EMPTY = new DocNode(Collections.emptyMap());

    private final Map<String, Object> map;

    private DocNode(Map<String, Object> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    public static DocNode of(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return new DocNode(map);
    }

    public static DocNode of(String key1, Object value1, String key2, Object value2) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return new DocNode(map);
    }

    @SuppressWarnings("unchecked")
    public static DocNode wrap(Map<?, ?> map) {
        return map instanceof DocNode ? (DocNode) map : new DocNode((Map<String, Object>) map);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    /**
     * The object under key as a node; null where the key is absent or holds no object.
     */
    public DocNode getAsNode(String key) {
        Object value = map.get(key);
        return value instanceof Map ? wrap((Map<?, ?>) value) : null;
    }

    /**
     * The list of objects under key, each as a node; null where the key is absent.
     */
    public List<DocNode> getAsListOfNodes(String key) {
        Object value = map.get(key);
        if (!(value instanceof Collection)) {
            return null;
        }
        List<DocNode> result = new ArrayList<>();
        for (Object element : (Collection<?>) value) {
            result.add(wrap((Map<?, ?>) element));
        }
        return result;
    }

    public String toJsonString() {
        return DocWriter.json().writeAsString(this);
    }
}
