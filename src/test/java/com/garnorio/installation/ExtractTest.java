/*
 * Checks how fingerprint files are gathered into one target directory: copied plainly, split
 * pieces joined, and gzipped ones unpacked. It also checks GUnZip's main and execute, GZip
 * splitting a stream into numbered parts, and GZIPInputProvider and ConcatFilesInputProvider
 * feeding files into a command. cat pipes a provider through the cat command and returns its
 * output; gzip writes small compressed fixtures.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractTest {
	/**
	 * Shared prefix of the fingerprint files; the number after it sets their order.
	 */
	static final String STUB = "current_fingerprintfile_";

	@TempDir
	Path tmp;

	@Test
	void getFingerprintFilesCopiesJoinsAndGunzips() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src"));
		Path target = Files.createDirectories(tmp.resolve("target"));
		// Five forms: plain, split .aa/.ab, gzipped, gzipped split pieces and a lone .aa piece;
		// each must end up as STUB plus its number, joined and unpacked, with no other files in
		// target.
		Files.writeString(src.resolve(STUB + "001"), "one");
		Files.writeString(src.resolve(STUB + "002.aa"), "tw");
		Files.writeString(src.resolve(STUB + "002.ab"), "o");
		gzip(src.resolve(STUB + "003.gz"), "three");
		gzip(src.resolve(STUB + "004.aa.gz"), "fo");
		gzip(src.resolve(STUB + "004.ab.gz"), "ur");
		// the last split file starts a target of its own
		Files.writeString(src.resolve(STUB + "005.aa"), "five");
		new Host().run("BDS-ACTION=getfingerprintfiles", "ARG1=" + src, "ARG2=" + target);
		String[] expected = {"one", "two", "three", "four", "five"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], Files.readString(target.resolve(STUB + "00" + (i + 1))));
		}
		assertEquals(5, target.toFile().list().length);
	}

	@Test
	void gunzipMainWritesDestinationAndFailsOnNonGzip() throws Exception {
		Path gz = gzip(tmp.resolve("a.gz"), "unpacked");
		assertEquals(0, ChildJvm.run(GUnZip.class.getName(), gz.toString(), tmp.resolve("a").toString()).exit);
		assertEquals("unpacked", Files.readString(tmp.resolve("a")));
		assertEquals(1, ChildJvm.run(GUnZip.class.getName(), tmp.resolve("a").toString(),
				tmp.resolve("b").toString()).exit);
		// with deletion on, a file that could not be unpacked is kept
		assertEquals(1, GUnZip.execute(new String[] {tmp.resolve("a").toString(), tmp.resolve("b").toString()}, true));
		assertTrue(Files.exists(tmp.resolve("a")));
		// without a destination only the data goes to standard output
		PrintStream stdout = System.out;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		System.setOut(new PrintStream(data, true));
		try {
			// With only the source argument, the unpacked data goes to System.out with no other
			// text, so the capture equals "unpacked".
			assertEquals(0, GUnZip.execute(new String[] {gz.toString()}, false));
		} finally {
			System.setOut(stdout);
		}
		assertEquals("unpacked", data.toString());
	}

	@Test
	void gzipPartsRejoinThroughGzipInputProvider() throws Exception {
		// 5 * 512 * 1024 bytes is 2.5 MB of seeded random, hardly compressible data, so a 1 MB
		// part size yields three parts numbered from .gz.0000.
		byte[] data = new byte[5 * 512 * 1024];
		new Random(4).nextBytes(data);
		String base = tmp.resolve("dump").toString();
		GZip.executeInThread(new ByteArrayInputStream(data), base, ".gz", 1).join();
		File[] parts = tmp.toFile().listFiles();
		// listFiles order is unspecified; sorting by path puts .0000 first.
		Arrays.sort(parts);
		assertEquals("dump.gz.0000", parts[0].getName());
		assertEquals(3, parts.length);
		// The provider feeds the parts in order as uncompressed bytes, so cat returns the original
		// data.
		assertArrayEquals(data, cat(new GZIPInputProvider(parts, false)));
		// 2048 MB is far above the data: a single file
		GZip.executeInThread(new ByteArrayInputStream(data), tmp.resolve("big").toString(), ".gz", 2048).join();
		assertTrue(Files.exists(tmp.resolve("big.gz")));
		// a second run on the same base path replaces the earlier output
		GZip.executeInThread(new ByteArrayInputStream(data, 0, 10), tmp.resolve("big").toString(), ".gz", 2048).join();
		assertArrayEquals(Arrays.copyOf(data, 10), cat(new GZIPInputProvider(new File[] {tmp.resolve("big.gz").toFile()}, false)));
	}

	@Test
	void concatFilesInputProviderFeedsFilesInOrder() throws Exception {
		Path a = Files.writeString(tmp.resolve("a"), "first,");
		Path b = Files.writeString(tmp.resolve("b"), "second");
		// With true the files are deleted once fed, leaving tmp empty.
		byte[] out = cat(new ConcatFilesInputProvider(new File[] {a.toFile(), b.toFile()}, true));
		assertEquals("first,second", new String(out));
		assertEquals(0, tmp.toFile().list().length);
		// a child that stops reading: the failure is thrown and the file kept
		Path big = Files.write(tmp.resolve("big"), new byte[1 << 20]);
		// head -c 1 exits after one byte of the 1 MB file, so writing the rest fails; the
		// IOException must surface and the file must stay even though deletion is on.
		assertThrows(IOException.class, () -> new CommandExecutor().execute(
				new ConcatFilesInputProvider(new File[] {big.toFile()}, true), "head", "-c", "1"));
		assertTrue(Files.exists(big));
	}

	/** Feeds the provider to cat and returns what cat wrote. */
	static byte[] cat(CommandExecutorInputProvider provider) throws IOException {
		CommandExecutor ce = new CommandExecutor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ce.setStdout(out);
		assertEquals(0, ce.execute(provider, "cat"));
		return out.toByteArray();
	}

	static Path gzip(Path file, String text) throws IOException {
		try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(file))) {
			os.write(text.getBytes());
		}
		return file;
	}
}
