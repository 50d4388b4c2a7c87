/*
 * Keeps one process-wide URLClassLoader over a set of jar URLs and lets callers replace it.
 * initJars flags the previous loader as finalized, clears its assertion status and asks the
 * runtime to run pending finalizers. It then builds a fresh loader with the default parent.
 * findClass2 and getInstance always go through whichever loader is current at the moment of the
 * call.
 */
package com.britevio.sa;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicBoolean;

public class BMClassLoader extends URLClassLoader {

	/**
	 * Set once this loader has been replaced by initJars; code still holding the old instance can
	 * check it through isFinalized.
	 */
	private AtomicBoolean toFinalize = new AtomicBoolean(false);
	private static BMClassLoader main = null;
	
	public static synchronized void initJars(final URL[] urls) {
		try {
			if (null != main) {
				main.clearAssertionStatus();
				main.toFinalize.set(true);
			}
		} catch (Throwable e) {					
		}
		try {
			Runtime.getRuntime().runFinalization();
		} catch (Throwable e) {
		}
		main = null;
		main = AccessController.doPrivileged(new PrivilegedAction<BMClassLoader>() {
            public BMClassLoader run() {
                return new BMClassLoader(urls);
            }
        });
	}
	
	public boolean isFinalized() {
		return toFinalize.get();
	}
	
	public BMClassLoader(URL[] urls, ClassLoader parent,
			URLStreamHandlerFactory factory) {
		super(urls, parent, factory);
	}

	public BMClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public BMClassLoader(URL[] urls) {
		super(urls);
	}

	public static ClassLoader getInstance() {
		return main;
	}
	
	/**
	 * Loads and links the class through the current loader. Throws ClassNotFoundException when
	 * initJars has not yet been called.
	 */
	public static Class findClass2(String name) throws ClassNotFoundException {
		if (null != main) {
			Class cl = main.loadClass(name, true);
			if (null != cl) {
				return cl;
			} else {
				throw new ClassNotFoundException("Class " + name + " not found.");
			}
		} else {
			throw new ClassNotFoundException("ClassLoader is not initialized properly");
		}
	}
	
}
