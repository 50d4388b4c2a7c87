/*
 * Keeps a process-wide singleton of global variables and lookup services. On first use it loads
 * the variables from global.props in AProperties.DIR, and every later add writes the whole
 * variable map back to that file. Variables live in a ConcurrentHashMap, which rejects null keys
 * and values. getVariable falls back to placeholder substitution for names containing "<$". Lookup
 * services are held only in memory, keyed by each service's getName.
 */
package com.britevio.agent;

import com.britevio.agent.utils.SupportedVariables;
import com.britevio.ext.ILookup;
import com.britevio.log.RTLogger;
import com.britevio.shared.IEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Env implements IEnv {

    public static String ENVFILE = "global.props";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully loaded instance.
     */
    private static volatile Env m_env = null;
    private Map<String, String> m_vars = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, ILookup> m_lookupServices = new ConcurrentHashMap<String, ILookup>();

    public static IEnv getInstance() {
        if (m_env == null) {
            synchronized (Env.class) {
                if (m_env == null) {
                    // load runs inside the lock before the instance is returned to any caller.
                    m_env = new Env();
                    m_env.load();
                }
            }
        }
        return m_env;
    }

    private void load() {
        File dir = new File(AProperties.DIR);
        // A missing directory leaves the map empty without logging; a missing or unreadable file
        // is logged.
        if (!dir.exists()) {
            return;
        }
        File conf = new File(dir, ENVFILE);
        if (!conf.exists() || !conf.canRead()) {
            RTLogger.print(1, "global.props not found or unreadable");
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(conf);
            Properties p = new Properties();
            p.load(fis);
            fis.close();

            // The map is cleared only after the file parsed, so a parse error leaves the previous
            // contents in place.
            m_vars.clear();
            Iterator<Map.Entry<Object, Object>> it = p.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                if (entry.getValue() != null) {
                    m_vars.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            RTLogger.print(1, "Loaded global.props");
        } catch (Throwable e) {
            RTLogger.print(1, "Error reading global.props");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Rewrites the whole file from the current map; errors are only logged, so the in-memory value
     * stays set even if saving fails.
     */
    private void store() {
        File dir = new File(AProperties.DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File conf = new File(dir, ENVFILE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(conf);
            Properties p = new Properties();
            p.putAll(m_vars);
            p.store(fos, "");
            fos.close();
            RTLogger.print(3, "Stored global.props");
        } catch (Throwable e) {
            RTLogger.print(1, "Error writing global.props");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    @Override
    public void addVariable(String varName, String value) {
        m_vars.put(varName, value);
        store();
    }

    @Override
    public void addVariables(Map<String, String> vars) {
        m_vars.putAll(vars);
        store();
    }

    @Override
    public Map<String, String> getVariables() {
        // Returns the live map, so changes made through it are not written to global.props until
        // the next add.
        return m_vars;
    }

    @Override
    public String getVariable(String name) {
        if (name == null) {
            return null;
        }

        String value = m_vars.get(name);
        // For a name such as "<$X>" with no direct entry, substitution is tried. An unchanged
        // result means nothing matched, and null is returned instead of the name itself.
        if (value == null && name.contains("<$")) {
            value = new SupportedVariables().replaceOptVars(name, m_vars);
            if (value.equals(name)) {
                value = null;
            }
        }
        return value;
    }

    @Override
    public void registerLookupService(ILookup service) {
        // A service whose name is already registered replaces the earlier one.
        m_lookupServices.put(service.getName(), service);
    }

    @Override
    public ILookup getLookupService(String name) {
        return m_lookupServices.get(name);
    }

    @Override
    public ILookup unregisterLookupService(String name) {
        return m_lookupServices.remove(name);
    }

    @Override
    public List<String> getLookupServices() {
        return new ArrayList<String>(m_lookupServices.keySet());
    }

    /**
     * Lists variables sorted by name, one "name=value" per line, with values read through
     * getVariable.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        List<String> names = new ArrayList<String>(m_vars.keySet());
        Collections.sort(names);
        Iterator<String> it = names.iterator();
        while (it.hasNext()) {
            String varName = it.next();
            sb.append(varName).append('=').append(getVariable(varName)).append('\n');
        }
        return sb.toString();
    }
}
