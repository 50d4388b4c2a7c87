/*
 * Holds server-wide variables in a concurrent map that is loaded once from global.props in the
 * engine's main directory. After each add, the whole map is written back to that file. getVariable
 * falls back to expanding "<$" placeholders against the same map. Two lookup-service methods
 * return null, unregistering returns null, and registering throws.
 */
package com.britevio.server;

import com.britevio.ext.ILookup;
import com.britevio.log.RTLogger;
import com.britevio.shared.IEnv;
import com.britevio.shared.SupportedVariablesS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is Server Environment
 */
public class SEnv implements IEnv {

	/**
	 * File name inside the main directory, read at the first getInstance and rewritten on each
	 * add.
	 */
	public static String ENVFILE = "global.props";

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully loaded instance.
	 */
	private static volatile SEnv m_env = null;

	/**
	 * ConcurrentHashMap rejects null keys and values, so adding a null throws
	 * NullPointerException.
	 */
	private final Map<String, String> m_vars = new ConcurrentHashMap<>();

	public static IEnv getInstance() {
		if (m_env == null) {
			synchronized (SEnv.class) {
				if (m_env == null) {
					SEnv env = new SEnv();
					// Loading finishes before the assignment, so no thread sees an instance whose
					// map is still being filled.
					env.load();
					m_env = env;
				}
			}
		}
		return m_env;
	}

	private void load() {
		File dir = new File(ServerEngine.getInstance().getMainDir());
		// A missing directory or an unreadable file leaves the map empty. A read error is logged,
		// and because the map is cleared only after a successful load, it keeps what it held.
		if (dir.exists()) {
			File conf = new File(dir, ENVFILE);
			if (conf.exists() && conf.canRead()) {
				try (FileInputStream fis = new FileInputStream(conf)) {
					Properties p = new Properties();
					p.load(fis);
					fis.close();
					m_vars.clear();
					for (java.util.Map.Entry<Object, Object> entry : p.entrySet()) {
						if(entry.getValue()!=null){
							m_vars.put(entry.getKey().toString(), entry.getValue().toString());						
						}
					}
					RTLogger.print(1, "Loaded global.props");
				} catch (Throwable e) {
					RTLogger.print(1, "Error reading global.props");					
				}
			} else {
				RTLogger.print(1, "global.props not found or unreadable");
			}
		}
	}

	/**
	 * Synchronized so concurrent adds do not interleave writes to the file. Each call rewrites the
	 * whole file from the current map.
	 */
	private synchronized void store() {
		File dir = new File(ServerEngine.getInstance().getMainDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File conf = new File(dir, ENVFILE);
		try (FileOutputStream fos = new FileOutputStream(conf)) {
			Properties p = new Properties();
			p.putAll(m_vars);
			p.store(fos, "");
			fos.close();
			RTLogger.print(3, "Stored global.props");
		} catch (Throwable e) {
			RTLogger.print(1, "Error writing global.props");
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
		// Returns the live map, so changes made through it take effect at once but reach the file
		// only on the next add.
		return m_vars;
	}

	@Override
	public String getVariable(String name) {
		if (name == null)
			return null;
		String value = m_vars.get(name);
		// Example: "<$A>" with no entry of that exact name is passed to replaceOptVars, and a
		// result equal to the input is treated as not found, returning null.
		if (value == null && name.contains("<$")) {
			value = SupportedVariablesS.replaceOptVars(name, m_vars);
			if (value.equals(name)) {
				value = null;
			}
		}
		return value;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		List<String> names = new ArrayList<String>(m_vars.keySet());
		Collections.sort(names);
		for (String string : names) {
			// Keys are sorted so the output order is stable. Each value is read through
			// getVariable, which returns the stored value directly for an existing key.
			sb.append(string).append('=').append(getVariable(string)).append('\n');
		}
		return sb.toString();
	}

	@Override
	public ILookup getLookupService(String name) {
		return null;
	}

	@Override
	public List<String> getLookupServices() {
		return null;
	}

	@Override
	public void registerLookupService(ILookup service) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public ILookup unregisterLookupService(String name) {
		return null;
	}

}
