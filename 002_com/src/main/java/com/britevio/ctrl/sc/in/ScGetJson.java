/*
 * Sends one JSON request to the manager server and keeps the server's reply text as the result.
 * The constructor stores the URL and a two-level parameter map and sets the command name.
 * runCommand then writes the request and reads back a status and a text. equals and hashCode
 * compare requests by URL and parameter names. Each parameter is sent as a name followed by the
 * keys of its inner map; the inner map's values are never written and never compared.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.ConcurrentHashMapMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Execute JSON http(s) request on the manager server.
 *
 *
 */
public class ScGetJson extends ServerClient {
    /** The m_parameter. */
    ConcurrentHashMapMap<String, String> m_parameter = null;

    /** The url to be queried. */
    String m_url = null;

    /**
     * Instantiates a new gets the json.
     *
     * @param auth
     *            the auth
     * @param url
     *            the url
     * @param parameters
     *            the parameters
     */
    public ScGetJson(IServerAuth auth, String url,
        ConcurrentHashMapMap<String, String> parameters) {
        super(auth);
        this.m_url = url;
        this.m_parameter = parameters;
        setCommand("JSON");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
        throws IOException, InterruptedException {
        os.writeUTF(m_command);
        os.writeUTF(m_url);

        // A null parameter map is sent as a count of zero with no names after it, the same shape
        // as an empty map.
        int namesCount = m_parameter == null ? 0 : m_parameter.keySet().size();
        os.write(namesCount);

        if (namesCount > 0 && m_parameter != null) {
            // For each name the order on the stream is: name, count of values, then each value,
            // where the values are the inner map's keys; a name with inner keys a and b goes out
            // as name, 2, a, b.
            for (Iterator<Entry<String, Map<String, Object>>> it = m_parameter
                .entrySet().iterator(); it.hasNext();) {
                Entry<String, Map<String, Object>> entry = it.next();
                os.writeUTF(entry.getKey());
                // A null inner map is written as a count of zero with no values following.
                int valuesCounts = entry.getValue() == null ? 0 : entry
                    .getValue().size();
                os.write(valuesCounts);
                if (valuesCounts > 0 && entry.getValue() != null) {
                    for (Iterator<String> it2 = entry.getValue().keySet()
                        .iterator(); it2.hasNext();) {
                        String val = it2.next();
                        os.writeUTF(val);
                    }
                }
            }
        }

        // The reply is always two strings: a status, then text holding the result on success or
        // the error message otherwise.
        String status = is.readUTF();
        String result = is.readUTF();

        // Only the exact status "T" counts as success; any other status stores the text as the
        // message of m_lastException.
        if ("T".equals(status)) {
            isOKFinished = true;
            this.m_result = result;
        } else {
            this.m_lastException = new RuntimeException(result);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;

        ScGetJson second = (ScGetJson) obj;
        // Two requests are equal when their URLs match, with both null counting as a match, and
        // their maps hold the same names with the same inner key sets.
        boolean isURLsame = m_url == null ? second.m_url == null : m_url
            .equals(second.m_url);

        if (isURLsame) {
            // ch1 holds when both maps are null, or both are non-null with the same number of
            // names.
            boolean ch1 = this.m_parameter == null ? second.m_parameter == null
                : second.m_parameter != null
                    && this.m_parameter.size() == second.m_parameter.size();

            if (ch1) {
                if (this.m_parameter == null && second.m_parameter == null) {
                    return true;
                }
                if (this.m_parameter.keySet().containsAll(
                    second.m_parameter.keySet())
                    && second.m_parameter.keySet().containsAll(
                        this.m_parameter.keySet())) {
                    for (Iterator<Entry<String, Map<String, Object>>> it = m_parameter
                        .entrySet().iterator(); it.hasNext();) {
                        Entry<String, Map<String, Object>> entry = it.next();
                        Map<String, Object> map1 = entry.getValue();
                        Map<String, Object> map2 = second.m_parameter
                            .getHashMap(entry.getKey());
                        // An inner map that is null on one side only, or that differs in size,
                        // makes the requests unequal.
                        boolean ch2 = map1 == null ? map2 == null : map2 != null
                            && map1.size() == map2.size();

                        if (!ch2) {
                            return false;
                        }
                        if (map1 == null) {
                            continue;
                        }
                        // Mutual containsAll tests key-set equality: {a,b} against {a,c} fails and
                        // returns false.
                        if (map1.keySet().containsAll(map2.keySet())
                            && map2.keySet().containsAll(map1.keySet())) {
                            continue;
                        } else
                            return false;
                    }
                    return true;
                }
            }

        }

        return false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Only the URL is hashed, which stays consistent with equals because equal requests always
        // have equal URLs.
        return m_url == null ? 0 : m_url.hashCode();
    }
}
