/*
 * Tests two loader tools. DatabaseScriptExecutor runs a JavaScript file on several threads over
 * JDBC with the cluster's password role. MigrateCustomerDatabasesV3ToV4 runs in a child JVM over a
 * v3 tree, using a stub convert program.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderToolsTest {
	@TempDir
	Path tmp;

	@Test
	void databaseScriptExecutorRunsParallelScriptOnThreeThreads() throws Exception {
		PgCluster c = PgCluster.get();
		LoaderTest.recreate(c, "ldr_js");
		c.sql("ldr_js", "CREATE TABLE runs (thread int, threads int, name text)");
		// The .parallel_3 part of the file name asks for three threads.
		Path script = Files.writeString(tmp.resolve("fill.parallel_3.js"),
				"var s = dbConnection.prepareStatement('INSERT INTO runs VALUES (?, ?, ?)');\n"
				+ "s.setInt(1, threadNum); s.setInt(2, numThreads);\n"
				+ "s.setString(3, java.lang.Thread.currentThread().getName()); s.executeUpdate();\n"
				+ "print('ran thread ' + threadNum);\n");
		DatabaseScriptExecutor.main(new String[] {"127.0.0.1", Integer.toString(c.port), "ldr_js",
				PgCluster.ROLE, PgCluster.PASSWORD, script.toString()});
		// The thread count is capped by cores + 1. For example, one core gives 2 threads and four
		// cores give 3. Each thread inserts one row, so the row count, distinct thread numbers,
		// distinct thread names and numThreads all equal n.
		int n = Math.min(Runtime.getRuntime().availableProcessors() + 1, 3);
		assertEquals(n + "|" + n + "|" + n + "|" + n,
				c.sql("ldr_js", "SELECT count(*), count(DISTINCT thread), count(DISTINCT name), max(threads) FROM runs"));
		c.sql("postgres", "DROP DATABASE ldr_js");
	}

	@Test
	void migrationMainRunsStepsRecordsFailureAndMarksCompletion() throws Exception {
		// COPY_ATTRIBUTES keeps the stub's executable bit.
		Path convert = Files.copy(Path.of("stubs/migration/convert"), tmp.resolve("convert"),
				StandardCopyOption.COPY_ATTRIBUTES);
		LoaderTest.write(tmp.resolve("v3/license"), "V3\nlicense\n");
		LoaderTest.write(tmp.resolve("v3/project"), "V3\n");
		LoaderTest.write(tmp.resolve("v3/scandata/p1"), "V3\nscan\n");
		// p2 lacks the V3 first line, so it is logged as "failed scandata/p2".
		LoaderTest.write(tmp.resolve("v3/scandata/p2"), "broken\n");
		LoaderTest.write(tmp.resolve("v3/bom/b1"), "V3\nbom\n");
		// the failed project makes the first part exit 1
		assertEquals(1, ChildJvm.run(MigrateCustomerDatabasesV3ToV4.class.getName(), convert.toString()).exit);
		// Given the part name "bom", only the bom directory is converted.
		assertEquals(0, ChildJvm.run(MigrateCustomerDatabasesV3ToV4.class.getName(), convert.toString(), "bom").exit);
		assertEquals("converted license\nconverted project\nconverted scandata/p1\nfailed scandata/p2\n"
				+ "set-scandata-completed\nconverted bom/b1\nset-bom-completed\n",
				Files.readString(tmp.resolve("status.log")));
		// The converted copy has V4 in place of V3.
		assertEquals("V4\nscan\n", Files.readString(tmp.resolve("v4/scandata/p1")));
		// a missing conversion program
		assertEquals(1, ChildJvm.run(MigrateCustomerDatabasesV3ToV4.class.getName(), tmp.resolve("none").toString()).exit);
	}
}
