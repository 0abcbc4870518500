package org.n52.security.support.net.client.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names with their values, for headers and query parameters. Names compare case-insensitively, as
 * HTTP header names do, and are iterated in that order.
 */
public class KvPCollection {

    private final Map<String, List<String>> m_values = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public KvPCollection add(String name, String value) {
        List<String> values = m_values.get(name);
        if (values == null)
        {
            values = new ArrayList<String>();
            m_values.put(name, values);
        }
        values.add(value);
        return this;
    }

    /**
     * Replaces all values of the name; a null value removes the name.
     */
    public KvPCollection set(String name, String value) {
        m_values.remove(name);
        if (value != null)
        {
            add(name, value);
        }
        return this;
    }

    /**
     * Skips the null key, which HttpURLConnection uses for the status line.
     */
    public KvPCollection addAll(Map<String, List<String>> values) {
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            if (entry.getKey() != null)
            {
                for (String value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
        }
        return this;
    }

    public boolean isEmtpy() {
        return m_values.isEmpty();
    }

    public Iterable<String> keys() {
        return m_values.keySet();
    }

    /**
     * Returns the first value, or "" when the name has none.
     */
    public String getValue(String name) {
        List<String> values = m_values.get(name);
        return values == null ? "" : values.get(0);
    }

    public Iterable<String> getValues(String name) {
        List<String> values = m_values.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /**
     * A read-only view.
     */
    public Map<String, Iterable<String>> asMap() {
        return Collections.<String, Iterable<String>>unmodifiableMap(m_values);
    }
}
