/*
 * Proves first that ext.Plugin cannot be found. It then compiles that one class with the JDK's
 * compiler, packs it into a jar and hands the jar to ClassPathLoader.addFiles. After that,
 * BMClassLoader.findClass2 loads the class and a new instance answers "plugged". The first check
 * must come before addFiles, or it would find the class.
 */
package com.britevio.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A jar added at run time (libs/ext, plug-ins) becomes loadable through BMClassLoader. */
class ClassPathLoaderTest {

	@Test
	void jarAddedAtRunTimeIsLoadable(@TempDir Path dir) throws Exception {
		assertThrows(ClassNotFoundException.class, () -> BMClassLoader.findClass2("ext.Plugin"));

		Path src = dir.resolve("ext/Plugin.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package ext; public class Plugin { public String toString() { return \"plugged\"; } }");
		// A result of 0 means the compile succeeded; the null streams fall back to the standard
		// ones. The test needs a JDK, since getSystemJavaCompiler gives null without a compiler.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
		File jar = dir.resolve("plugin.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry name follows the package path, so the class can be found by its name
			// ext.Plugin.
			out.putNextEntry(new JarEntry("ext/Plugin.class"));
			out.write(Files.readAllBytes(dir.resolve("ext/Plugin.class")));
		}

		ClassPathLoader.addFiles(List.of(jar));
		Class<?> c = BMClassLoader.findClass2("ext.Plugin");
		assertEquals("plugged", c.getDeclaredConstructor().newInstance().toString());
	}
}
