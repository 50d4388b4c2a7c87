package com.britevio.sa;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the jar files added at run time and hands all of them to a new BMClassLoader, so
 * BMClassLoader.findClass2 finds their classes. Files added by earlier calls stay on the path.
 */
public class ClassPathLoader {

    private static final Set<URL> m_urls = new LinkedHashSet<URL>();

    public static synchronized void addFiles(List<File> files) throws IOException {
        for (File file : files) {
            m_urls.add(file.toURI().toURL());
        }
        BMClassLoader.initJars(m_urls.toArray(new URL[0]));
    }
}
