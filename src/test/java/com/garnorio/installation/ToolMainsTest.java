/*
 * Tests the installation tools' command-line mains by running most of them in a child JVM without
 * BDSHOME and checking the exit code, the printed output and the files they write. Each test
 * writes its inputs under the temporary directory through the file helper. The jar test also
 * compiles a small class with the system Java compiler and packs it into a runnable jar with
 * buildJar. MergeInstallerProperties is the one main called in this JVM, after which the test
 * reloads the properties file it rewrote.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolMainsTest {
	@TempDir
	Path dir;

	/** The mains' child JVMs run without BDSHOME (a null value removes it). */
	static final Map<String, String> NO_BDSHOME = Collections.singletonMap("BDSHOME", null);

	/** Compiles one class into a fresh jar, with a Main-Class entry when main is true. */
	static void buildJar(Path work, Path jar, String className, String source, boolean main)
			throws IOException {
		// The source path mirrors the package, so jxtest.Echo is written as src/jxtest/Echo.java.
		Path src = work.resolve("src").resolve(className.replace('.', '/') + ".java");
		Path classes = work.resolve("classes");
		Files.createDirectories(src.getParent());
		Files.writeString(src, source);
		// A null stream argument makes the compiler use standard input, output and error, and a
		// result of 0 means success; -d puts the class files into package directories under
		// classes.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
				classes.toString(), src.toString()));
		Manifest manifest = new Manifest();
		// A Manifest writes its main attributes only when Manifest-Version is set, so without this
		// line Main-Class would be lost.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (main) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, className);
		}
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
				Stream<Path> files = Files.walk(classes)) {
			// The stream is turned into an Iterable so that readAllBytes can throw IOException
			// straight out of the loop, which a lambda given to forEach could not do.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are taken relative to classes, e.g. jxtest/Echo.class, which is the
				// path a class loader looks up for that class.
				out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
	}

	private String file(String name, String text) throws IOException {
		Path path = dir.resolve(name);
		Files.writeString(path, text);
		return path.toString();
	}

	@Test
	void substituteInstallerVariables() throws Exception {
		String installed = file("installed.properties",
				"PROP_INSTALL_DIR=/opt/inst\nPROP_PORT=5432\nUSER_INSTALL_DIR=/ignored\n");
		String template = file("template.txt",
				"dir=$USER_INSTALL_DIR$/lib\nport=$PROP_PORT$\nprice=5 $DOLLAR$\nnone=[$NOT_SET$]\n");
		Path target = dir.resolve("target.txt");
		ChildJvm run = ChildJvm.run(null, NO_BDSHOME, SubstituteInstallerVariables.class.getName(),
				"--installed-props-file", installed, "--template-file", template, "--target-file",
				target.toString());
		assertEquals(0, run.exit, run.out);
		// Traced: $USER_INSTALL_DIR$/lib gives /opt/inst/lib, $DOLLAR$ gives a literal $, and the
		// unset $NOT_SET$ gives an empty string.
		assertEquals(List.of("dir=/opt/inst/lib", "port=5432", "price=5 $", "none=[]"),
				Files.readAllLines(target));

		// Without --target-file the main must exit non-zero and name the missing argument.
		run = ChildJvm.run(null, NO_BDSHOME, SubstituteInstallerVariables.class.getName(),
				"--installed-props-file", installed, "--template-file", template);
		assertNotEquals(0, run.exit);
		assertTrue(run.out.contains("--target-file argument missing"), run.out);

		// A full disk: the buffered text is written at close, which fails.
		run = ChildJvm.run(null, NO_BDSHOME, SubstituteInstallerVariables.class.getName(),
				"--installed-props-file", installed, "--template-file", template, "--target-file",
				"/dev/full");
		// On Linux every write to /dev/full fails for lack of space, so the failure at close must
		// show up in the exit code.
		assertNotEquals(0, run.exit, run.out);
	}

	@Test
	void mergeInstallerProperties() throws Exception {
		String installed = file("installed.properties",
				"PROP_INSTALL_DIR=/opt/inst\nPROP_PORT=5432\nPROP_KEEP=old\n");
		String vars = file("new.vars",
				"PROP_PORT=6000\nPROP_NEW=$USER_INSTALL_DIR$/data\nPROP_KEEP=new\n");
		MergeInstallerProperties.main(new String[] { "--installed-props-file", installed,
				"--new-props-file", vars, "--override-props", "PROP_KEEP" });
		Properties merged = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(installed))) {
			merged.load(in);
		}
		// The installed 5432 beats the new 6000 because an existing key keeps its value. PROP_KEEP
		// is listed in --override-props, so it alone takes the new value.
		assertEquals("5432", merged.getProperty("PROP_PORT"));
		// A key that is new to the installed file is added, with $USER_INSTALL_DIR$ resolved from
		// PROP_INSTALL_DIR.
		assertEquals("/opt/inst/data", merged.getProperty("PROP_NEW"));
		assertEquals("new", merged.getProperty("PROP_KEEP"));
		assertNull(merged.getProperty("USER_INSTALL_DIR"));
		// Four keys remain: INSTALL_DIR, PORT, KEEP and NEW, with no USER_INSTALL_DIR written
		// back.
		assertEquals(4, merged.size());
	}

	@Test
	void jarExecutorRunsJarWithArgsFile() throws Exception {
		Path jars = Files.createDirectories(dir.resolve("jars"));
		// Echo writes the greet property, its second argument and the name of its working
		// directory to the file named by its first argument, then exits with 7 so the test can see
		// that the exit code is passed through.
		buildJar(dir.resolve("build"), jars.resolve("tool.jar"), "jxtest.Echo",
				"package jxtest; public class Echo { public static void main(String[] a) throws Exception {"
						+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), System.getProperty(\"greet\")"
						+ " + \" \" + a[1] + \" \" + new java.io.File(\".\").getCanonicalFile().getName()); System.exit(7); } }",
				true);
		// The link makes the running JDK appear as USER_INSTALL_DIR/lib/jre, which the Invoking
		// line expects as the java to launch.
		Path jre = Files.createDirectories(dir.resolve("inst/lib")).resolve("jre");
		Files.createSymbolicLink(jre, Path.of(System.getProperty("java.home")));
		Path out = dir.resolve("out.txt");
		String props = file("inst.properties", "USER_INSTALL_DIR=" + dir.resolve("inst") + "\nPROP_GREETING=hi\n"
				+ "PROP_OUT=" + out + "\n");
		// The args file sits beside the jar and has the same base name.
		Files.writeString(jars.resolve("tool.args"),
				"JVM_1=-Dgreet=$PROP_GREETING$\nMX_MAX_MB=64\nARG_1=$PROP_OUT$\nARG_2=second\n");
		String jar = jars.resolve("tool.jar").toString();
		ChildJvm run = ChildJvm.run(null, NO_BDSHOME, JarExecutor.class.getName(), "--props-file", props, jar);
		assertEquals(7, run.exit, run.out);
		// JVM_1 is substituted to -Dgreet=hi, MX_MAX_MB=64 becomes -Xmx64m, and the ARG_n values
		// follow the jar in order.
		assertTrue(run.out.contains("Invoking: " + jre + "/bin/java -Dgreet=hi -Xmx64m -jar tool.jar "
				+ out + " second"), run.out);
		// The word jars shows that the child ran with the jar's directory as its working
		// directory.
		assertEquals("hi second jars", Files.readString(out));

		// A heap option given directly in JVM_n is expected to be rejected with a pointer to the
		// MX_ settings.
		Files.writeString(jars.resolve("tool.args"), "JVM_1=-mx100m\n");
		run = ChildJvm.run(null, NO_BDSHOME, JarExecutor.class.getName(), "--props-file", props, jar);
		assertNotEquals(0, run.exit);
		assertTrue(run.out.contains("Please use MX_AS_PERCENT_OF_TOTAL and MX_MAX_MB"), run.out);
	}

	@Test
	void dumpEnv() throws Exception {
		// The copy is needed because singletonMap is immutable; it keeps the BDSHOME removal next
		// to the added variable.
		Map<String, String> env = new HashMap<String, String>(NO_BDSHOME);
		env.put("DUMPENV_TEST", "x y");
		ChildJvm run = ChildJvm.run(null, env, DumpEnv.class.getName(), "one", "two");
		assertEquals(0, run.exit, run.out);
		// Arguments are listed numbered from 0.
		assertTrue(run.out.startsWith("=== Arguments ===\n0: one\n1: two\n"), run.out);
		assertTrue(run.out.contains("\njava.home: " + System.getProperty("java.home") + "\n"), run.out);
		assertTrue(run.out.contains("\nDUMPENV_TEST: x y\n"), run.out);
	}
}
